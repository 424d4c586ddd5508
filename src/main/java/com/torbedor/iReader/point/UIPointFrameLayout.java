/*
 * Draws a red badge over the top right corner of the children, after they are drawn: a numbered
 * circle when a count is set, otherwise a smaller plain dot. Each of the two setters clears the
 * other's state and invalidates, so the setter called last decides what shows. Sizes are given in
 * density-independent units and converted at draw time.
 */
package com.torbedor.iReader.point;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that draws a red mark at its top right corner over its children: a dot
 * (setPoint(PointInfo) with mFlag 0) or a count (setPoint(int) above 0).
 */
public class UIPointFrameLayout extends FrameLayout {

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mShowDot;
    private int mCount;

    public UIPointFrameLayout(Context context) {
        this(context, null);
    }

    public UIPointFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mDotPaint.setColor(0xFFE8554D);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Text size is 9 scaled pixels, so it follows the user's font scale.
        mTextPaint.setTextSize(9 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setPoint(PointInfo point) {
        // A null point, or any flag other than 0, hides the dot.
        mShowDot = point != null && point.mFlag == 0;
        mCount = 0;
        invalidate();
    }

    public void setPoint(int count) {
        // Negative counts become 0, which draws nothing.
        mCount = Math.max(0, count);
        mShowDot = false;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the badge lands on top of them.
        super.dispatchDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        if (mCount > 0) {
            // The radius is 7 dp and the centre sits r in from the top and right, so the circle
            // touches both edges; at density 2, r is 14 px and the centre is (width-14, 14).
            float r = 7 * density;
            canvas.drawCircle(getWidth() - r, r, r, mDotPaint);
            // Counts above 99 show as "99+" so the text fits the circle.
            String text = mCount > 99 ? "99+" : String.valueOf(mCount);
            // Ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down and centres the glyphs on the circle's middle.
            canvas.drawText(text, getWidth() - r, r - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        } else if (mShowDot) {
            float r = 3.5f * density;
            canvas.drawCircle(getWidth() - r, r, r, mDotPaint);
        }
    }
}
