/*
 * Rebuilds one child view per adapter item whenever the adapter is set or its data changes or is
 * invalidated. itemViewCount records how many leading children came from the adapter, so bindItems
 * removes only those and inserts the new ones from index 0 up. Any children added by other code
 * stay after them.
 */
package com.torbedor.iReader.ui.general;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * 不滚动的列表：把适配器的每一项竖排成子视图，放在另一个可滚动的列表里用。
 * 数据变化时重建这些子视图；此外另加的子视图（如底部的"加载更多"）留在它们后面。
 */
public class ListLayoutView extends LinearLayout {

    private BaseAdapter adapter;
    private int itemViewCount;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            bindItems();
        }

        @Override
        public void onInvalidated() {
            bindItems();
        }
    };

    public ListLayoutView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ListLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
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

    private void bindItems() {
        // Relies on the adapter's views being exactly the first itemViewCount children.
        removeViews(0, itemViewCount);
        itemViewCount = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < itemViewCount; i++) {
            // Inserting at index i keeps the item views ahead of any other children.
            addView(adapter.getView(i, null, this), i);
        }
    }
}
