package com.torbedor.iReader.View.box;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * A view laid over a whole window that dims it while night mode is on; a switch of the mode
 * fades the dimming in or out. It takes no touches.
 */
public class NightShadowView extends View {

    private static final int NIGHT_SHADOW_ALPHA = 0x66;
    private static final long ANIM_DURATION = 300;

    /** How much of the night shadow is drawn, 0 (day) to 1 (night). */
    private float mShadow;
    private ValueAnimator mAnimator;

    public NightShadowView(Context context) {
        super(context);
        mShadow = ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? 1f : 0f;
    }

    /** Fades the shadow to night (in) or day (out). */
    public void startNightAnim(boolean isNight) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mShadow, isNight ? 1f : 0f);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mShadow = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mShadow > 0f) {
            canvas.drawColor(Color.argb((int) (NIGHT_SHADOW_ALPHA * mShadow), 0, 0, 0));
        }
    }
}
