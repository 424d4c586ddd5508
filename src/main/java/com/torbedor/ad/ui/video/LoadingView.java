/*
 * Draws a spinner arc that rotates while it grows and shrinks. An infinitely repeating 1.5-second
 * animation stores its interpolated time in progress, and onDraw reads it. The animation can run
 * on this view through startAnim, or on another view through getAnim, because it invalidates this
 * view either way.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import ad.DeviceUtils;

public class LoadingView extends View {
    
    private Paint paint;
    private int strokeWidth;
    private RectF bounds;
    private LoadingAnimation animation = new LoadingAnimation();
    
    public LoadingView(Context context) {
        super(context);
        strokeWidth = DeviceUtils.dipToPixel(getContext(), 3);
        paint = new Paint();
        paint.setColor(0xaaffffff);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Inset by the stroke width so the stroke, which is centred on the oval edge, stays inside
        // the view. The bounds are null until the first size change.
        bounds = new RectF(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);
    }

    private float progress;
    @Override
    protected void onDraw(Canvas canvas) {
        // Example: progress 0.25 rotates 90 degrees and sweeps 150 degrees forward from 360.
        // Progress 0.75 rotates 270 degrees and sweeps 150 degrees backward from 300. The arc
        // peaks near 300 degrees at the midpoint and shrinks to nothing as progress reaches 1.
        canvas.rotate(progress * 360, getWidth() / 2, getHeight() / 2);
        float offset = progress * (100 * 3);
        float startAngle = 360;
        float sweepAngle;
        if (progress < 0.5) {
            sweepAngle = progress * (100 * 6);
            canvas.drawArc(bounds, startAngle, sweepAngle, false, paint);
        } else {
            sweepAngle = (1 - progress) * (100 * 6);
            canvas.drawArc(bounds, startAngle - 60, -sweepAngle, false, paint);
        }
    }
    
    public void startAnim() {
        clearAnimation();
        startAnimation(animation);
    }
    
    public Animation getAnim() {
        return animation;
    }

    /**
     * The repeat mode, infinite count, fill-after flag and duration are set in initialize, so they
     * take effect whenever the animation is started.
     */
    private class LoadingAnimation extends Animation {
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setFillAfter(true); // 设置是否保持动画结束时的状态;true表示保持
            setRepeatMode(Animation.RESTART); // 设置重复模式，可用值为RESTART和REVERSE，REVERSE:反向执行,逆序
            setRepeatCount(Animation.INFINITE);
            setDuration(1500);
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Each animation frame stores the time fraction and redraws this view.
            progress = interpolatedTime;
            invalidate();
        }
    }
}
