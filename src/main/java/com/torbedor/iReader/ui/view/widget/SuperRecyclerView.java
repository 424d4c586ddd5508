/*
 * Wraps the adapter it is given in one that lists the header views, then the content rows, then
 * the footer views, and shifts the content adapter's change notices by the header count. A scroll
 * listener asks for more data once a downward scroll shows the last row, footer included. Each
 * request sets mLoadingMore, which must be cleared by notifyMoreFinish or setLoadingMore(false)
 * before another can fire. setIsNoMoreData(true) stops requests until it is set back.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView 加上列表头与列表尾（setAdapter 时包在内容外面），以及滑到底部时的加载更多：
 * 没有在加载、也还有数据时才回调 {@link LoadMoreListener#onLoadMore()}。
 */
public class SuperRecyclerView extends RecyclerView {

    public interface LoadMoreListener {
        void onLoadMore();
    }

    /**
     * Headers take view types counting up from the int minimum and footers counting up from half
     * of it, one type per view, so the content adapter's own view types must stay outside these
     * ranges.
     */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE / 2;

    private final List<View> mHeaders = new ArrayList<View>();
    private final List<View> mFooters = new ArrayList<View>();
    private LoadMoreListener mLoadMoreListener;
    private boolean mLoadingMore;
    private boolean mNoMoreData;

    public SuperRecyclerView(Context context) {
        this(context, null);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mLoadMoreListener == null || mLoadingMore || mNoMoreData || dy <= 0
                        || !(getLayoutManager() instanceof LinearLayoutManager)) {
                    return;
                }
                LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
                // With 2 headers, 10 rows and 1 footer the item count is 13, so the request fires
                // once position 12, the footer, comes into view.
                if (manager.findLastVisibleItemPosition() >= manager.getItemCount() - 1) {
                    // Set before the callback so the scroll events that follow do not ask again
                    // while the load runs.
                    mLoadingMore = true;
                    mLoadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void addHeaderView(View view) {
        mHeaders.add(view);
        // Adding a header moves every content position, so the whole list is refreshed.
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public void addFooterView(View view) {
        mFooters.add(view);
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // From here on getAdapter returns the wrapper, not the adapter passed in.
        super.setAdapter(adapter == null ? null : new WrapperAdapter(adapter));
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    public void setLoadingMore(boolean loadingMore) {
        mLoadingMore = loadingMore;
    }

    public void setIsNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
    }

    public boolean isNoMoreData() {
        return mNoMoreData;
    }

    /** A load-more has ended; with notify the list is redrawn to show what it added. */
    public void notifyMoreFinish(boolean notify) {
        mLoadingMore = false;
        if (notify && getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    private static class FixedViewHolder extends ViewHolder {
        FixedViewHolder(View view) {
            super(view);
        }
    }

    /** Headers, then the content adapter's rows, then footers. */
    private class WrapperAdapter extends Adapter<ViewHolder> {

        private final Adapter<ViewHolder> mInner;

        @SuppressWarnings("unchecked")
        WrapperAdapter(Adapter inner) {
            mInner = inner;
            mInner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                // Content positions become list positions by adding the header count: with 2
                // headers, a change at content position 0 is reported at position 2.
                @Override
                public void onItemRangeChanged(int start, int count) {
                    notifyItemRangeChanged(start + mHeaders.size(), count);
                }

                @Override
                public void onItemRangeInserted(int start, int count) {
                    notifyItemRangeInserted(start + mHeaders.size(), count);
                }

                @Override
                public void onItemRangeRemoved(int start, int count) {
                    notifyItemRangeRemoved(start + mHeaders.size(), count);
                }

                // Moves are not translated; the whole list refreshes instead.
                @Override
                public void onItemRangeMoved(int from, int to, int count) {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mHeaders.size() + mInner.getItemCount() + mFooters.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mHeaders.size()) {
                // One type per header means each header view gets its own holder.
                return TYPE_HEADER + position;
            }
            int inner = position - mHeaders.size();
            if (inner < mInner.getItemCount()) {
                return mInner.getItemViewType(inner);
            }
            // In the 13-item example, position 12 gives content index 10, which is 0 past the 10
            // rows, so it is footer 0 with type TYPE_FOOTER.
            return TYPE_FOOTER + inner - mInner.getItemCount();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType >= TYPE_HEADER && viewType < TYPE_HEADER + mHeaders.size()) {
                return new FixedViewHolder(detach(mHeaders.get(viewType - TYPE_HEADER)));
            }
            if (viewType >= TYPE_FOOTER && viewType < TYPE_FOOTER + mFooters.size()) {
                return new FixedViewHolder(detach(mFooters.get(viewType - TYPE_FOOTER)));
            }
            return mInner.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int inner = position - mHeaders.size();
            // Header and footer holders show fixed views and are never bound; content holders are
            // bound at the position minus the header count.
            if (!(holder instanceof FixedViewHolder) && inner >= 0 && inner < mInner.getItemCount()) {
                mInner.onBindViewHolder(holder, inner);
            }
        }

        private View detach(View view) {
            // A view can have only one parent, so it leaves any parent it still has before a
            // holder wraps it.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return view;
        }
    }
}
