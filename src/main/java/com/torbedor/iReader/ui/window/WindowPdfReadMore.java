package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;

/**
 * The "more" menu of the comic and PDF readers: the brightness panel, then the page mode
 * (buttons tagged "LEFT_RIGHT" and "UP_DOWN"), and the screen orientation ("ADJUST_SCREEN_LL"),
 * eye protection ("PROTECT_EYES") and settings ("SETTING") buttons, whose taps and long presses go
 * to the menu listeners.
 */
public class WindowPdfReadMore extends WindowReadBright {

    private OnClickListener mMenuClick;
    private OnLongClickListener mMenuLongClick;
    private final TextView mLeftRight;
    private final TextView mUpDown;
    private final TextView mOrientation;
    private final TextView mProtectEyes;
    private boolean mNeedRefresh;

    public WindowPdfReadMore(Context context) {
        super(context);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuClick != null) mMenuClick.onClick(v);
            }
        };
        OnLongClickListener longClick = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return mMenuLongClick != null && mMenuLongClick.onLongClick(v);
            }
        };
        LinearLayout modes = WindowViews.row(context, mPanel);
        mLeftRight = WindowViews.button(context, WindowViews.str(context, R.string.win_page_left_right), "LEFT_RIGHT", click, modes);
        mUpDown = WindowViews.button(context, WindowViews.str(context, R.string.win_effect_3), "UP_DOWN", click, modes);
        LinearLayout others = WindowViews.row(context, mPanel);
        mOrientation = WindowViews.button(context, WindowViews.str(context, R.string.menu_orientation), "ADJUST_SCREEN_LL", click, others);
        mProtectEyes = WindowViews.button(context, WindowViews.str(context, R.string.win_eye_protect), "PROTECT_EYES", click, others);
        mProtectEyes.setOnLongClickListener(longClick);
        WindowViews.button(context, WindowViews.str(context, R.string.menu_read_setting), "SETTING", click, others);
    }

    public void setOnMenuOnClickListener(OnClickListener listener) {
        mMenuClick = listener;
    }

    public void setOnMenuLongClickListener(OnLongClickListener listener) {
        mMenuLongClick = listener;
    }

    /** The brightness part of this menu. */
    public WindowReadBright getWindowReadBright() {
        return this;
    }

    /** The chosen page mode is marked; it can't be chosen where it isn't supported. */
    public void setReadModeByPage(boolean byPage, boolean supported) {
        WindowViews.select(mLeftRight, byPage);
        WindowViews.select(mUpDown, !byPage);
        mLeftRight.setEnabled(supported);
    }

    /** The orientation button is marked in landscape. */
    public void switchAdjustScreenStatus(boolean portrait) {
        WindowViews.select(mOrientation, !portrait);
    }

    public void switchProtectEyesStatus(boolean on) {
        WindowViews.select(mProtectEyes, on);
    }

    /** Whether the menu lays itself out again on refreshLayout (after the screen turned). */
    public void setNeedRefresh(boolean needRefresh) {
        mNeedRefresh = needRefresh;
    }

    public void refreshLayout() {
        if (mNeedRefresh) {
            mPanel.requestLayout();
        }
    }
}
