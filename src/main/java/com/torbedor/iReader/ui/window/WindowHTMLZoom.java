/*
 * Builds a bottom panel with a row of two zoom buttons and a row holding a pinch-zoom toggle. The
 * zoom buttons get their click listener only through setZoomClickListener, which tells them apart
 * by tag. The toggle starts from the read config. Each tap flips a local flag, re-highlights the
 * button and passes the new state to the ListenerCheck.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.View.box.listener.ListenerCheck;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.xincao.midu.R;

/**
 * Zooming a web-page book: smaller (tag -1) and larger (tag 1), and a switch for zooming with two
 * fingers.
 */
public class WindowHTMLZoom extends WindowBase {

    private final LinearLayout mPanel;
    private final LinearLayout mZoomRow;
    private final TextView mPinch;
    private boolean mPinchOn;
    private ListenerCheck mListenerCheck;

    public WindowHTMLZoom(Context context) {
        super(context);
        mPanel = WindowViews.panel(context);
        mZoomRow = WindowViews.row(context, mPanel);
        WindowViews.button(context, "A-", -1, null, mZoomRow);
        WindowViews.button(context, "A+", 1, null, mZoomRow);
        // Read once here; this class does not write the flag back to the config.
        mPinchOn = ConfigMgr.getInstance().getReadConfig().mEnableChmZoom;
        mPinch = WindowViews.button(context, WindowViews.str(context, R.string.win_zoom_pinch), null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPinchOn = !mPinchOn;
                WindowViews.select(mPinch, mPinchOn);
                if (mListenerCheck != null) {
                    mListenerCheck.onCheck(v, mPinchOn);
                }
            }
        }, WindowViews.row(context, mPanel));
        WindowViews.select(mPinch, mPinchOn);
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        addButtom(mPanel);
    }

    public void setZoomClickListener(OnClickListener listener) {
        // Covers every child of the zoom row, so both buttons get the listener; a later call
        // replaces it.
        for (int i = 0; i < mZoomRow.getChildCount(); i++) {
            mZoomRow.getChildAt(i).setOnClickListener(listener);
        }
    }

    public void setListenerCheck(ListenerCheck listener) {
        mListenerCheck = listener;
    }
}
