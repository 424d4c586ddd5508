package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.torbedor.iReader.uploadicon.AvatartFrameView;

/**
 * A round avatar in its frame that shows a default picture until its bitmap comes, can fade the
 * bitmap in, and can lay a colour mask over itself (for night reading).
 */
public class AnimateCircleImageView extends AvatartFrameView {

    private static final long FADE_DURATION = 250;

    private int defResId;
    private int maskColor;

    public AnimateCircleImageView(Context context) {
        super(context);
    }

    public AnimateCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The picture shown while there is no bitmap. */
    public void setDefBitmap(int resId) {
        defResId = resId;
        if (getDrawable() == null && resId != 0) {
            setImageResource(resId);
        }
    }

    public void setMaskColor(int color) {
        maskColor = color;
        invalidate();
    }

    /** Sets the bitmap (the default picture for null), fading it in when animate is true. */
    public void setImageBitmap(Bitmap bm, boolean animate) {
        animate().cancel();
        setAlpha(1f);
        if (bm == null) {
            if (defResId != 0) {
                setImageResource(defResId);
            } else {
                setImageBitmap(null);
            }
            return;
        }
        setImageBitmap(bm);
        if (animate) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(FADE_DURATION).start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maskColor != 0) {
            canvas.drawColor(maskColor);
        }
    }
}
