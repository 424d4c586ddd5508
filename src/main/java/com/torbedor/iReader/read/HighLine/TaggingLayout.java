package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

import com.torbedor.iReader.tools.Util;

/**
 * A speech bubble around a note: a rounded box with a triangle that points at the text the note
 * belongs to, below the box (pointing down) or above it.
 */
public class TaggingLayout extends FrameLayout {

    private static final int BUBBLE_COLOR = 0xF0303030;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTriangleWidth = Util.dipToPixel2(14);
    private final int mTriangleHeight = Util.dipToPixel2(8);
    private int mTriangleX;
    private boolean mPointDown = true;

    public TaggingLayout(Context context) {
        super(context);
        mPaint.setColor(BUBBLE_COLOR);
        setWillNotDraw(false);
    }

    public int getTriangleWidth() {
        return mTriangleWidth;
    }

    public int getTriangleHeight() {
        return mTriangleHeight;
    }

    /** The triangle's left edge, from the bubble's left; pointDown puts it under the box. */
    public void setTriangle(int x, boolean pointDown) {
        mTriangleX = x;
        mPointDown = pointDown;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float radius = Util.dipToPixel2(4);
        int x = Math.max(0, Math.min(w - mTriangleWidth, mTriangleX));
        Path triangle = new Path();
        if (mPointDown) {
            canvas.drawRoundRect(new RectF(0, 0, w, h - mTriangleHeight), radius, radius, mPaint);
            triangle.moveTo(x, h - mTriangleHeight);
            triangle.lineTo(x + mTriangleWidth, h - mTriangleHeight);
            triangle.lineTo(x + mTriangleWidth / 2f, h);
        } else {
            canvas.drawRoundRect(new RectF(0, mTriangleHeight, w, h), radius, radius, mPaint);
            triangle.moveTo(x, mTriangleHeight);
            triangle.lineTo(x + mTriangleWidth, mTriangleHeight);
            triangle.lineTo(x + mTriangleWidth / 2f, 0);
        }
        triangle.close();
        canvas.drawPath(triangle, mPaint);
        super.onDraw(canvas);
    }
}
