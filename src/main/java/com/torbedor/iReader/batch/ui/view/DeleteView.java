/*
 * A delete button whose label, enabled state and opacity all follow the count passed to
 * setDeleteCount.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;

/**
 * Bottom bar of the downloaded tab: "删除" with the number of selected items; disabled at 0.
 */
public class DeleteView extends TextView {

    public DeleteView(Context context) {
        this(context, null);
    }

    public DeleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(16);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFFE8554D);
        // Starts in the zero state: plain label, disabled and half transparent.
        setDeleteCount(0);
    }

    public void setDeleteCount(int count) {
        String text = getContext().getString(R.string.menu_delete);
        // Example: a count of 3 gives the label followed by (3); zero or a negative count shows
        // the label alone.
        setText(count > 0 ? text + "(" + count + ")" : text);
        setEnabled(count > 0);
        setAlpha(count > 0 ? 1f : 0.5f);
    }
}
