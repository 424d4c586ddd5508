package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;

/**
 * The bar shown while reading at a place found by a search: the previous place (search_prev), back
 * to the list (search_quick) and the next place (search_next). A tap outside the bar reaches the
 * listener with no view.
 */
public class WindowReadQuick extends WindowBase {

    private final LinearLayout mPanel;
    private OnClickListener mListener;

    public WindowReadQuick(Context context) {
        super(context);
        mPanel = WindowViews.panel(context);
        LinearLayout row = WindowViews.row(context, mPanel);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(v);
                }
            }
        };
        button(context, R.string.win_search_prev, R.id.search_prev, click, row);
        button(context, R.string.win_search_list, R.id.search_quick, click, row);
        button(context, R.string.win_search_next, R.id.search_next, click, row);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(null);
                }
            }
        });
    }

    private static void button(Context context, int nameId, int id, OnClickListener click, LinearLayout row) {
        TextView tv = WindowViews.button(context, WindowViews.str(context, nameId), null, click, row);
        tv.setId(id);
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        addButtom(mPanel);
    }

    public void setSearchRectListener(OnClickListener listener) {
        mListener = listener;
    }
}
