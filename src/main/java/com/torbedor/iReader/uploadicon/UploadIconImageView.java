package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The picture being cropped to an avatar: it is moved with a finger and scaled with two, never
 * smaller than its initial scale and always covering the crop border.
 */
public class UploadIconImageView extends ImageView {

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private float mInitialScale = 1f;
    private Rect mBorderRect;
    private float mLastX;
    private float mLastY;

    public UploadIconImageView(Context context) {
        this(context, null);
    }

    public UploadIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float scale = currentScale() * factor;
                if (scale < mInitialScale) {
                    factor = mInitialScale / currentScale();
                }
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setInitalScale(float scale) {
        mInitialScale = scale;
        mMatrix.setScale(scale, scale);
        applyMatrix();
    }

    public void setBorderRect(Rect rect) {
        mBorderRect = rect;
    }

    /** Centres the picture on this point of the view. */
    public void setStartingPosition(float centerX, float centerY) {
        RectF bounds = imageBounds();
        if (bounds != null) {
            mMatrix.postTranslate(centerX - bounds.centerX(), centerY - bounds.centerY());
            applyMatrix();
        }
    }

    /** What the view shows now, at its own size. */
    public Bitmap getVisibleRectangleBitmap() {
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    applyMatrix();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(remaining);
                mLastY = event.getY(remaining);
                break;
            default:
                break;
        }
        return true;
    }

    private float currentScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private RectF imageBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(bounds);
        return bounds;
    }

    /** Keeps the crop border inside the picture, then shows it. */
    private void applyMatrix() {
        RectF bounds = imageBounds();
        if (bounds != null && mBorderRect != null) {
            float dx = 0;
            float dy = 0;
            if (bounds.left > mBorderRect.left) {
                dx = mBorderRect.left - bounds.left;
            } else if (bounds.right < mBorderRect.right) {
                dx = mBorderRect.right - bounds.right;
            }
            if (bounds.top > mBorderRect.top) {
                dy = mBorderRect.top - bounds.top;
            } else if (bounds.bottom < mBorderRect.bottom) {
                dy = mBorderRect.bottom - bounds.bottom;
            }
            mMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mMatrix);
    }
}
