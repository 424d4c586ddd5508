/*
 * A ValueAnimator whose pause and resume also work below API 19. From 19 on they call the
 * framework, and paused is kept alongside. Below 19, pause stores the current play time and
 * cancels, while resume starts again with no delay and seeks back to that time. isPaused reads the
 * framework state or the flag to match. The static factories mirror ValueAnimator's but return
 * this subclass.
 */
package app.danmu.ui;

import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.os.Build;

public class PausableAnimator extends ValueAnimator {

    private long pausedPlayTime = 0;
    private boolean paused = false;
    private long savedStartTime = 0;

    public PausableAnimator() {
        super();
    }

    public static PausableAnimator ofInt(int... values) {
        PausableAnimator anim = new PausableAnimator();
        anim.setIntValues(values);
        return anim;
    }

    public static PausableAnimator ofFloat(float... values) {
        PausableAnimator anim = new PausableAnimator();
        anim.setFloatValues(values);
        return anim;
    }

    public static PausableAnimator ofPropertyValuesHolder(PropertyValuesHolder... values) {
        PausableAnimator anim = new PausableAnimator();
        anim.setValues(values);
        return anim;
    }

    public static PausableAnimator ofObject(TypeEvaluator evaluator, Object... values) {
        PausableAnimator anim = new PausableAnimator();
        anim.setObjectValues(values);
        anim.setEvaluator(evaluator);
        return anim;
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void pause() {
        // A second pause is ignored, so it cannot overwrite the saved play time.
        if (!isPaused()) {
            if (Build.VERSION.SDK_INT >= 19) {
                super.pause();
                paused = true;
            } else {
                // 低版本没有原生暂停：记录播放进度后取消动画
                paused = true;
                pausedPlayTime = getCurrentPlayTime();
                cancel();
            }
        }
    }

    @Override
    public void resume() {
        if (Build.VERSION.SDK_INT >= 19) {
            super.resume();
            paused = false;
        } else {
            // Below 19, resume does nothing unless pause ran first.
            if (paused) {
                // 重新开始并跳回暂停时的进度
                setStartDelay(0);
                start();
                // The seek comes after start so playback continues from the stored time.
                setCurrentPlayTime(pausedPlayTime);
            }
        }
        paused = false;
    }

    @Override
    public boolean isPaused() {
        return Build.VERSION.SDK_INT >= 19 ? super.isPaused() : paused;
    }

}
