package com.torbedor.iReader.View.box;

import android.animation.ValueAnimator;
import android.view.View;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * The fade of a view's night shadow: how much of it is drawn, 0 (day) to 1 (night), redrawing the
 * view at each step. A negative amount follows the night mode setting until the first switch.
 */
final class NightShadowFade {

    private static final long ANIM_DURATION = 300;

    private final View mView;
    private float mShadow;
    private ValueAnimator mAnimator;

    NightShadowFade(View view, float shadow) {
        mView = view;
        mShadow = shadow;
    }

    /** How much of the night shadow to draw now. */
    float shadow() {
        return mShadow >= 0f ? mShadow : (ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? 1f : 0f);
    }

    /** Fades the shadow to night (in) or day (out). */
    void start(boolean isNight) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(shadow(), isNight ? 1f : 0f);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mShadow = (Float) animation.getAnimatedValue();
                mView.invalidate();
            }
        });
        mAnimator.start();
    }
}
