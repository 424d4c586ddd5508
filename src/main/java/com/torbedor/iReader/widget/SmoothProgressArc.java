/*
 * Draws a circular progress indicator: a faint full-circle track, a progress arc starting at the
 * top and sweeping clockwise, and the percentage as centred text. Progress is a fraction where 1
 * fills the circle. setProgress records the start and target values and picks a duration. Each
 * onDraw then turns elapsed time into a fraction, passes it through the interpolator, draws the
 * in-between value and reports it to the listener. It keeps invalidating until the interpolated
 * fraction reaches 1. The start time is taken on the first frame after setProgress, so any delay
 * before drawing does not shorten the animation.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Process;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import app.color.ThemeColorHelper;

/**
 * Smooth  circular progress.
 */
public class SmoothProgressArc extends View {

    /**
     * Sentinel for startTime meaning the clock starts at the next drawn frame.
     */
    public static final int START_ON_FIRST_FRAME = -1;
    private final static int START_ANGLE = -90;
    private final static float FULL_ANGLE = 360F;
    private int strokeWidth;
    private Paint trackPaint;
    private Paint progressPaint;
    private Paint textPaint;
    private boolean useCenter = false;
    private int progressColor;
    private float startAngle;
    private float sweepAngle;
    private float startProgress;
    /**
     * Value drawn in the latest frame. setProgress uses it as the new start, so a changed target
     * continues from wherever the arc currently is.
     */
    private float displayedProgress;
    private float targetProgress;
    private RectF arcBounds;
    private ProgressChangeListener progressChangeListener;
    private long duration;
    private long startTime;
    private StringBuilder progressText = new StringBuilder(4);
    /**
     * Thread id captured at construction and compared in invalidateView.
     */
    private int ownerThreadId;
    private Interpolator interpolator;

    public SmoothProgressArc(Context context) {
        super(context);
        initPaints(context);
    }

    public SmoothProgressArc(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public SmoothProgressArc(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        ownerThreadId = Process.myTid();
        //描边宽度, 默认3dp
        strokeWidth = Util.dipToPixel2(context, 3);

        trackPaint = new Paint();
        trackPaint.setColor(ThemeColorHelper.getAlphaColor(context.getResources().getColor(R.color.color_common_text_primary), 0.1f));
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));
        textPaint.setTextSize(Util.dipToPixel2(APP.getAppContext(), 13));
        textPaint.setTextAlign(Paint.Align.CENTER);

        useCenter = false;
        startAngle = START_ANGLE;
        arcBounds = new RectF();
        interpolator = new DecelerateInterpolator(2);
    }

    public void setProgressChangeListener(ProgressChangeListener mProgressChangeListener) {
        progressChangeListener = mProgressChangeListener;
    }

    public void setInterpolator(Interpolator i) {
        this.interpolator = i;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        progressPaint.setColor(this.progressColor);

    }

    public void setProgress(float progress) {
        setProgress(progress, true);
    }

    /**
     * A target of exactly 0 also resets the displayed value, so the arc jumps to empty instead of
     * animating backward. When smoothAnim is false, a zero duration makes the next frame draw the
     * target directly.
     */
    public void setProgress(float progress, boolean smoothAnim) {
        targetProgress = progress;
        if (targetProgress == 0) {
            displayedProgress = 0;
        }
        startProgress = displayedProgress;
        startTime = START_ON_FIRST_FRAME;

        if (smoothAnim) {
            duration = computeDuration();
        } else {
            duration = 0;
        }
        invalidateView();
    }

    /**
     * Returns milliseconds chosen from the current displayed value. Starting from 0, a target
     * below 1 takes 12000 and a target of 1 or more takes 50. Otherwise the duration is 20 at 0.95
     * or above, 80 at 0.8 or above, and 100 below that. For example, a displayed value of 0.5
     * gives 100.
     */
    private int computeDuration() {
        if (displayedProgress == 0f) {
            if (targetProgress < 1f) {
                return 12000;
            } else {
                return 50;
            }
        } else {
            if (displayedProgress >= 0.95) {
                return 20;
            } else if (displayedProgress >= 0.8) {
                return 80;
            } else {
                return 100;
            }
        }
    }

    /**
     * Returns the target, not the value currently being animated.
     */
    public float getProgress() {
        return targetProgress;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float left;
        float top;
        float right;
        float bottom;
        left = 0;
        top = 0;
        right = getWidth();
        bottom = getHeight();
        arcBounds.set(left, top, right, bottom);
        // Insetting by half the stroke keeps the stroke's outer edge inside the view. A 6 px
        // stroke, for example, is inset 3 px on each side.
        arcBounds.inset(strokeWidth / 2f, strokeWidth / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawProgress(canvas);
    }

    protected void drawProgress(Canvas canvas) {
        long totalAnimDuration;
        long elapsed;
        float interpolatedRatio;
        boolean notComplete;

        final long currentTime = SystemClock.uptimeMillis();
        if (duration == 0) {
            interpolatedRatio = 1;
        } else {
            if (startTime == START_ON_FIRST_FRAME) {
                startTime = currentTime;
            }
            // A negative difference is clamped to 0, so the ratio never goes below 0.
            elapsed = (currentTime - startTime) <= 0 ? 0 : (currentTime - startTime);
            totalAnimDuration = duration;
            if (elapsed >= totalAnimDuration) {
                interpolatedRatio = 1;
            } else {
                interpolatedRatio = (float) elapsed / totalAnimDuration;
            }
        }
        // Redraws stop only when this result equals 1 exactly, so any interpolator set here must
        // map 1 to 1.
        interpolatedRatio = interpolator.getInterpolation(interpolatedRatio);
        canvas.drawArc(arcBounds, startAngle, FULL_ANGLE, useCenter, trackPaint);

        // Linear blend by the interpolated ratio. For example, start 0.2, target 0.6 and ratio 0.5
        // give 0.4, which is a 144 degree sweep.
        displayedProgress = startProgress + (targetProgress - startProgress) * interpolatedRatio;
        sweepAngle = displayedProgress * FULL_ANGLE;

        canvas.drawArc(arcBounds, startAngle, sweepAngle, useCenter, progressPaint);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float fontHeight = fontMetrics.bottom - fontMetrics.top;
        // Places the baseline so the text's top-to-bottom box is centred vertically. For example,
        // height 100, font height 20 and bottom 4 give 100 - 40 - 4 = 56.
        float textY = getHeight() - (getHeight() - fontHeight) / 2 - fontMetrics.bottom;
        progressText.delete(0, progressText.length());
        // The builder is cleared and refilled each frame. The cast truncates, so 0.999 shows as
        // "99%".
        progressText.append((int) (displayedProgress * 100)).append("%");
        canvas.drawText(progressText.toString(), getWidth() / 2, textY, textPaint);

        // Called once per drawn frame with the interpolated value, so a listener sees every
        // in-between step.
        notifyProgressChange(displayedProgress);
        notComplete = interpolatedRatio != 1;
        if (notComplete) {
            // Schedules the next frame, which is what drives the animation forward.
            invalidate();
        }

    }

    private void notifyProgressChange(float currentProgress) {
        if (progressChangeListener != null) {
            progressChangeListener.onProgressChange(currentProgress);
        }
    }

    // postInvalidate when called off the thread that created the view
    private void invalidateView() {
        // This test assumes the thread that built the view is the one allowed to call invalidate
        // directly.
        if (ownerThreadId != Process.myTid()) {
            postInvalidate();
        } else {
            invalidate();
        }
    }

    /**
     * Receives the progress fraction drawn in each frame.
     */
    public interface ProgressChangeListener {
        void onProgressChange(float progress);
    }
}
