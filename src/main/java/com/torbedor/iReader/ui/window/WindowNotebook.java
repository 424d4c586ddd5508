package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.vellelor.xincao.midu.R;

/**
 * The menu of a handwritten notebook: the menu bar with the pages above the menu items, a slider
 * over the pages with the page it points at, and the previous page, back to the page the menu
 * opened on, and the next page, tagged "Pre", "Reset" and "Next" for the window's click listener.
 */
public class WindowNotebook extends WindowMenu_Bar {

    private final TextView mRemind;
    private final SeekBar mSeek;
    private final TextView mReset;
    private ListenerSeek mListenerSeek;
    private OnClickListener mPageClick;
    private boolean mNeedAdjustPadding = true;
    private int mMin;

    public WindowNotebook(Context context, String title) {
        super(context);
        LinearLayout pages = WindowViews.row(context, null);
        mBottom.addView(pages, 0);
        mRemind = WindowViews.label(context, "", null);
        mBottom.addView(mRemind, 0);
        mRemind.setVisibility(INVISIBLE);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPageClick != null) {
                    mPageClick.onClick(v);
                }
            }
        };
        WindowViews.button(context, WindowViews.str(context, R.string.win_page_prev), "Pre", click, pages);
        mSeek = WindowViews.seek(context, 1, 0, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mListenerSeek != null) {
                    mListenerSeek.adjust(seekBar, progress + mMin, seekBar.getMax() + mMin);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListenerSeek != null) {
                    mListenerSeek.onSeek(seekBar, seekBar.getProgress() + mMin, seekBar.getMax() + mMin);
                }
                mRemind.setVisibility(INVISIBLE);
            }
        }, pages);
        mReset = WindowViews.button(context, WindowViews.str(context, R.string.win_reset), "Reset", click, pages);
        WindowViews.button(context, WindowViews.str(context, R.string.win_page_next), "Next", click, pages);
        setResetButtonStatus(false);
    }

    @Override
    public void build(int id) {
        super.build(id);
        if (mNeedAdjustPadding) {
            mBottom.setPadding(mBottom.getPaddingLeft(), mBottom.getPaddingTop(), mBottom.getPaddingRight(),
                    mBottom.getPaddingBottom() + com.torbedor.iReader.app.ui.IMenu.MENU_FOOT_HEI);
        }
    }

    /** Whether the panel leaves room for the navigation bar. */
    public void setNeedAdjustPadding(boolean adjust) {
        mNeedAdjustPadding = adjust;
    }

    /** count pages, numbered from min; cur is the page shown. */
    public void initProgressParam(int count, int min, int cur) {
        mMin = min;
        mSeek.setMax(Math.max(0, count - min));
        setProgress(cur);
        setPagePercent(cur, count);
    }

    public void setProgress(int page) {
        mSeek.setProgress(page - mMin);
    }

    /** Shows "page / count". */
    public void setPagePercent(int page, int count) {
        mRemind.setText(page + " / " + count);
    }

    public void setRemindVisible(int visibility) {
        mRemind.setVisibility(visibility);
    }

    public void setResetButtonStatus(boolean enabled) {
        mReset.setEnabled(enabled);
        WindowViews.select(mReset, enabled);
    }

    public void setListenerSeek(ListenerSeek listener) {
        mListenerSeek = listener;
    }

    /** The page buttons' clicks. */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mPageClick = l;
    }
}
