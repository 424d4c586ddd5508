/*
 * Lays out an adapter's items as child views in rows, up to a row limit. setAdapter and every data
 * change rebuild all children through bindItems, and each child is wired to the item click
 * listener with its position. onMeasure sizes each child for the current mode, wraps rows and
 * marks children past the limit GONE. onLayout repeats the same wrapping over the visible children
 * to place them, so both passes must use the same wrap rule.
 */
package com.torbedor.iReader.ui.general;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * 行数有上限的网格：适配器的项按每行 fixedLineCount 个等宽排开（模式 1），
 * 或按自身宽度依次排开、放不下就换行（其他模式）；超过 maxRowCount 行的项不显示。
 */
public class LimitGridView extends ViewGroup {

    /**
     * Any other mode value selects wrapping by each item's own width.
     */
    public static final int MODE_FIXED_COLUMNS = 1;

    private BaseAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private int gridViewMode = MODE_FIXED_COLUMNS;
    /**
     * Setters clamp this and maxRowCount to at least 1, so onMeasure never divides by zero.
     */
    private int fixedLineCount = 4;
    private int maxRowCount = Integer.MAX_VALUE;
    /**
     * Spacing is added after every item, the last one in a row included.
     */
    private int minSpacingX;
    private int minSpacingY;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            bindItems();
        }
    };

    public LimitGridView(Context context) {
        super(context);
    }

    public LimitGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGridViewMode(int mode) {
        gridViewMode = mode;
        requestLayout();
    }

    public void setFixedLineCount(int count) {
        fixedLineCount = Math.max(1, count);
        requestLayout();
    }

    public void setMaxRowCount(int count) {
        maxRowCount = Math.max(1, count);
        requestLayout();
    }

    public void setMinSpacingX(int spacing) {
        minSpacingX = spacing;
        requestLayout();
    }

    public void setMinSpacingY(int spacing) {
        minSpacingY = spacing;
        requestLayout();
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        bindItems();
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    private void bindItems() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            // Views are never recycled; each rebuild asks the adapter for new ones.
            final View child = adapter.getView(i, null, this);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The AdapterView argument is null because this view is not an
                        // AdapterView.
                        itemClickListener.onItemClick(null, child, position, adapter.getItemId(position));
                    }
                }
            });
            addView(child);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        // Example: 340 px of content, 4 columns and 12 px spacing give (340 - 36) / 4 = 76 px per
        // column.
        int columnWidth = (contentWidth - (fixedLineCount - 1) * minSpacingX) / fixedLineCount;
        int x = 0;
        int row = 0;
        int rowHeight = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (gridViewMode == MODE_FIXED_COLUMNS) {
                child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            int childWidth = child.getMeasuredWidth();
            // A row wraps only when it already holds an item, so an item wider than the row still
            // gets a row of its own. Example: with 76 px columns and 12 px spacing, the fourth
            // item starts at 264 and ends at 340, so it fits; the fifth starts at 352 and wraps.
            if (x > 0 && x + childWidth > contentWidth) {
                row++;
                x = 0;
                height += rowHeight + minSpacingY;
                rowHeight = 0;
            }
            // Once row reaches the limit it can never drop back, so this child and every later one
            // is hidden and onLayout skips them.
            if (row >= maxRowCount) {
                child.setVisibility(GONE);
                continue;
            }
            child.setVisibility(VISIBLE);
            x += childWidth + minSpacingX;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The last row's height is added here because inside the loop a row's height is added only
        // when the next row begins.
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        // Width is used as given in the spec; height is the content height clamped by the parent's
        // spec.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int contentWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            // Same wrap test as onMeasure, so items land in the rows that were measured there.
            if (x > 0 && x + childWidth > contentWidth) {
                x = 0;
                y += rowHeight + minSpacingY;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x;
            child.layout(left, y, left + childWidth, y + child.getMeasuredHeight());
            x += childWidth + minSpacingX;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
