package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that can fade a newly loaded bitmap in, keeps a height-to-width ratio when one is set,
 * and can draw a thin shadow around the image and a shade over it (for book covers).
 */
public class AnimImageView extends ImageView {

    private static final long FADE_DURATION = 250;

    private float hwRatio;
    private boolean drawAroundShadow;
    private boolean drawCoverShadow;
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AnimImageView(Context context) {
        this(context, null);
    }

    public AnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        shadowPaint.setColor(0x1A000000);
    }

    /** Height as a multiple of the width, e.g. 1.33 for a book cover; 0 for none. */
    public void setHWRatio(float ratio) {
        hwRatio = ratio;
        requestLayout();
    }

    public void setIsDrawAroundShadow(boolean draw) {
        drawAroundShadow = draw;
        invalidate();
    }

    public void setIsDrawCoverShadow(boolean draw) {
        drawCoverShadow = draw;
        invalidate();
    }

    /** Sets the bitmap, fading it in when animate is true (a bitmap just loaded, not cached). */
    public void setImageBitmap(Bitmap bm, boolean animate) {
        super.setImageBitmap(bm);
        animate().cancel();
        if (bm != null && animate) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(FADE_DURATION).start();
        } else {
            setAlpha(1f);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (hwRatio > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, (int) (width * hwRatio));
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawCoverShadow) {
            canvas.drawColor(0x0D000000);
        }
        if (drawAroundShadow) {
            float half = shadowPaint.getStrokeWidth() / 2f;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, shadowPaint);
        }
    }
}
