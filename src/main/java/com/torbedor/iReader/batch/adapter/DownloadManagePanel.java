/*
 * Bundles the views of one download tab: a list, a manage bar sized to sit on top, a delete bar
 * anchored to the bottom, and an empty view. It also keeps paging flags that callers read and
 * write. The constructor stores the title before building the views, because the manage bar's type
 * is chosen from it: a panel titled TAB_DOWNLOADED gets the manage type. The panel adds none of
 * these views to a parent, and the manage bar listener installed here only logs each action.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.Adapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.batch.ui.view.DeleteView;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.ManageView;

public class DownloadManagePanel {
    public final static String TAG = DownloadManagePanel.class.getSimpleName();
    /**
     * Tab titles are matched with equals, so the title passed in must be exactly one of these
     * strings.
     */
    public final static String TAB_DOWNLOADING = "下载中";
    public final static String TAB_DOWNLOADED = "已下载";
    private Context context;
    private String title;
    private RecyclerView recyclerView;
    private ManageView manageView;
    private DeleteView deleteView;
    private EmptyView emptyView;

    private boolean firstLoadSuccess = false; //第一次加载是否成功
    private boolean canOverScroll = false; // 是否能滑动更新

    private boolean isOverScroll = false;

    /**
     * The page index starts at 0.
     */
    private int currentPage = 0; //从0开始

    private Adapter adapter;

    public DownloadManagePanel(Context context, String title, Adapter adapter) {
        // The title must be stored before initRecyclerView, because initManageAndDeleteViews reads
        // it.
        this.title = title;
        this.context = context;
        initRecyclerView(adapter);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * This changes only the list's adapter; getAdapter still returns the adapter given to the
     * constructor.
     */
    public void setRecyclerViewAdapter(Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    /**
     * Changing the title later does not change the manage bar's type, which is read only during
     * construction.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public EmptyView getEmptyView() {
        return emptyView;
    }

    public String getTitle() {
        return title;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public ManageView getManageView() {
        return manageView;
    }

    private void initRecyclerView(Adapter adapter) {
        this.adapter = adapter;
        recyclerView = new RecyclerView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The top margin equals the manage bar's height, so in a FrameLayout the list starts just
        // below that bar.
        params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height);
        recyclerView.setLayoutParams(params);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Overscroll effects are turned off, and the null item animator stops change animations
        // when rows re-bind after notifyDataSetChanged.
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setItemAnimator(null);

        initManageAndDeleteViews();
    }

    private void initManageAndDeleteViews() {
        manageView = new ManageView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height));
        manageView.setLayoutParams(params);

        // A null or empty title leaves the manage bar with its default type.
        if (!TextUtils.isEmpty(title)) {
            manageView.setIsManageType(title.equals(TAB_DOWNLOADED));
        }

        manageView.setActionListener(new ManageView.ActionListener() {
            @Override
            public void onManageClicked() {
                Log.d(TAG, "onManageClicked");
            }

            @Override
            public void onCancelClicked() {
                Log.d(TAG, "onCancelClicked");
            }

            @Override
            public void onSelectAllClicked(boolean isChecked) {
                Log.d(TAG, "onSelectAllClicked " + isChecked);
            }

            @Override
            public void onPauseAllClicked() {
                Log.d(TAG, "onPauseAllClicked");
            }

            @Override
            public void onStartAllClicked() {
                Log.d(TAG, "onStartAllClicked");
            }

            @Override
            public void onClearAllClicked() {
                Log.d(TAG, "onClearAllClicked");
            }
        });

        deleteView = new DeleteView(context);
        FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.download_delete_view_height));
        // The delete bar is anchored to the bottom of a FrameLayout parent and starts hidden.
        deleteParams.gravity = Gravity.BOTTOM;
        deleteView.setLayoutParams(deleteParams);
        deleteView.setVisibility(View.GONE);

        emptyView = new EmptyView(context);
        // The empty view is created hidden and gets no layout params here.
        emptyView.setVisibility(View.GONE);
    }

    public DeleteView getDeleteView() {
        return deleteView;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int mCurrentPage) {
        this.currentPage = mCurrentPage;
    }

    public boolean isFirstLoadSuccess() {
        return firstLoadSuccess;
    }

    public void setFirstLoadSuccess(boolean mFirstLoadSuccess) {
        this.firstLoadSuccess = mFirstLoadSuccess;
    }

    public boolean canOverScroll() {
        return canOverScroll;
    }

    public void setCanOverScroll(boolean mCanOverScroll) {
        this.canOverScroll = mCanOverScroll;
    }

    public boolean isOverScroll() {
        return isOverScroll;
    }

    public void setIsOverScroll(boolean mIsOverScroll) {
        this.isOverScroll = mIsOverScroll;
    }

}
