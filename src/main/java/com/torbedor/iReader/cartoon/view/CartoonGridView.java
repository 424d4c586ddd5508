/*
 * Grid without a vertical scroll bar that skips its own measuring pass once it has measured at
 * least once and both incoming specs are EXACTLY, reporting the given sizes directly. Any other
 * case, including an empty or missing adapter, goes through the normal GridView measure and marks
 * the grid measured. Changing the column count clears the flag so the next pass measures again.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * 漫画展示列表
 * 在onMeasure方法中，已测量过且传进来的宽高都是确定值时直接使用，否则重新测量
 *
 */
public class CartoonGridView extends GridView {

    private boolean isMeasured;// 是否已经测量过

    public CartoonGridView(Context context) {
        super(context);
        initView();
    }

    public CartoonGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CartoonGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setVerticalScrollBarEnabled(false);
    }

    @Override
    public void setNumColumns(int numColumns) {
        isMeasured = false;// 列数变化后需要重新测量
        super.setNumColumns(numColumns);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ListAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // With no items the shortcut is never taken, so an empty grid always measures normally.
        if (count <= 0) {
            isMeasured = true;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int w_mode = MeasureSpec.getMode(widthMeasureSpec);
            int h_mode = MeasureSpec.getMode(heightMeasureSpec);
            int w_size = MeasureSpec.getSize(widthMeasureSpec);
            int h_size = MeasureSpec.getSize(heightMeasureSpec);
            // The first pass always measures normally because the flag starts false; only
            // setNumColumns clears it again.
            if (isMeasured && w_mode == MeasureSpec.EXACTLY &&
                    h_mode == MeasureSpec.EXACTLY) {
                setMeasuredDimension(w_size, h_size);
            } else {
                isMeasured = true;
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
