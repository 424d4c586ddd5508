/*
 * A text button that lets TextView draw its label, then draws a round count badge in its top-right
 * corner. setBubbleCount stores the count and redraws. A count of zero or less draws no badge, and
 * a count above 99 shows as 99+.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Toolbar entry to the download manager ("下载") with a red bubble showing the number of
 * unfinished downloads; no bubble at 0.
 */
public class BubbleView extends TextView {

    private final Paint mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCount;

    public BubbleView(Context context) {
        this(context, null);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setText("下载");
        setTextSize(15);
        // 12 dp of horizontal padding, converted with the screen density.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        mBubblePaint.setColor(0xFFE8554D);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Badge text is 9 sp, so scaledDensity makes it follow the user's font scale.
        mTextPaint.setTextSize(9 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setBubbleCount(int count) {
        mCount = count;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The only sign of the disabled state is dimming to 40% opacity.
        setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCount <= 0) {
            return;
        }
        // The badge radius is 7 dp; cx puts the circle flush with the right edge, and cy puts it
        // just below the top padding.
        float r = 7 * getResources().getDisplayMetrics().density;
        float cx = getWidth() - r;
        float cy = r + getPaddingTop();
        canvas.drawCircle(cx, cy, r, mBubblePaint);
        String text = mCount > 99 ? "99+" : String.valueOf(mCount);
        // Ascent is negative, so taking half of descent plus ascent away from cy centres the text
        // vertically; the CENTER alignment set in the constructor centres it horizontally on cx.
        canvas.drawText(text, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }
}
