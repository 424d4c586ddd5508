/*
 * Draws three balls in a row whose radii move between a minimum and a maximum. An endless
 * ValueAnimator drives them, with its 0..1 value kept in mPhase. The view measures itself to fit
 * three balls at full radius plus two gaps and padding, and centres the row in whatever size it
 * gets. The animator is dropped on stop and on detach, so it must be started again after
 * reattaching.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading indicator of three balls in a row whose radii swell and shrink in turn. Radii and the
 * gap between balls are set in dp.
 */
public class BallProgressBar extends View {

    private static final int BALL_COUNT = 3;
    private static final long CYCLE = 900;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private float mMaxRadius;
    private float mMinRadius;
    private float mDistance;
    private float mPhase;
    private ValueAnimator mAnimator;

    public BallProgressBar(Context context) {
        this(context, null);
    }

    public BallProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Defaults are a 6 dp maximum, a 3 dp minimum and an 8 dp gap.
        mDensity = context.getResources().getDisplayMetrics().density;
        mMaxRadius = 6 * mDensity;
        mMinRadius = 3 * mDensity;
        mDistance = 8 * mDensity;
        mPaint.setColor(Color.parseColor("#FFE8554D"));
    }

    public void setMaxRadius(int dp) {
        mMaxRadius = dp * mDensity;
        // The maximum radius changes the measured size, so a layout pass is needed. The minimum
        // only affects drawing, which is why setMinRadius just invalidates.
        requestLayout();
    }

    public void setMinRadius(int dp) {
        mMinRadius = dp * mDensity;
        invalidate();
    }

    /** The gap between two balls, in dp. */
    public void setmDistance(int dp) {
        mDistance = dp * mDensity;
        requestLayout();
    }

    public void startBallAnimation() {
        // Calling again while running keeps the current animator instead of stacking a second one.
        if (mAnimator != null && mAnimator.isRunning()) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(CYCLE);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stopBallAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // With the phase reset, the stopped balls draw as ball 0 at the minimum radius and the
        // other two two thirds of the way to the maximum.
        mPhase = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopBallAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, with the default 6 dp radius and 8 dp gap at density 2, the width is 3*24 +
        // 2*16 = 104 px and the height 24 px, plus padding. resolveSize then applies the parent's
        // limits.
        int w = (int) (BALL_COUNT * 2 * mMaxRadius + (BALL_COUNT - 1) * mDistance) + getPaddingLeft() + getPaddingRight();
        int h = (int) (2 * mMaxRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = BALL_COUNT * 2 * mMaxRadius + (BALL_COUNT - 1) * mDistance;
        // x starts at the first ball's centre, leaving equal space on both sides of the row.
        float x = (getWidth() - total) / 2f + mMaxRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < BALL_COUNT; i++) {
            // Each ball runs a third of a cycle behind the one before it.
            float t = (mPhase - i / (float) BALL_COUNT + 1f) % 1f;
            // This is a triangle wave: swell rises from 0 to 1 over the first half of t and falls
            // back. So t = 0.25 gives a radius halfway between the minimum and maximum.
            float swell = t < 0.5f ? t * 2f : (1f - t) * 2f;
            canvas.drawCircle(x, y, mMinRadius + (mMaxRadius - mMinRadius) * swell, mPaint);
            x += 2 * mMaxRadius + mDistance;
        }
    }
}
