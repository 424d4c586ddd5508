/*
 * Builds a bottom panel with one row: a page-turn label and two buttons tagged "LEFT_RIGHT" and
 * "UP_DOWN". Both buttons share one click listener, so the caller tells them apart by tag. The
 * panel is made in the constructor and handed to addButtom in build, after the base build with
 * animation turned on.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;

/**
 * The notebook's settings: turning pages left and right ("LEFT_RIGHT", type 1) or up and down
 * ("UP_DOWN", type 2).
 */
public class WindowNotebookSetting extends WindowBase {

    private final LinearLayout mPanel;
    private final TextView mLeftRight;
    private final TextView mUpDown;

    public WindowNotebookSetting(Context context) {
        super(context);
        mPanel = WindowViews.panel(context);
        LinearLayout row = WindowViews.row(context, mPanel);
        WindowViews.label(context, WindowViews.str(context, R.string.win_page_turn), row);
        mLeftRight = WindowViews.button(context, WindowViews.str(context, R.string.win_page_turn_h), "LEFT_RIGHT", null, row);
        mUpDown = WindowViews.button(context, WindowViews.str(context, R.string.win_page_turn_v), "UP_DOWN", null, row);
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        addButtom(mPanel);
    }

    public void setOnMenuOnClickListener(OnClickListener listener) {
        mLeftRight.setOnClickListener(listener);
        mUpDown.setOnClickListener(listener);
    }

    /** Marks the way pages turn: 1 left and right, 2 up and down. */
    public void setPageTurnType(int type) {
        // Each button is marked only for its own value, so any other type, e.g. 0, leaves neither
        // button marked.
        WindowViews.select(mLeftRight, type == 1);
        WindowViews.select(mUpDown, type == 2);
    }
}
