package com.torbedor.iReader.voice.media;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 听书定时关闭：startClock 开始倒计时，每秒通知 clockTimer，到时通知 clockTimerFinish。
 */
public class ClockTimerManager {

    public interface ClockTimerCallback {
        void clockTimer(long millisUntilFinished);

        void clockTimerFinish();
    }

    private static final ClockTimerManager sInstance = new ClockTimerManager();

    /** true: 开始播放音频时才开始计时 */
    public boolean mStartClockStatus;

    private final CopyOnWriteArrayList<ClockTimerCallback> mCallbacks = new CopyOnWriteArrayList<ClockTimerCallback>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CountDownTimer mTimer;
    private long mClockingTime;

    public static ClockTimerManager getInstance() {
        return sInstance;
    }

    public void addClockTimerCallback(ClockTimerCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    /** 没有定时在走，播放会一直继续 */
    public boolean isContinue() {
        return mTimer == null;
    }

    public long getClockingTime() {
        return mClockingTime;
    }

    public void setClockingTime(long time) {
        mClockingTime = time;
    }

    /** @param time 毫秒 */
    public void startClock(final long time) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                cancelTimer();
                mClockingTime = time;
                mTimer = new CountDownTimer(time, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        for (ClockTimerCallback cb : mCallbacks) cb.clockTimer(millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        mTimer = null;
                        mClockingTime = 0;
                        for (ClockTimerCallback cb : mCallbacks) cb.clockTimerFinish();
                    }
                }.start();
            }
        });
    }

    public void cancelClock() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                cancelTimer();
                mClockingTime = 0;
            }
        });
    }

    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
