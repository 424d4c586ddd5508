/*
 * Wraps a PausableAnimator as a frame clock for danmu: it runs linearly from 0 to 1 over
 * Integer.MAX_VALUE milliseconds and hands each frame's elapsed play time to a FrameCallback.
 * Callers drive it with resume, pause, restart and release; pause and release drop the callback.
 */
package app.danmu.manager;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import app.danmu.ui.PausableAnimator;

/**
 * @description : 弹幕 动画效果
 */
class DanmuAnimator {

    private static final long   INFINITE_DURATION                = Integer.MAX_VALUE;

    private FrameCallback       callback;

    private PausableAnimator    valueAnimator;

    /**
     * Forwards play time in milliseconds, not the animated fraction.
     */
    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (callback != null)
                callback.onUpdate(animation.getCurrentPlayTime());
        }
    };

    public interface FrameCallback {
        public void onUpdate(long lastByTime);
        public void onPause(float pauseByTime);
        public void onResume(float resumeByTime);
    }

    DanmuAnimator(long startDelay) {
        valueAnimator = PausableAnimator.ofFloat(0.0f, 1);
        valueAnimator.setDuration(INFINITE_DURATION);
        valueAnimator.setStartDelay(startDelay);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(updateListener);
    }

    /**
     * An existing callback is kept; the argument only fills an empty slot. A paused animator
     * resumes, an unstarted one starts, a running one is left alone.
     */
    public void resume(FrameCallback callback) {
        if (this.callback == null)
            this.callback = callback;

        if (valueAnimator.isPaused()) {
            valueAnimator.addUpdateListener(updateListener);
            valueAnimator.resume();
        } else if (!valueAnimator.isStarted()) {
            valueAnimator.addUpdateListener(updateListener);
            valueAnimator.start();
        }
    }

    /**
     * Cancels and starts again with no start delay, so play time counts again from 0.
     */
    public void restart(FrameCallback callback) {
        valueAnimator.cancel();
        valueAnimator.setStartDelay(0);
        if (this.callback == null)
            this.callback = callback;

        valueAnimator.addUpdateListener(updateListener);
        valueAnimator.start();
    }

    public boolean isRunning() {
        return valueAnimator.isRunning();
    }

    public boolean isPaused() {
        return valueAnimator.isPaused();
    }

    public void pause() {
        if (!valueAnimator.isPaused()) {
            valueAnimator.pause();
            // Clearing the callback lets the next resume or restart install the one it is given.
            callback = null;
        }
    }

    public void cancel() {
        valueAnimator.cancel();
    }

    public void release() {
        valueAnimator.cancel();
        callback = null;
    }

    public void setCallback(FrameCallback callback) {
        this.callback = callback;
    }

}
