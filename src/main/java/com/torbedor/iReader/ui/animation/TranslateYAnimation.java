package com.torbedor.iReader.ui.animation;

import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view's image vertically by pixel offsets from its laid-out place (down is positive).
 * The parent is redrawn each frame, so the image may move outside the view's own bounds.
 */
public class TranslateYAnimation extends Animation {

    private final View mView;
    private final float mFromDy;
    private final float mToDy;

    public TranslateYAnimation(View view, float fromDy, float toDy) {
        mView = view;
        mFromDy = fromDy;
        mToDy = toDy;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        t.getMatrix().setTranslate(0, mFromDy + (mToDy - mFromDy) * interpolatedTime);
        ViewParent parent = mView.getParent();
        if (parent instanceof View) {
            ((View) parent).invalidate();
        }
    }
}
