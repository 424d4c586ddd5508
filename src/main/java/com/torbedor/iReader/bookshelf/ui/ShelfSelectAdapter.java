package com.torbedor.iReader.bookshelf.ui;

import com.torbedor.iReader.bookshelf.item.BookHolder;

/**
 * A shelf adapter whose cells are books the user selects in edit mode. The selection itself is
 * kept in BookShelfSelection; each change is reported to the OnSelectedRefreshListener.
 */
public abstract class ShelfSelectAdapter extends ShelfBaseAdapter implements IndexSelectable {

    public interface OnSelectedRefreshListener {
        void onSelectedRefresh(int index, boolean selected);
    }

    private OnSelectedRefreshListener selectedRefreshListener;

    public void setISelectedRefresh(OnSelectedRefreshListener listener) {
        selectedRefreshListener = listener;
    }

    /** The book shown at the index, or null. */
    protected abstract BookHolder getHolder(int index);

    @Override
    public int getItemCount() {
        return getCount();
    }

    @Override
    public boolean isIndexSelectable(int index) {
        return getHolder(index) != null;
    }

    @Override
    public boolean isIndexSelected(int index) {
        BookHolder holder = getHolder(index);
        return holder != null && BookShelfSelection.getInstance().isContainItem(holder.mID);
    }

    @Override
    public void setSelected(int index, boolean selected) {
        BookHolder holder = getHolder(index);
        if (holder == null) {
            return;
        }
        boolean changed = selected ? BookShelfSelection.getInstance().addItem(holder)
                : BookShelfSelection.getInstance().removeItem(holder);
        if (changed) {
            notifyDataSetChanged();
            if (selectedRefreshListener != null) {
                selectedRefreshListener.onSelectedRefresh(index, selected);
            }
        }
    }

    /** True when the adapter has books and every one of them is selected. */
    public boolean isSelectedAll() {
        int count = getCount();
        if (count == 0) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            BookHolder holder = getHolder(i);
            if (holder != null && !BookShelfSelection.getInstance().isContainItem(holder.mID)) {
                return false;
            }
        }
        return true;
    }
}
