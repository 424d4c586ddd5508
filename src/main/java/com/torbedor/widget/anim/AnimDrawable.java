package com.torbedor.widget.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An animated GIF or WebP: AnimRenderTask renders each frame of the decoder into mBuffer on the
 * executor, and draw() shows the last one.
 */
public class AnimDrawable extends Drawable implements Animatable {

    final AnimDecoder mDecoder;
    final Bitmap mBuffer;
    final ScheduledThreadPoolExecutor mExecutor;
    final ConcurrentLinkedQueue<AnimationListener> mListeners = new ConcurrentLinkedQueue<>();
    volatile boolean mIsRunning = true;
    boolean mStopOnCompletion;
    ScheduledFuture<?> mRenderTaskSchedule;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final AnimRenderTask mRenderTask = new AnimRenderTask(this);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mInvalidate = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    /**
     * Takes over the buffer of oldDrawable when its size fits, and stops and frees that drawable.
     * A null executor means the shared AnimThreadPool.
     */
    AnimDrawable(AnimDecoder decoder, long inputSourceLength, AnimDrawable oldDrawable, ScheduledThreadPoolExecutor executor) {
        mDecoder = decoder;
        mExecutor = executor != null ? executor : AnimThreadPool.getsInstance();
        Bitmap oldBitmap = null;
        if (oldDrawable != null) {
            synchronized (oldDrawable.mDecoder) {
                if (!oldDrawable.mDecoder.isRecycled() && oldDrawable.mBuffer.getWidth() == decoder.getWidth()
                        && oldDrawable.mBuffer.getHeight() == decoder.getHeight()) {
                    oldDrawable.stop();
                    oldDrawable.mDecoder.recycle();
                    oldBitmap = oldDrawable.mBuffer;
                    oldBitmap.eraseColor(0);
                }
            }
        }
        mBuffer = oldBitmap != null ? oldBitmap : Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
        mRenderTaskSchedule = mExecutor.schedule(mRenderTask, 0, TimeUnit.MILLISECONDS);
    }

    boolean isWebp() {
        return mDecoder.isWebp();
    }

    void notifyAnimationCompleted() {
        for (AnimationListener listener : mListeners) {
            listener.onAnimationCompleted();
        }
    }

    /** Redraws on the main thread. */
    void scheduleInvalidation() {
        mMainHandler.post(mInvalidate);
    }

    @Override
    public void start() {
        if (mIsRunning) {
            return;
        }
        mIsRunning = true;
        mExecutor.remove(mRenderTask);
        mRenderTaskSchedule = mExecutor.schedule(mRenderTask, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        mIsRunning = false;
        if (mRenderTaskSchedule != null) {
            mRenderTaskSchedule.cancel(false);
        }
        mExecutor.remove(mRenderTask);
    }

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mBuffer.isRecycled()) {
            canvas.drawBitmap(mBuffer, null, getBounds(), mPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mDecoder.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDecoder.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
