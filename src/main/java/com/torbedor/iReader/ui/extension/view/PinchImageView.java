/*
 * Shows a drawable through an image matrix that is first fitted to the view, then scaled by
 * two-finger pinches and moved by one-finger drags. The fields mMatrix and mScale are shared by
 * the scale listener, the touch handler and fit(): pinches multiply both together, drags add
 * translations, and apply() re-fits whenever the zoom falls back to 1. fit() runs again on every
 * size change and every new drawable, so a new picture or a new size starts unzoomed.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A picture that fits the view and can be zoomed with two fingers (1x to 4x) and dragged while
 * zoomed.
 */
public class PinchImageView extends ImageView {

    public interface onImageViewStateChangeListener {
        void onImageViewShow();

        void onImageViewDismiss();

        void onShareShow();

        void onShareHide();
    }

    private static final float MAX_SCALE = 4f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Zoom relative to the fitted matrix; the clamp in onScale keeps it between 1 and MAX_SCALE,
     * and fit() resets it to 1.
     */
    private float mScale = 1f;
    /**
     * Last pointer position, used to turn each move event into a drag delta.
     */
    private float mLastX;
    private float mLastY;

    public PinchImageView(Context context) {
        super(context);
        // Needed so that setImageMatrix takes effect instead of the view's own scaling.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the factor so the product stays in range: at mScale 3.5 with a detector
                // factor of 1.5, the bound 4 / 3.5 ≈ 1.14 wins and mScale becomes 4.
                float factor = Math.max(1f / mScale, Math.min(MAX_SCALE / mScale, detector.getScaleFactor()));
                mScale *= factor;
                // Scaling about the focus point keeps the spot under the fingers in place.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    /** The whole picture, centred in the view. */
    private void fit() {
        Drawable d = getDrawable();
        // Before layout the size is 0; onSizeChanged calls fit() again once the size is known.
        if (d == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // CENTER scales uniformly and centres: a 200x100 drawable in a 400x400 view is drawn at
        // 400x200, 100 px down.
        mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mScale = 1f;
        setImageMatrix(mMatrix);
    }

    private void apply() {
        // At a scale of 1 or less the matrix is rebuilt, which also drops any drag offset.
        if (mScale <= 1f) {
            fit();
        } else {
            setImageMatrix(mMatrix);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first, so pinch tracking sees the same stream as
        // dragging.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // One pointer only, so moves during a pinch don't also pan.
                if (event.getPointerCount() == 1 && mScale > 1f) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    apply();
                }
                // Updated even when no drag happens, so the next drag starts from the current
                // position.
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Picks the pointer that stays down (index 0 or 1), so the drag continues from
                // that finger without a jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(remaining);
                mLastY = event.getY(remaining);
                break;
            default:
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
