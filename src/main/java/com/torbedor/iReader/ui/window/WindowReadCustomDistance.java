/*
 * Builds a bottom panel of four labelled sliders and a restore button, and reports slider moves to
 * one ListenerSeek, which tells them apart by the SeekBar passed. Each slider counts from 0 and
 * keeps its real minimum in its tag, set by the four set methods; every reported value adds that
 * minimum back. Moves are reported only after setInited(true), and restore just runs the Runnable
 * given to setOnResetListener.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.read.Config.ThemeSummary;
import com.vellelor.xincao.midu.R;

/**
 * The user's own spacing: paragraph and line spacing, top-bottom and left-right margins, each a
 * slider the listener tells apart by the seek bar, and a reset to the style's own spacing.
 */
public class WindowReadCustomDistance extends WindowBase {

    public SeekBar mDuanLine_SeekBar;
    public SeekBar mLineLine_SeekBar;
    public SeekBar mUDLine_SeekBar;
    public SeekBar mLRLine_SeekBar;

    private final LinearLayout mPanel;
    private ThemeSummary mSummary;
    private ListenerSeek mListener;
    private Runnable mOnReset;
    /**
     * False until setInited(true), so values set while the sliders are loaded are never passed to
     * the listener.
     */
    private boolean mInited;

    public WindowReadCustomDistance(Context context) {
        super(context);
        mPanel = WindowViews.panel(context);
        mDuanLine_SeekBar = slider(context, R.string.win_space_para);
        mLineLine_SeekBar = slider(context, R.string.win_space_line);
        mUDLine_SeekBar = slider(context, R.string.win_space_ud);
        mLRLine_SeekBar = slider(context, R.string.win_space_lr);
        WindowViews.button(context, WindowViews.str(context, R.string.win_restore), null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnReset != null) {
                    mOnReset.run();
                }
            }
        }, WindowViews.row(context, mPanel));
    }

    /**
     * Adds one labelled row to mPanel per call, so the order of calls in the constructor is the
     * order on screen.
     */
    private SeekBar slider(Context context, int nameId) {
        LinearLayout row = WindowViews.row(context, mPanel);
        WindowViews.label(context, WindowViews.str(context, nameId), row);
        return WindowViews.seek(context, 100, 0, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // adjust fires on each user move with the real value and real maximum, while
                // onSeek below fires once when the touch ends.
                if (mInited && fromUser && mListener != null) {
                    mListener.adjust(seekBar, progress + min(seekBar), seekBar.getMax() + min(seekBar));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mInited && mListener != null) {
                    mListener.onSeek(seekBar, seekBar.getProgress() + min(seekBar), seekBar.getMax() + min(seekBar));
                }
            }
        }, row);
    }

    /**
     * A bar whose tag isn't an Integer, i.e. one not yet passed to set, counts from 0.
     */
    private static int min(SeekBar bar) {
        return bar.getTag() instanceof Integer ? (Integer) bar.getTag() : 0;
    }

    private static void set(SeekBar bar, int max, int min, int step, int cur) {
        // The minimum rides in the tag so the shared listener can add it back: with max 40, min 10
        // and cur 25, the bar spans 0 to 30 at progress 15, and a move there reports 25 of 40.
        bar.setTag(min);
        // The max is set before the progress so the new progress isn't clamped to the old range.
        bar.setMax(max - min);
        bar.setKeyProgressIncrement(step);
        bar.setProgress(cur - min);
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        addButtom(mPanel);
    }

    public void setDuanDistance(int max, int min, int step, int cur) {
        set(mDuanLine_SeekBar, max, min, step, cur);
    }

    public void setLineDistance(int max, int min, int step, int cur) {
        set(mLineLine_SeekBar, max, min, step, cur);
    }

    public void setUDDistance(int max, int min, int step, int cur) {
        set(mUDLine_SeekBar, max, min, step, cur);
    }

    public void setLRDistance(int max, int min, int step, int cur) {
        set(mLRLine_SeekBar, max, min, step, cur);
    }

    /** Until the sliders are set, their moves aren't passed on. */
    public void setInited(boolean inited) {
        mInited = inited;
    }

    public void setCustomSummary(ThemeSummary summary) {
        mSummary = summary;
    }

    public ThemeSummary getCustomSummary() {
        return mSummary;
    }

    public void setListenerSeek(ListenerSeek listener) {
        mListener = listener;
    }

    public void setOnResetListener(Runnable onReset) {
        mOnReset = onReset;
    }
}
