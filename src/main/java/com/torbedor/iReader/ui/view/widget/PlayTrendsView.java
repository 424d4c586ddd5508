package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * The audio entry: three bars that rise and fall while a book is being played aloud, and stand
 * still otherwise. AudioPlayEntryUtils starts and stops them and opens the player on a tap.
 */
public class PlayTrendsView extends View {

    /** Told the first time the entry is shown */
    public interface OnAudioShowClickListener {
        void onFirstVisible();
    }

    /** Also told when the entry is tapped */
    public interface AudioShowClickListener extends OnAudioShowClickListener {
        void onClick();
    }

    /** Told when the entry is tapped, before the player opens */
    public interface ShareEditListener {
        void onClick();
    }

    private static final long PERIOD_MS = 900;
    private static final float[] STILL_HEIGHTS = {0.5f, 0.9f, 0.7f};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ShareEditListener mEventListener;
    private boolean mApplyTheme = true;
    private boolean mIsAniming;
    private float mPhase;
    /** setViewCustom: bar height, gap and width in px; 0 = fit the view */
    private int mBarLong;
    private int mBarPad;
    private int mBarWidth;
    /** setColorFilter: colour of the bars while they stand still; 0 = the anim colour */
    private int mStillColor;

    public PlayTrendsView(Context context) {
        this(context, null);
    }

    public PlayTrendsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateThemeColor();
    }

    public void setDefaultPadding() {
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }

    /** Whether the bars take the theme's colour on updateThemeColor */
    public void setApplyTheme(boolean applyTheme) {
        mApplyTheme = applyTheme;
    }

    public void setAnimColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /** Fixed bar geometry in px: the tallest bar, the gap between bars and a bar's width */
    public void setViewCustom(int barLong, int itemPad, int itemWidth) {
        mBarLong = barLong;
        mBarPad = itemPad;
        mBarWidth = itemWidth;
        invalidate();
    }

    public void setColorFilter(int color) {
        mStillColor = color;
        invalidate();
    }

    public void updateThemeColor() {
        if (mApplyTheme) {
            mPaint.setColor(ThemeManager.getInstance().getColor(R.color.bookshelf_icon_selector));
            invalidate();
        }
    }

    public void setVisible() {
        setVisibility(VISIBLE);
    }

    public ShareEditListener getEventListener() {
        return mEventListener;
    }

    public boolean getIsAniming() {
        return mIsAniming;
    }

    public void startAnim() {
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                mPhase = interpolatedTime;
                invalidate();
            }
        };
        animation.setDuration(PERIOD_MS);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        mIsAniming = true;
        startAnimation(animation);
    }

    public void endAnim() {
        mIsAniming = false;
        clearAnimation();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight();
        float height = getHeight() - top - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float barWidth = mBarWidth > 0 ? mBarWidth : width / 5;
        float gap = mBarWidth > 0 ? mBarPad : barWidth;
        if (mBarLong > 0 && mBarLong < height) {
            top += (height - mBarLong) / 2;
            height = mBarLong;
        }
        int animColor = mPaint.getColor();
        if (!mIsAniming && mStillColor != 0) {
            mPaint.setColor(mStillColor);
        }
        for (int i = 0; i < 3; i++) {
            float level = mIsAniming
                    ? 0.3f + 0.7f * (float) Math.abs(Math.sin(Math.PI * (mPhase + i / 3f)))
                    : STILL_HEIGHTS[i];
            float x = left + i * (barWidth + gap);
            canvas.drawRect(x, top + height * (1 - level), x + barWidth, top + height, mPaint);
        }
        mPaint.setColor(animColor);
    }
}
