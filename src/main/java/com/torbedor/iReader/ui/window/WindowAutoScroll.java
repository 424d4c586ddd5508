/*
 * Builds its panel once in the constructor and adds it again on every build, so the slider keeps
 * its position across openings. The slider holds the speed minus mMin: init maps a speed range
 * onto it, and both dragging and the step buttons report the speed by adding mMin back. The step
 * buttons carry -1 and 1 as tags and pass them as the selector; dragging passes 0. The stop button
 * reports changeScrollStatus(false), and the mode button goes to its own listener.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;

/**
 * The auto-scroll window: the speed as a slider with slower and faster buttons, the scroll mode,
 * and a button that stops scrolling.
 */
public class WindowAutoScroll extends WindowBase {

    private final LinearLayout mPanel;
    private final SeekBar mSeek;
    private final TextView mMode;
    private ListenerAutoScroll mListener;
    private OnClickListener mModeListener;
    /**
     * Offset between slider progress and speed, set by init; 0 until then.
     */
    private int mMin;

    public WindowAutoScroll(Context context) {
        super(context);
        mPanel = WindowViews.panel(context);
        LinearLayout row = WindowViews.row(context, mPanel);
        WindowViews.button(context, WindowViews.str(context, R.string.win_speed_down), -1, mStepClick, row);
        // Only drags report here: setProgress from init or the step buttons gives fromUser false,
        // so a step is not reported twice.
        mSeek = WindowViews.seek(context, 100, 0, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mListener != null) {
                    mListener.changeSpeed(progress + mMin, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        }, row);
        WindowViews.button(context, WindowViews.str(context, R.string.win_speed_up), 1, mStepClick, row);
        LinearLayout buttons = WindowViews.row(context, mPanel);
        mMode = WindowViews.button(context, "", null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mModeListener != null) {
                    mModeListener.onClick(v);
                }
            }
        }, buttons);
        WindowViews.button(context, WindowViews.str(context, R.string.win_scroll_exit), null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.changeScrollStatus(false);
                }
            }
        }, buttons);
    }

    /**
     * Field initializers run before the constructor body, so this listener is set when the
     * constructor hands it to the step buttons.
     */
    private final OnClickListener mStepClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int selector = (Integer) v.getTag();
            // The step is clamped to the slider's range: with max 20 and progress 20, faster stays
            // 20; at 0, slower stays 0. The listener is still told, with the unchanged speed.
            int progress = Math.max(0, Math.min(mSeek.getMax(), mSeek.getProgress() + selector));
            mSeek.setProgress(progress);
            if (mListener != null) {
                // With init(30, 10, 15) the slider has max 20 and progress 5; faster makes
                // progress 6 and reports speed 16 with selector 1.
                mListener.changeSpeed(progress + mMin, selector);
            }
        }
    };

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        addButtom(mPanel);
    }

    /**
     * Speeds from min to max map to progress 0 to max - min. The max is set first so that cur is
     * not clamped against the old maximum of 100.
     */
    public void init(int max, int min, int cur) {
        mMin = min;
        mSeek.setMax(max - min);
        mSeek.setProgress(cur - min);
    }

    public void setListenerAutoScroll(ListenerAutoScroll listener) {
        mListener = listener;
    }

    /** The click on the scroll-mode button. */
    public void setAutoScrollListener(OnClickListener listener) {
        mModeListener = listener;
    }

    /** Shows the scroll mode, 0 or 1. */
    public void setAotoScrollText(int mode) {
        // Any mode other than 0 shows mode 1's text.
        mMode.setText(mode == 0 ? R.string.win_scroll_mode_0 : R.string.win_scroll_mode_1);
    }
}
