package com.torbedor.iReader.ui.view.widget;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A user's round avatar: the background picture (the default head) until the user's own picture
 * is set, which can fade in.
 */
public class AvatarDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix mMatrix = new Matrix();
    private Bitmap mBgBitmap;
    private Bitmap mBitmap;
    private int mImageAlpha = 255;

    public void setBgBitmap(Bitmap bitmap) {
        mBgBitmap = bitmap;
        invalidateSelf();
    }

    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap, false);
    }

    public void setImageBitmap(Bitmap bitmap, boolean animate) {
        mBitmap = bitmap;
        if (animate && bitmap != null) {
            ValueAnimator fade = ValueAnimator.ofInt(0, 255);
            fade.setDuration(300);
            fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mImageAlpha = (Integer) animation.getAnimatedValue();
                    invalidateSelf();
                }
            });
            fade.start();
        } else {
            mImageAlpha = 255;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (mBgBitmap != null && !mBgBitmap.isRecycled() && (mBitmap == null || mImageAlpha < 255)) {
            drawCircle(canvas, bounds, mBgBitmap, 255);
        }
        if (mBitmap != null && !mBitmap.isRecycled()) {
            drawCircle(canvas, bounds, mBitmap, mImageAlpha);
        }
    }

    private void drawCircle(Canvas canvas, Rect bounds, Bitmap bitmap, int alpha) {
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mMatrix.setScale(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
        mMatrix.postTranslate(bounds.left, bounds.top);
        shader.setLocalMatrix(mMatrix);
        mPaint.setShader(shader);
        mPaint.setAlpha(alpha);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
