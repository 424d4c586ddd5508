/*
 * Draws a rounded rectangle over its bounds with a 3 dip corner radius. The fill is drawn first
 * and an optional 1 dip frame is stroked on top. Fill and frame use separate paints, and alpha and
 * color filter are applied to both.
 */
package com.torbedor.iReader.ui.general;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.torbedor.iReader.tools.Util;

/**
 * 圆角矩形背景：填充色（0 为不填充），可加一圈 1dp 的边框
 */
public class RoundRectDrawable extends Drawable {

    private static final float RADIUS_DIP = 3;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float radius = Util.dipToPixel4(RADIUS_DIP);
    private boolean hasFrame;
    /**
     * Fixed at construction, since no setter changes it; a fill color of 0 turns the fill off for
     * good.
     */
    private final boolean hasFill;

    public RoundRectDrawable(int fillColor) {
        hasFill = fillColor != 0;
        fillPaint.setColor(fillColor);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(Util.dipToPixel4(1));
    }

    public void setFrameColor(int color) {
        framePaint.setColor(color);
        invalidateSelf();
    }

    public void setHasFrame(boolean hasFrame) {
        this.hasFrame = hasFrame;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The stroke is centred on the path, so the rect is inset by half the stroke width to keep
        // the frame inside the bounds; a 3 px stroke, for example, insets it by 1.5 px. The fill
        // uses the same inset rect.
        float inset = hasFrame ? framePaint.getStrokeWidth() / 2 : 0;
        rect.set(getBounds());
        rect.inset(inset, inset);
        if (hasFill) {
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
        }
        if (hasFrame) {
            canvas.drawRoundRect(rect, radius, radius, framePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        framePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        framePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the rounded corners leave pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
