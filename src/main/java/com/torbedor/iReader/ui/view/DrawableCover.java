package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/**
 * A book cover drawable: it shows the default bitmap until a cover bitmap is set, then the cover,
 * scaled to its bounds. setCoverAnim fades the cover in over the default one.
 */
public class DrawableCover extends Drawable {

    private static final int FADE_DURATION = 300;

    /** Path of the cover this drawable waits for; responses for another path are dropped. */
    public String mCoverPath;

    private Bitmap mDefaultBitmap;
    private Bitmap mCover;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect mSrc = new Rect();
    private int mAlpha = 255;
    private long mFadeStart = -1;
    private View mAnimView;

    public DrawableCover(Context context, String bookName, Bitmap defaultBitmap, Bitmap cover, int bookType) {
        // The context, name and type are accepted for the callers' sake; the cover alone is drawn.
        mDefaultBitmap = defaultBitmap;
        mCover = cover;
    }

    public void setCover(Bitmap cover) {
        mCover = cover;
        mFadeStart = -1;
    }

    /** Sets the cover and fades it in, redrawing through the view that shows this drawable. */
    public void setCoverAnim(Bitmap cover, View view) {
        mCover = cover;
        mAnimView = view;
        mFadeStart = SystemClock.uptimeMillis();
    }

    /** Stops a running fade and drops the cover, so the default bitmap shows again. */
    public void resetAnim(View view) {
        mFadeStart = -1;
        mAnimView = null;
        mCover = null;
        if (view != null) {
            view.invalidate();
        }
    }

    public void resetDefaultBitmap(Bitmap defaultBitmap) {
        mDefaultBitmap = defaultBitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        boolean hasCover = isUsable(mCover);
        if (!hasCover || mFadeStart >= 0) {
            drawBitmap(canvas, mDefaultBitmap, bounds, mAlpha);
        }
        if (hasCover) {
            int alpha = mAlpha;
            if (mFadeStart >= 0) {
                float progress = (SystemClock.uptimeMillis() - mFadeStart) / (float) FADE_DURATION;
                if (progress >= 1f) {
                    mFadeStart = -1;
                    mAnimView = null;
                } else {
                    alpha = (int) (mAlpha * progress);
                    if (mAnimView != null) {
                        mAnimView.postInvalidate();
                    } else {
                        invalidateSelf();
                    }
                }
            }
            drawBitmap(canvas, mCover, bounds, alpha);
        }
    }

    private void drawBitmap(Canvas canvas, Bitmap bitmap, Rect bounds, int alpha) {
        if (!isUsable(bitmap)) {
            return;
        }
        mSrc.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mPaint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, mSrc, bounds, mPaint);
    }

    private static boolean isUsable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    @Override
    public int getIntrinsicWidth() {
        Bitmap b = isUsable(mCover) ? mCover : mDefaultBitmap;
        return isUsable(b) ? b.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        Bitmap b = isUsable(mCover) ? mCover : mDefaultBitmap;
        return isUsable(b) ? b.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
