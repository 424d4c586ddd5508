/*
 * A TextView that centres its text in both constructors and shows a page indicator built by
 * setPagerText.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 书籍详情的页码：“当前/总数”
 */
public class PagerTextView extends TextView {

    public PagerTextView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public PagerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /** text[0] is the current page, text[1] the page count. */
    public void setPagerText(String[] text) {
        // Null or one-element arrays leave the current text unchanged; {"3", "10"} shows 3/10, and
        // extra elements are ignored.
        if (text != null && text.length >= 2) {
            setText(text[0] + "/" + text[1]);
        }
    }
}
