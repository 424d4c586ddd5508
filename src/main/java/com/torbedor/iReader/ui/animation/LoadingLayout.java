/*
 * Draws three dots centred in the layout whose radii follow a sine pulse, redrawing on every
 * animation frame while running. startAnim records the start time. stopAnim clears the flag, after
 * which onDraw draws nothing and stops scheduling frames.
 */
package com.torbedor.iReader.ui.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.widget.FrameLayout;

/**
 * Loading animation: three dots in the middle that grow and shrink one after another until
 * stopAnim.
 */
public class LoadingLayout extends FrameLayout {

    private static final int DOT_COLOR = 0xFFE8554D;
    private static final long PERIOD_MS = 900;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDotRadius;
    private long mStartTime;
    private boolean mRunning;

    public LoadingLayout(Context context) {
        super(context);
        mPaint.setColor(DOT_COLOR);
        // 5 dp in pixels. Dot centres are spaced four radii apart.
        mDotRadius = 5 * getResources().getDisplayMetrics().density;
        // A FrameLayout skips onDraw by default, so without this call the dots would never appear.
        setWillNotDraw(false);
    }

    public void startAnim() {
        mRunning = true;
        mStartTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void stopAnim() {
        mRunning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mRunning) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - mStartTime;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float gap = mDotRadius * 4;
        for (int i = 0; i < 3; i++) {
            // Each dot runs a third of a period behind the one before it.
            float phase = ((elapsed + i * PERIOD_MS / 3) % PERIOD_MS) / (float) PERIOD_MS;
            // The scale runs from 0.5 to 1 and back over each period. Phase 0.5 (450 ms in) gives
            // the full radius; phase 0 or 1 gives half the radius.
            float scale = 0.5f + 0.5f * (float) Math.sin(Math.PI * phase);
            canvas.drawCircle(cx + (i - 1) * gap, cy, mDotRadius * scale, mPaint);
        }
        // Schedules the next frame. The loop ends only once mRunning is false.
        postInvalidateOnAnimation();
    }
}
