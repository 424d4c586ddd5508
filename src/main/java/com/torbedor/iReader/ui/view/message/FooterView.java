/*
 * A TextView footer whose text follows the state set through setFooterState. Taps pass the current
 * state to the listener, so the caller decides what a tap does in each state. It starts in state
 * 0.
 */
package com.torbedor.iReader.ui.view.message;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.tools.Util;

/**
 * The last row of a message list. State 0: more to load; 1: loading; 2: no more; 3: loading
 * failed, a tap retries.
 */
public class FooterView extends TextView {

    public interface OnFooterClickListener {
        void onFooterViewClick(int footerState);
    }

    private int footerState;
    private OnFooterClickListener listener;

    public FooterView(Context context) {
        super(context);
        int padding = Util.dipToPixel(context, 14);
        setPadding(0, padding, 0, padding);
        setGravity(Gravity.CENTER);
        setTextColor(Color.GRAY);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes the current state along; the view itself does not change state on a
                    // tap.
                    listener.onFooterViewClick(footerState);
                }
            }
        });
        // Starts in state 0, which shows the loading text.
        setFooterState(0);
    }

    public void setFooterState(int state) {
        footerState = state;
        switch (state) {
            case 2:
                setText(R.string.list_footer_no_more);
                break;
            case 3:
                setText(R.string.cloud_note_error);
                break;
            // States 0 and 1, and any unknown value, share the loading text.
            default:
                setText(R.string.list_footer_loading);
                break;
        }
    }

    public int getFooterState() {
        return footerState;
    }

    public void setOnFooterClickListener(OnFooterClickListener listener) {
        this.listener = listener;
    }
}
