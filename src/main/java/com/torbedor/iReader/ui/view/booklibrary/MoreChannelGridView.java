/*
 * A GridView with 4 stretched columns and spacings from BookGridConfig. It measures with a
 * near-unbounded AT_MOST height, so it lays out every row and reports its full height to its
 * parent instead of scrolling itself.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 频道网格：每行 4 格，间距取 BookGridConfig，在 ScrollView 里展开全部行，自身不滚动
 */
public class MoreChannelGridView extends GridView {

    public MoreChannelGridView(Context context) {
        this(context, null);
    }

    public MoreChannelGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ChannelManagerFragment computes slot positions from 4 columns and these spacings
        setNumColumns(4);
        setHorizontalSpacing(BookGridConfig.GRID_HORIZONTAL_SPACING);
        setVerticalSpacing(BookGridConfig.GRID_VERTICAL_SPACING);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setVerticalScrollBarEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a huge size lets GridView measure all its rows; shifting right by 2 keeps
        // the value within the bits MeasureSpec leaves for size, since its top two bits hold the
        // mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
