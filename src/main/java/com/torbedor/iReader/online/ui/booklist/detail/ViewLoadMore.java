/*
 * A list that loads its next page when scrolling stops at the bottom. A single TextView footer
 * shows the loading, no-more or no-network state, and is added at most once. Tapping the footer in
 * the no-network state retries. Once setHasAddBooksFootView(true) is called, the footer is no
 * longer added and automatic loading stops.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.CustomListView;

/**
 * 滚到底自动加载下一页的列表。底部一行显示加载状态：加载中、没有更多、无网络（点击重试）；
 * 列表底部放了补书部分（setHasAddBooksFootView(true)）后不再显示这一行。
 */
public class ViewLoadMore extends CustomListView {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnScrollIdleListener {
        void OnScrollIdle();
    }

    private static final int STATE_LOADING = 0;
    private static final int STATE_NO_MORE = 1;
    private static final int STATE_NO_NET = 2;

    private OnLoadMoreListener loadMoreListener;
    private OnScrollIdleListener scrollIdleListener;
    private TextView footerView;
    /**
     * This prevents addFooterView from being called twice for the same view.
     */
    private boolean footerAdded;
    private boolean hasAddBooksFootView;
    private int footerState = STATE_LOADING;

    public ViewLoadMore(Context context) {
        super(context);
        init(context);
    }

    public ViewLoadMore(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        int height = Util.dipToPixel(context, 48);
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing unless the last state was no-network.
                if (footerState == STATE_NO_NET) {
                    showFooter(STATE_LOADING);
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                }
            }
        });
        // Applied once at setup; later theme switches need another call to onNightChanged.
        onNightChanged();
    }

    public void setILoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setIOnScrollIdleListener(OnScrollIdleListener listener) {
        scrollIdleListener = listener;
    }

    public void setHasAddBooksFootView(boolean has) {
        hasAddBooksFootView = has;
    }

    public void setNoNet() {
        showFooter(STATE_NO_NET);
    }

    public void showNoMoreFooter() {
        showFooter(STATE_NO_MORE);
    }

    public void removeCurrentFooter() {
        if (footerAdded) {
            removeFooterView(footerView);
            footerAdded = false;
        }
    }

    /** 列表没有数据：不显示底部状态行 */
    public void onListEmpty() {
        removeCurrentFooter();
    }

    public void onNightChanged() {
        // Reads the night flag from ConfigMgr each time this runs.
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        footerView.setTextColor(night ? Color.GRAY : Color.DKGRAY);
    }

    private void showFooter(int state) {
        // The state and text are updated even when the footer is not shown.
        footerState = state;
        switch (state) {
            case STATE_NO_MORE:
                footerView.setText(R.string.list_footer_no_more);
                break;
            case STATE_NO_NET:
                footerView.setText(R.string.cloud_note_error);
                break;
            default:
                footerView.setText(R.string.list_footer_loading);
                break;
        }
        // Nothing is added while the add-books foot view is present.
        if (!footerAdded && !hasAddBooksFootView) {
            addFooterView(footerView);
            footerAdded = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        // Only a stop in scrolling is handled; flinging and touch scrolling are ignored.
        if (scrollState != SCROLL_STATE_IDLE) {
            return;
        }
        if (scrollIdleListener != null) {
            scrollIdleListener.OnScrollIdle();
        }
        // Loading starts when the last position that getCount reports is visible. A later stop at
        // the bottom while a page is still loading calls onLoadMore again; only the no-more state
        // or the add-books foot view stops it.
        if (loadMoreListener != null && footerState != STATE_NO_MORE && !hasAddBooksFootView
                && getLastVisiblePosition() >= getCount() - 1) {
            showFooter(STATE_LOADING);
            loadMoreListener.onLoadMore();
        }
    }
}
