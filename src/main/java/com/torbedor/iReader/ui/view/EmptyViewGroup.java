/*
 * A frame holding one centered message text. handleEmptyView hides the frame for type 0 and shows
 * the message for any other type. A click anywhere on the frame asks the listener to fetch again,
 * but only while type 1 is shown.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 列表的空白/出错提示：handleEmptyView(0) 隐藏（列表有内容），1 显示出错信息且点击重新获取，
 * 2 显示无内容的提示。
 */
public class EmptyViewGroup extends FrameLayout implements View.OnClickListener {

    public interface ReFetchListener {
        void reFetchData();
    }

    private TextView mMessageView;
    private ReFetchListener mReFetchListener;
    /**
     * The last type passed to handleEmptyView, read by onClick.
     */
    private int mType;

    public EmptyViewGroup(Context context) {
        this(context, null);
    }

    public EmptyViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMessageView = new TextView(context);
        mMessageView.setGravity(Gravity.CENTER);
        addView(mMessageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(this);
    }

    public void setReFetchListener(ReFetchListener listener) {
        mReFetchListener = listener;
    }

    public void handleEmptyView(int type, String message) {
        mType = type;
        // Type 0 leaves the old message text in place; only the visibility changes.
        if (type == 0) {
            setVisibility(GONE);
            return;
        }
        mMessageView.setText(message);
        setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Clicks in any other state, or with no listener set, do nothing.
        if (mType == 1 && mReFetchListener != null) {
            mReFetchListener.reFetchData();
        }
    }
}
