/*
 * Decides while measuring whether the unfold icon shows, from the text's laid-out line count and
 * the spread and empty flags; each setter requests a layout so the decision is taken again.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds a note's text and, over its bottom, the icon that unfolds it. The icon shows only while
 * the text is folded to its line limit and has more lines than that.
 */
public class BookNoteFrameLayout extends FrameLayout {

    /**
     * Left at its default the line count can never exceed it, so the icon stays hidden until a
     * limit is set.
     */
    private int limitCount = Integer.MAX_VALUE;
    private boolean isSpread;
    private boolean contentEmpty;

    public BookNoteFrameLayout(Context context) {
        super(context);
    }

    public BookNoteFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLimitCount(int limitCount) {
        this.limitCount = limitCount;
        requestLayout();
    }

    public void setIsSpread(boolean spread) {
        isSpread = spread;
        requestLayout();
    }

    public void setcontentEmpty(boolean empty) {
        contentEmpty = empty;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured first so the text has a layout whose line count can be read below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        TextView text = null;
        ImageView icon = null;
        // Takes the first TextView and the first ImageView among the children; any others are
        // ignored.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (text == null && child instanceof TextView) {
                text = (TextView) child;
            } else if (icon == null && child instanceof ImageView) {
                icon = (ImageView) child;
            }
        }
        if (icon == null) {
            return;
        }
        // Example: limit 3, not spread, not empty, text laid out in 5 lines gives a visible icon;
        // with no layout yet it stays hidden.
        boolean folded = !isSpread && !contentEmpty && text != null && text.getLayout() != null
                && text.getLayout().getLineCount() > limitCount;
        int visibility = folded ? View.VISIBLE : View.GONE;
        // Measures again only when visibility changed, so the frame's size accounts for the icon
        // without a second pass every time.
        if (icon.getVisibility() != visibility) {
            icon.setVisibility(visibility);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
