/*
 * Offers a fixed row of exit-timer choices; init rebuilds the row on each call, marking the choice
 * nearest the minutes left, and a tap reports that choice's minutes to ListenerTTSTimeout and
 * closes the window. No choices appear until init is called.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.vellelor.xincao.midu.R;

/**
 * Picks after how many minutes reading aloud stops; 0 turns the timer off. The window closes on
 * a pick.
 */
public class WindowReadTTSTimeOut extends WindowBase {

    /**
     * Minutes per choice, 0 shown as off; on a tie the earlier choice wins.
     */
    private static final int[] MINUTES = {0, 15, 30, 60, 90};

    private final LinearLayout mPanel;
    private final LinearLayout mRow;
    private ListenerTTSTimeout mListener;

    public WindowReadTTSTimeOut(Context context) {
        super(context);
        mPanel = WindowViews.panel(context);
        WindowViews.label(context, WindowViews.str(context, R.string.win_tts_timeout), WindowViews.row(context, mPanel));
        mRow = WindowViews.row(context, mPanel);
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        addButtom(mPanel);
    }

    /** Shows the choices, the one closest to the minutes left marked. */
    public void init(int current) {
        mRow.removeAllViews();
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onChangeTTSTimeout((Integer) v.getTag());
                }
                // Closes even when no listener is set.
                close();
            }
        };
        int marked = 0;
        for (int i = 0; i < MINUTES.length; i++) {
            // Example: current 40 gives distances 40, 25, 10, 20, 50, so 30 is marked; at 45, 30
            // and 60 tie and the strict test keeps 30; current 0 or less keeps index 0, off.
            if (current > 0 && Math.abs(MINUTES[i] - current) < Math.abs(MINUTES[marked] - current)) {
                marked = i;
            }
        }
        for (int i = 0; i < MINUTES.length; i++) {
            String text = MINUTES[i] == 0 ? getResources().getString(R.string.win_tts_timeout_off)
                    : getResources().getString(R.string.win_minutes, MINUTES[i]);
            // The tag is the minutes, which the click reads back.
            TextView b = WindowViews.button(getContext(), text, MINUTES[i], click, mRow);
            WindowViews.select(b, i == marked);
        }
    }

    public void setListener(ListenerTTSTimeout listener) {
        mListener = listener;
    }
}
