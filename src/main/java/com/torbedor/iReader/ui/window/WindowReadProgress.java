package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.ui.extension.view.listener.SeekChangeListener;
import com.vellelor.xincao.midu.R;

/**
 * The reading-progress window: a slider over the book in ten-thousandths of the book (counted in
 * pages, the slider is off and the step buttons turn pages); step buttons beside it; previous and next chapter and
 * a reset to where the jump started. The window's click listener gets the chapter and reset
 * buttons, tagged "Pre", "Next" and "Reset".
 */
public class WindowReadProgress extends WindowBase {

    static final int PERCENT_MAX = 10000;

    final LinearLayout mPanel;
    private final SeekBar mSeek;
    private final TextView mText;
    private final TextView mReset;
    private SeekChangeListener mSeekListener;
    private ListenerSeekBtnClick mBtnListener;
    private OnClickListener mClickListener;
    private LayoutCore mCore;
    private boolean mByPage;
    private boolean mDivided;
    private int mMin;
    private int mStep = 1;

    public WindowReadProgress(Context context) {
        super(context);
        mPanel = WindowViews.panel(context);
        mText = WindowViews.label(context, "", WindowViews.row(context, mPanel));
        LinearLayout row = WindowViews.row(context, mPanel);
        OnClickListener step = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int increase = (Integer) v.getTag() * mStep;
                int cur = mSeek.getProgress() + mMin;
                int next = cur + increase;
                // Without the page count, a step in pages is a page turn.
                boolean reachMax = mByPage ? increase > 0 : next > mSeek.getMax() + mMin;
                boolean reachMin = mByPage ? increase < 0 : next < mMin;
                if (mBtnListener != null) {
                    mBtnListener.onClick(cur, increase, reachMax, reachMin);
                }
                refresh();
            }
        };
        WindowViews.button(context, "-", -1, step, row);
        mSeek = WindowViews.seek(context, PERCENT_MAX, 0, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    showValue(progress + mMin);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mSeekListener != null) {
                    mSeekListener.onChangeSeek(seekBar, seekBar.getProgress() + mMin);
                }
            }
        }, row);
        WindowViews.button(context, "+", 1, step, row);
        LinearLayout chapters = WindowViews.row(context, mPanel);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onClick(v);
                }
                refresh();
            }
        };
        WindowViews.button(context, WindowViews.str(context, R.string.win_chap_prev), "Pre", click, chapters);
        mReset = WindowViews.button(context, WindowViews.str(context, R.string.win_reset), "Reset", click, chapters);
        WindowViews.button(context, WindowViews.str(context, R.string.win_chap_next), "Next", click, chapters);
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        addButtom(mPanel);
    }

    /** The core whose position shows; byPage counts in pages, min is the least value, step the pages a turn moves. */
    public void init(LayoutCore core, boolean byPage, int min, int step) {
        mCore = core;
        mByPage = byPage;
        mMin = min;
        mStep = Math.max(1, step);
        mSeek.setEnabled(!byPage);
        refresh();
    }

    /** Reads the position back from the core. */
    void refresh() {
        if (mCore == null || (mByPage && !mDivided)) {
            return;
        }
        int value = Math.round(mCore.getPositionPercent() * PERCENT_MAX);
        mSeek.setProgress(value - mMin);
        showValue(value);
    }

    int getValue() {
        return mSeek.getProgress() + mMin;
    }

    private void showValue(int value) {
        mText.setText(getResources().getString(R.string.win_progress_percent, value * 100f / PERCENT_MAX));
    }

    /** The engine's page division is at percent; 99 means it is done. */
    public void onChangeDivideStatus(int percent) {
        if (percent >= 99) {
            mDivided = true;
            refresh();
        } else {
            mText.setText(getResources().getString(R.string.win_dividing, percent));
        }
    }

    public void setListenerChangeSeek(SeekChangeListener listener) {
        mSeekListener = listener;
    }

    public void setListenerSeekBtnClick(ListenerSeekBtnClick listener) {
        mBtnListener = listener;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mClickListener = l;
    }

    void setResetEnabled(boolean enabled) {
        mReset.setEnabled(enabled);
        WindowViews.select(mReset, enabled);
    }
}
