/*
 * Draws the text as usual and then, while the dash is enabled, one dashed rule under every
 * laid-out line, running from the left padding to the right padding. Changing the color or the
 * switch redraws at once.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that can underline each line of its text with a dashed line, like ruled paper.
 */
public class DashTextView extends TextView {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean dashEnabled;

    public DashTextView(Context context) {
        this(context, null);
    }

    public DashTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(density / 2f);
        // Half-dp stroke with 3 dp dashes and 2 dp gaps.
        linePaint.setPathEffect(new DashPathEffect(new float[]{3 * density, 2 * density}, 0));
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    public void enableDash(boolean enable) {
        dashEnabled = enable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        // There is no layout before the first measure, so there is nothing to rule yet.
        if (!dashEnabled || layout == null) {
            return;
        }
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        for (int i = 0; i < layout.getLineCount(); i++) {
            // Each rule sits at the bottom of line i, raised by half the extra line spacing so it
            // lands in the middle of the gap; for example, padding 10, line bottom 50 and extra
            // spacing 8 give y = 56.
            float y = getPaddingTop() + layout.getLineBottom(i) - getLineSpacingExtra() / 2f;
            canvas.drawLine(left, y, right, y, linePaint);
        }
    }
}
