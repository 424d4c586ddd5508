/*
 * Generic paged list built on the base detail page: requestDetail sends the current mPage through
 * requestPageData with one shared listener. That listener clears mIsLoading on the UI thread and
 * shows the no-network footer on errors. The subclass parses each finished page in
 * handleCommentResponse and reports back through appendData, updateLoadedCount or onEmptyPage.
 * hasMore is set by initData and cleared by the last two, and together with mIsLoading it gates
 * load-more.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.view.View;

import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.ArrayList;

import floatview.AudioPlayEntryUtils;

/**
 * 分页列表页（书单评论、评论详情）：从第 1 页起按页请求（requestPageData），
 * 返回的数据交给 handleCommentResponse 解析，解析出的一页用 appendData 放进列表，
 * 载入数达到 mTotalCount 或某页为空（onEmptyPage）后不再翻页。
 */
public abstract class AbsActivityDetailLoadMore extends AbsActivityDetail {

    protected BaseBookListAdapter mAdapter;
    /** 没有数据时显示的视图 */
    protected View mDefaultView;
    protected int mTotalCount;
    /** 标题栏上的播放动态图标，页面销毁时注销 */
    protected PlayTrendsView trendsView;
    /**
     * Once false, scrolling to the end sends no requests until initData runs again.
     */
    private boolean hasMore = true;

    private final HttpChannelListener pageListener = new HttpChannelListener() {
        @Override
        public void onHttpEvent(int event, Object data) {
            switch (event) {
                case HttpConstants.EVENT_ON_ERROR:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsLoading = false;
                            if (mListView != null) {
                                mListView.setNoNet();
                            }
                        }
                    });
                    break;
                case HttpConstants.EVENT_ON_FINISH_STRING:
                    // Parsing runs first on the request thread, and anything it posts to the UI
                    // thread, such as the page increment from updateLoadedCount, runs before
                    // mIsLoading is cleared. A scroll in between therefore cannot request the same
                    // page twice.
                    handleCommentResponse(data);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsLoading = false;
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /** 为列表建适配器 */
    protected abstract BaseBookListAdapter createAdapter();

    /** 请求第 page 页 */
    protected abstract void requestPageData(int page, HttpChannelListener listener);

    /** 解析一页的返回数据（在请求线程上调用） */
    protected abstract void handleCommentResponse(Object data);

    @Override
    protected void initView() {
        super.initView();
        mAdapter = createAdapter();
        if (mListView != null) {
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        bindListeners();
    }

    protected void bindListeners() {
        if (mListView == null) {
            return;
        }
        // Replaces any listener set earlier; it reuses requestDetail, which always asks for the
        // current mPage.
        mListView.setILoadMoreListener(new ViewLoadMore.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (hasMore && !mIsLoading) {
                    requestDetail();
                }
            }
        });
    }

    @Override
    protected void initData() {
        mPage = 1;
        mLoadedCount = 0;
        hasMore = true;
        super.initData();
    }

    @Override
    protected void requestDetail() {
        mIsLoading = true;
        requestPageData(mPage, pageListener);
    }

    @Override
    protected String getEditFlag() {
        return String.valueOf(false);
    }

    /** 把一页数据放进列表（可在任意线程调用） */
    protected void appendData(final ArrayList list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.addItems(list);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /** 又载入了 count 条：翻到下一页，总数够了就停止翻页 */
    protected void updateLoadedCount(final int count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: with mTotalCount 30 and pages of 10, the third call brings mLoadedCount
                // to 30, stops paging and shows the end footer. If mTotalCount is still 0, the
                // first call already stops paging.
                mPage++;
                mLoadedCount += count;
                if (mLoadedCount >= mTotalCount) {
                    hasMore = false;
                    if (mListView != null) {
                        mListView.showNoMoreFooter();
                    }
                }
            }
        });
    }

    /** 没有更多数据：停止翻页，去掉底部的加载提示 */
    protected void onEmptyPage() {
        // Unlike updateLoadedCount, this acts at once rather than through runOnUiThread, and it
        // does not advance mPage.
        hasMore = false;
        if (mListView != null) {
            mListView.onListEmpty();
        }
    }

    @Override
    protected void onDestroy() {
        if (trendsView != null) {
            AudioPlayEntryUtils.removeView(trendsView);
        }
        super.onDestroy();
    }
}
