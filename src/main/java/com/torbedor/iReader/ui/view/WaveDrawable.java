/*
 * Fills its bounds with one colour down to a sine-wave bottom edge. startAnimation records a start
 * time; each draw then shifts the wave by the elapsed time over a 3-second period and invalidates
 * itself, so the wave keeps moving on every draw. Before start the wave stays still at phase 0.
 */
package com.torbedor.iReader.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Header background of a colour with a wave running along its bottom edge once started.
 */
public class WaveDrawable extends Drawable {

    private static final long PERIOD_MS = 3000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private long mStartTime;
    private boolean mRunning;

    public WaveDrawable(int color) {
        mPaint.setColor(color);
    }

    public void startAnimation() {
        if (!mRunning) {
            mRunning = true;
            mStartTime = SystemClock.uptimeMillis();
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // With height 200 the amplitude is 10 and base is bottom-20, so the wave swings between
        // bottom-30 and bottom-10.
        float amplitude = bounds.height() / 20f;
        float base = bounds.bottom - amplitude * 2;
        // The fraction of the period elapsed: 1500 ms gives 0.5, shifting the wave by half its
        // length.
        float phase = mRunning ? ((SystemClock.uptimeMillis() - mStartTime) % PERIOD_MS) / (float) PERIOD_MS : 0;
        mPath.reset();
        mPath.moveTo(bounds.left, bounds.top);
        mPath.lineTo(bounds.right, bounds.top);
        // Walks right to left in 4 px steps after the top edge, so close() joins the last point
        // back to the top-left corner.
        for (int x = bounds.right; x >= bounds.left; x -= 4) {
            // One full wave spans the width; max(1, ...) avoids a division by zero on empty
            // bounds.
            double angle = 2 * Math.PI * ((x - bounds.left) / (double) Math.max(1, bounds.width()) + phase);
            mPath.lineTo(x, base + amplitude * (float) Math.sin(angle));
        }
        mPath.close();
        canvas.drawPath(mPath, mPaint);
        // Nothing in this class clears mRunning, so once started every draw requests another
        // frame.
        if (mRunning) {
            invalidateSelf();
        }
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
        // Reported as translucent because only the area above the wave is painted.
        return PixelFormat.TRANSLUCENT;
    }
}
