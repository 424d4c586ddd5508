package com.torbedor.iReader.ui.view.themeDetail;

import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;

/**
 * Snaps the preview gallery one page at a time, starting at the page set before attaching.
 */
public class PreviewSnapHelper extends PagerSnapHelper {

    private int currentItemPos;

    public void setCurrentItemPos(int pos) {
        currentItemPos = pos;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        if (recyclerView != null) {
            recyclerView.scrollToPosition(currentItemPos);
        }
    }
}
