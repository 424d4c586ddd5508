package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view floating over a page (an entry or a badge). The page that moves its content under it
 * moves the view back by as much, so it stays in place, and tells it the offset.
 */
public class FloatView extends FrameLayout {

    private int mOutsideOffset;

    public FloatView(Context context) {
        super(context);
    }

    public FloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** How far the page's content is moved under the view, in pixels (negative is up). */
    public void setOutsideOffset(int offset) {
        mOutsideOffset = offset;
    }
}
