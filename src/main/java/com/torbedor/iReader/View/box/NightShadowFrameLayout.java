package com.torbedor.iReader.View.box;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

/**
 * A FrameLayout that lays the night shadow over its children while night mode is on; a switch of
 * the mode fades the shadow in or out.
 */
public class NightShadowFrameLayout extends FrameLayout {

    private static final long ANIM_DURATION = 300;

    /** How much of the night shadow is drawn, 0 (day) to 1 (night); negative until a switch. */
    private float mShadow = -1f;
    private ValueAnimator mAnimator;

    public NightShadowFrameLayout(Context context) {
        super(context);
    }

    public NightShadowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightShadowFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Fades the shadow to night (in) or day (out). */
    public void startNightAnim(boolean isNight) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        float from = mShadow >= 0f ? mShadow : (ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? 1f : 0f);
        mAnimator = ValueAnimator.ofFloat(from, isNight ? 1f : 0f);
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
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float shadow = mShadow >= 0f ? mShadow : (ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? 1f : 0f);
        if (shadow > 0f) {
            int color = Util.getNightShadowColor();
            canvas.drawColor(Color.argb((int) (Color.alpha(color) * shadow), Color.red(color), Color.green(color), Color.blue(color)));
        }
    }
}
