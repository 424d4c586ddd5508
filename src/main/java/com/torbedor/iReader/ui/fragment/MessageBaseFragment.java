package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.extend.swipeRefreshLayout.MultiSwipeRefreshLayout;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.AccountLoginHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.message.adapter.FooterWrapperAdapter;
import com.torbedor.iReader.message.adapter.MessageListAdapter;
import com.torbedor.iReader.message.data.DataResult;
import com.torbedor.iReader.message.data.MsgBody;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;
import com.torbedor.iReader.ui.view.message.FooterView;
import com.torbedor.iReader.ui.view.widget.base.ZYMenuPopWindow;

import app.push.ImageLoadHelper;
import app.push.LoadMoreScrollListener;

import java.util.List;

/**
 * 描述: 消息列表 fragment 基类
 */
public abstract class MessageBaseFragment extends BaseFragment<MessageBasePresenter> implements View.OnClickListener {

    public static final String MSG_TYPE_RECOMMEND = "recommend";

    public static final int RESULT_CODE_MSG_COUNT = 1000;

    private static final String KEY_DATA = "data";
    private static final String KEY_LAST_ITEM_POSITION = "LastItemPosition";
    private static final String KEY_LAST_ITEM_OFFSET = "LastItemOffset";
    private static final String KEY_HAS_SEND_SHOW_EVENT = "HasSendShowEvent";
    private static final String KEY_MSG_COUNT = "MsgCount";
    private static final String KEY_GROUP_TYPE = "GroupType";

    private static final String TAG = "MessageBaseFragment";

    private View rootView;
    protected RecyclerView recyclerView;
    private LinearLayout emptyView;
    private View closeTipView;
    private MultiSwipeRefreshLayout refreshLayout;
    private FooterView footerView;
    private BallProgressBar loadingView;
    private LoadMoreScrollListener loadMoreAdapter;
    public CheckCountListener mCheckListener;
    public ItemLongClickListener mOnLongClickListener;
    private boolean editing;
    private ZYMenuPopWindow menuPopWindow;
    private CountChangedCallback countChangedCallback;
    private Runnable pendingRunnable;

    public void setOnMsgCountChanged(CountChangedCallback callback) {
        countChangedCallback = callback;
    }

    public interface CheckCountListener {
        void onCheckCountChange(int alllCount, int loadCount, int checkCount);
    }

    public interface ItemLongClickListener {
        void onItemClick(int position);
    }

    public interface CountChangedCallback {
        /**
         * @param hasUnread true: 有未读消息
         */
        void changed(boolean hasUnread);
    }

    public MessageBaseFragment() {
        MessageBasePresenter presenter = new MessageBasePresenter(this);
        setPresenter(presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and cached in rootView, so a later onCreateView call returns the
        // same tree without inflating it again or re-registering listeners.
        if (rootView == null) {
            rootView = getRootView();
            View layout = inflater.inflate(R.layout.frag_msg_list_common, container, false);

            //配置主视图
            if (rootView == null) {
                // When the subclass supplies no root of its own, the shared list layout becomes
                // the whole fragment view.
                rootView = layout;
            } else if (rootView instanceof RelativeLayout) {
                // With a RelativeLayout root, the list sits below the toolbar, and a shadow strip
                // is added below the toolbar after the list so it is drawn on top of it.
                layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ((RelativeLayout.LayoutParams) layout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar_layout_id);
                ((ViewGroup) rootView).addView(layout);

                View rlTopBar = new View(getContext());
                rlTopBar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelSize(R.dimen.theme_shadow_up_height)));
                rlTopBar.setBackgroundResource(R.drawable.cloud_slid_bar_layer);
                ((RelativeLayout.LayoutParams) rlTopBar.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar_layout_id);
                ((ViewGroup) rootView).addView(rlTopBar);
            }
            recyclerView = (RecyclerView) rootView.findViewById(R.id.list_view);
            refreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.pull_to_refresh);
            refreshLayout.setColorSchemeResources(R.color.color_common_text_accent);
            emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);
            loadingView = (BallProgressBar) rootView.findViewById(R.id.loading_view);
            // The loading animation stays off until showLoadingView is called.
            loadingView.stopBallAnimation();

            // Both the list and the empty view are registered so that pull-to-refresh also works
            // while the empty view is showing.
            refreshLayout.setSwipeableChildren(recyclerView);
            refreshLayout.setSwipeableChildren(emptyView);

            //上拉加载footer view
            footerView = new FooterView(getActivity());
            // Footer states used in this class are 0 for more data available, 1 for loading, 2 for
            // no more data and 3 for a failed load that can be retried by tapping.
            footerView.setFooterState(0);
            footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            //重置刷新颜色
            refreshLayout.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));

            closeTipView = rootView.findViewById(R.id.ll_close_tip_hint);
            closeTipView.setOnClickListener(this);
            rootView.findViewById(R.id.close_hint).setOnClickListener(this);


            // Both views start hidden, because showLoadingView only shows the spinner while the
            // list and the empty view are both GONE.
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            FooterWrapperAdapter adapter = new FooterWrapperAdapter(getListAdapter());
            adapter.addFooterView(footerView);
            recyclerView.setAdapter(adapter);
            setupListeners();

            if (mPresenter.canShowCloseTipHint()) {
                closeTipView.setVisibility(View.VISIBLE);
            }

            // Marks the presenter as already initialised when a saved list exists; the list itself
            // is put back in onViewStateRestored.
            if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_DATA) != null) {
                mPresenter.setIsInitData(true);
                mPresenter.setHasSendShowEvent(savedInstanceState.getBoolean(KEY_HAS_SEND_SHOW_EVENT));
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs an autoRefresh that was requested before the view was attached. Only the last such
        // request is kept, and it runs once.
        if (pendingRunnable != null) {
            pendingRunnable.run();
            pendingRunnable = null;
        }
    }

    @Override
    public void onThemeChanged(boolean themeChanged) {
        super.onThemeChanged(themeChanged);
        refreshLayout.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // The request code and the result code must both be 1000. This is the result that
        // onMsgDeleteSuccess sends back.
        if (requestCode == RESULT_CODE_MSG_COUNT && resultCode == RESULT_CODE_MSG_COUNT) {
            if (data != null) {
                // The default of 1 means an intent without a count never removes a group.
                int msgCount = data.getIntExtra(KEY_MSG_COUNT, 1);
                if (msgCount <= 0) {
                    //删除之后消息个数全为0
                    String type = data.getStringExtra(KEY_GROUP_TYPE);
                    removeGroupMessages(type);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_hint) {
            closeTipView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only when the list has items, so a restore with no KEY_DATA entry leaves
        // the scroll position and the tip visibility untouched.
        if (mPresenter != null && mPresenter.mData != null && mPresenter.mData.size() > 0) {
            MsgBody msgSaveData = new MsgBody();
            msgSaveData.setMsgList(mPresenter.mData);
            if (mPresenter.mData.size() > 0) {
                msgSaveData.setLastId(mPresenter.mData.get(mPresenter.mData.size() - 1).getId());
                msgSaveData.setTotalCount(mPresenter.getTotalCount());
            }
            outState.putSerializable(KEY_DATA, msgSaveData);
            outState.putBoolean(KEY_HAS_SEND_SHOW_EVENT, mPresenter.getHasSendShowEvent());

            //保存滚动条位置
            int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            outState.putInt(KEY_LAST_ITEM_POSITION, position);

            //保存最后一条的偏移像素位置
            if (recyclerView.getChildCount() > 0) {
                // This is the gap between the list's bottom edge and the bottom of the last
                // visible child. For example, a list bottom of 1000 and a child bottom of 1040
                // gives -40. It stays unset when there are no children, and is then read back as
                // 0.
                int scrollY = recyclerView.getBottom() - recyclerView.getChildAt(recyclerView.getChildCount() - 1).getBottom();
                outState.putInt(KEY_LAST_ITEM_OFFSET, scrollY);
            }

            outState.putBoolean("CloseTipHintIsShow", closeTipView.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (mPresenter != null && savedInstanceState != null) {
            MsgBody msgSaveData = (MsgBody) savedInstanceState.getSerializable(KEY_DATA);
            if (msgSaveData != null) {
                mPresenter.restoreData(msgSaveData);
                mPresenter.setHasSendShowEvent(savedInstanceState.getBoolean(KEY_HAS_SEND_SHOW_EVENT));
                // Reuses the load-more completion path so the footer state, the has-no-more flag
                // and the empty view match the restored result.
                onLoadMoreComplete(mPresenter.getResult());

                //设置滚动条位置
                final int position = savedInstanceState.getInt(KEY_LAST_ITEM_POSITION);
                final int offset = savedInstanceState.getInt(KEY_LAST_ITEM_OFFSET);
                // The jump to the saved position runs at 100 ms, and the pixel correction runs
                // later at 200 ms. This gives the list time to lay out the restored rows before
                // each scroll.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (recyclerView != null) {
                            recyclerView.scrollToPosition(position);
                        }
                    }
                }, 100);
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (recyclerView != null) {
                            recyclerView.scrollBy(0, offset);
                        }
                    }
                }, 200);


                if (closeTipView != null) {
                    boolean showHint = savedInstanceState.getBoolean("CloseTipHintIsShow");
                    closeTipView.setVisibility(showHint ? View.VISIBLE : View.GONE);
                }
            }
        }
    }


    public void onListItemLongClick(View view, final int position, final int x, final int y) {
        // Only one menu is shown at a time. The window is created once and reused, but its item
        // listener is replaced on every long press so that it captures the current position.
        if (menuPopWindow == null || !menuPopWindow.isShowing()) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("type", "" + (getTabId()));
            BEvent.event("news_neDel", map);
            if (menuPopWindow == null) {
                menuPopWindow = new ZYMenuPopWindow(null, Util.dipToPixel2(getActivity(), 120), ViewGroup.LayoutParams.WRAP_CONTENT);
                menuPopWindow.setData(IMenu.initMessageMenu());
            }
            menuPopWindow.setOnItemClick(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                    // Menu id 3 is delete. The position was captured when the menu opened and is
                    // used as an index into mPresenter.mData.
                    if (id == 3) { //删除
                        MsgItemData msg = mPresenter.mData.get(position);
                        mPresenter.deleteMsg(position, msg.getId());
                    }
                }
            });
            menuPopWindow.show(view, Gravity.TOP | Gravity.LEFT, x, y);
        }
    }

    public void onAutoRefresh() {
        // Until the view is attached, the refresh is stored and then run from onViewCreated.
        if (mPresenter.isViewAttached()) {
            mPresenter.autoRefresh();
        } else {
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    mPresenter.autoRefresh();
                }
            };
        }
    }

    public void onClearClick() {
        mPresenter.clearMsg();
    }

    public void onClearMsgSuccess(String id, Object extra) {
        APP.hideProgressDialog();
        FooterWrapperAdapter adapter = (FooterWrapperAdapter) recyclerView.getAdapter();
        // The presenter list is cleared only when the adapter reports items. The unread count is
        // reset to 0 in either case.
        if (adapter.getInnerAdapter().getItemCount() > 0) {
            mPresenter.mData.clear();
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        mPresenter.setUnreadMessage(0);
        refreshEmptyState();
    }

    /**
     * 删除某一特定类型GroupList
     *
     * @param type
     */
    private void removeGroupMessages(String type) {
        if (TextUtils.isEmpty(type) || mPresenter == null || mPresenter.mData == null) {
            return;
        }
        // Group rows are expected at the head of mData with style "msg_group". The scan stops at
        // the first non-group row, and if several rows match the type, the last one wins.
        int groupPosition = -1;
        for (int i = 0; i < mPresenter.mData.size(); i++) {
            MsgItemData itemData = mPresenter.mData.get(i);

            //删除消息数据所在
            if (!"msg_group".equals(itemData.getStyle())) {
                //group个数已经遍历完
                break;
            }

            if (type.equals(itemData.getType())) {
                //需要删除的group类型
                groupPosition = i;
            }
        }
        if (groupPosition > -1) {
            onMsgDeleteSuccess(groupPosition);
        }
    }

    /**
     * The id parameter is a list index, not a message id. An empty list or an index past the end
     * is ignored.
     */
    public void onMsgDeleteSuccess(int id) {
        APP.hideProgressDialog();

        if (mPresenter.mData == null || mPresenter.mData.size() <= 0) {
            return;
        }

        if (id >= mPresenter.mData.size()) {
            return;
        }

        MsgItemData msg = mPresenter.mData.remove(id);
        // notifyItemRemoved animates the removal. The full refresh 800 ms later rebinds the
        // remaining rows after the animation.
        recyclerView.getAdapter().notifyItemRemoved(id);

        //刷新消息未读列表
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }, 800);


        //判断是否需要减未读消息数
        int isRead = msg.getIsRead();
        // The unread count only drops when the removed item was unread (isRead == 0).
        if (isRead == 0) {
            int num = mPresenter.getUnreadMessage() - 1;
            mPresenter.setUnreadMessage(num);
        }

        refreshEmptyState();

        // The remaining item count and this fragment's message type go back to the caller. There,
        // a count of 0 or less removes the matching group row.
        int msgCount = ((FooterWrapperAdapter) recyclerView.getAdapter()).getInnerAdapter().getItemCount();
        Intent intent = new Intent();
        intent.putExtra(KEY_MSG_COUNT, msgCount);
        intent.putExtra(KEY_GROUP_TYPE, mPresenter.getMsgType());
        setResult(RESULT_CODE_MSG_COUNT, intent);
    }

    public void onMsgStateChanged(int id, int state) {
        // An index outside the list, including a negative one, is ignored.
        if (mPresenter.mData == null || id >= mPresenter.mData.size() || id < 0) {
            return;
        }

        MsgItemData item = mPresenter.mData.get(id);
        // State 1 means read. The unread count drops only on a change from unread to read, so
        // marking an already-read item again does not count twice.
        if (item.getIsRead() == 0 && state == 1) {
            //减少未读消息数量
            int num = mPresenter.getUnreadMessage() - 1;
            mPresenter.setUnreadMessage(num);
            refreshReadAllMessageUI();
        }

        item.setIsRead(state);
        recyclerView.getAdapter().notifyItemChanged(id);
        MsgCenterManager.getInstance().saveMsgNum(0, mPresenter.getMsgType());
    }

    public void onMsgDeleteFailed(int id) {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_delete_fail));
        refreshEmptyState();
    }

    public void onRefreshComplete(DataResult<MsgBody> result, List<MsgItemData> datas, String type, boolean needRefreshMainView) {
        onRefreshComplete(result, datas, needRefreshMainView);
        // This type comes from onDeleteCheckedMsgSuccess. The deletion's progress dialog is closed
        // here, after the list has been reloaded.
        if ("refresh_type_by_delete".equals(type)) {
            // 删除后刷新，更新选中数量
            notifyCheckCountChanged();
            APP.hideProgressDialog();
            APP.showToast(APP.getString(R.string.message_checked_delete_success));
        }
    }

    /**
     * 刷新完成
     *
     * @param result
     */
    public void onRefreshComplete(DataResult<MsgBody> result, List<MsgItemData> datas, boolean needRefreshMainView) {
        // Only group lists update the footer from a refresh result. An empty or missing page sets
        // state 2.
        if (isGroupList()) {
            if ((result == null || result.body == null || result.body.getMsgList() == null
                    || result.body.getMsgList().size() == 0)) {
                footerView.setFooterState(2);
            } else {
                footerView.setFooterState(0);
            }
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
        if (needRefreshMainView) {
            refreshEmptyState();
        }
    }

    public void onRefreshFailed(Exception e) {
        LOG.D(TAG, getClass().getSimpleName() + "onRefreshFailed");
        refreshLayout.setRefreshing(false);
        refreshEmptyState();
        if (e instanceof JSONCodeException) {
            JSONCodeException jsonCodeException = (JSONCodeException) e;
            // Error code 50000 triggers login, followed by an automatic refresh, and skips the
            // failure toast.
            if (jsonCodeException.mCode == 50000) {
                AccountLoginHelper.login(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        mPresenter.autoRefresh();
                    }
                });
                return;
            }
        }
        APP.showToast(APP.getString(R.string.message_refresh_fail));
    }

    public void onRefreshFailedByDelete() {
        // 刷新数据失败处理
        recyclerView.getAdapter().notifyDataSetChanged();
        refreshEmptyState();
        notifyCheckCountChanged();
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_checked_delete_fail));
    }

    public void onLoadMoreComplete(DataResult<MsgBody> result) {
        refreshLayout.setRefreshing(false);
        loadMoreAdapter.setLoadingMore(false);
        // An empty or missing page stops scroll-triggered loading and shows the footer's no-more
        // state.
        if (result == null || result.body == null || result.body.getMsgList() == null || result.body.getMsgList().size() == 0) {
            loadMoreAdapter.setHasNoMore(true);
            footerView.setFooterState(2);
        } else {
            loadMoreAdapter.setHasNoMore(false);
            footerView.setFooterState(0);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        refreshEmptyState();
    }

    public void onLoadMoreFailed(Exception e) {
        refreshLayout.setRefreshing(false);
        LOG.D(TAG, getClass().getSimpleName() + "onLoadMoreFailed");
        APP.showToast(APP.getString(R.string.message_load_fail));
        Log.d(TAG, "加载失败");
        loadMoreAdapter.setLoadingMore(false);
        // After a failure the has-no-more flag is cleared so that loading can be retried by
        // scrolling, and state 3 lets a footer tap retry as well.
        loadMoreAdapter.setHasNoMore(false);
        footerView.setFooterState(3);
        refreshEmptyState();
    }

    public void onReadALlMessagesSuccess() {
        APP.hideProgressDialog();

        // Every loaded item is marked read locally before the group rows are updated and the
        // unread count is reset.
        for (int i = 0; i < mPresenter.mData.size(); i++) {
            mPresenter.mData.get(i).setIsRead(1);
        }

        mPresenter.readAllGroup();
        recyclerView.getAdapter().notifyDataSetChanged();
        mPresenter.setUnreadMessage(0);
        refreshReadAllMessageUI();
    }

    public void onReadALlMessagesFailed() {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_has_been_read_fail));
    }

    /**
     * 将全部消息标记为已读
     */
    public void readAllMessage() {
        APP.showProgressDialog(APP.getString(R.string.message_has_been_read_process));
        mPresenter.readAllMessage();
    }

    public void refreshReadAllMessageUI() {
        // The callback reports unread messages only when the unread count is above 0 and the list
        // actually has items.
        if (mPresenter.getUnreadMessage() > 0
                && ((FooterWrapperAdapter) recyclerView.getAdapter()).getInnerAdapter().getItemCount() > 0) {
            if (countChangedCallback != null) {
                countChangedCallback.changed(true);
            }
        } else {
            if (countChangedCallback != null) {
                countChangedCallback.changed(false);
            }
        }
    }

    public void requestUnreadMessageSuccess() {
        refreshReadAllMessageUI();
    }

    public void requestUnreadMessageFailed() {
        refreshReadAllMessageUI();
    }

    /**
     * 删除选中的消息
     */
    public void deleteCheckedMsg() {
        APP.showProgressDialog(APP.getString(R.string.message_delete_process));
        mPresenter.deleteCheckedMsg();
    }

    public void onDeleteCheckedMsgSuccess(String request) {
        mPresenter.refresh("refresh_type_by_delete", request);
    }

    public void onDeleteCheckedMsgFailed() {
        //删除失败不需要刷新列表，

        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_checked_delete_fail));
    }

    public int getLastItemPosition() {
        FooterWrapperAdapter adapter = (FooterWrapperAdapter) recyclerView.getAdapter();
        int lastPosition = 0;
        // The returned value excludes the footer row. For example, 10 items plus a footer gives 11
        // - 2 = 9. With no items and a footer, it returns -1.
        if (adapter.getFooter() == null) {// 没有footerView
            lastPosition = adapter.getItemCount() - 1;
        } else {
            lastPosition = adapter.getItemCount() - 2;
        }
        return lastPosition;
    }

    public void checkedByPosition(int position, boolean checked) {
        mPresenter.setIsChecked(position, checked);
        recyclerView.getAdapter().notifyDataSetChanged();
        notifyCheckCountChanged();
    }

    public void checkedAll() {
        mPresenter.checkedAll();
        recyclerView.getAdapter().notifyDataSetChanged();
        notifyCheckCountChanged();
    }

    public void cancelCheckedAll() {
        mPresenter.cancelCheckedAll();
        recyclerView.getAdapter().notifyDataSetChanged();
        notifyCheckCountChanged();
    }

    public void setEditStatus(boolean isEditing) {
    }

    public void showLoadingView() {
        // The spinner is only shown before the list or the empty view has been made visible.
        if (recyclerView.getVisibility() == View.GONE && emptyView.getVisibility() == View.GONE) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startBallAnimation();
        }
    }

    public void hideLoadingView() {
        if (loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
            loadingView.stopBallAnimation();
        }
    }

    protected void notifyCheckCountChanged() {
        if (mCheckListener != null) {
            mCheckListener.onCheckCountChange(mPresenter.getTotalCount(),
                    mPresenter.getLoadCount(),
                    mPresenter.getCheckedCount());
        }
    }

    public void setCheckListener(MessageBaseFragment.CheckCountListener checkListener) {
        mCheckListener = checkListener;
    }

    private void refreshEmptyState() {
        if (getView() != null) {
            // The work is posted so it runs after pending adapter changes. getView is checked
            // again inside because the view may be gone by the time it runs.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        FooterWrapperAdapter wrapperAdapter = ((FooterWrapperAdapter) recyclerView.getAdapter());
                        if (wrapperAdapter == null || wrapperAdapter.getInnerAdapter() == null || wrapperAdapter.getInnerAdapter().getItemCount() <= 0) {
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            // A list holding only one "division" row counts as empty.
                            if (mPresenter != null && mPresenter.mData != null && mPresenter.mData.size() == 1 && "division".equals(mPresenter.mData.get(0).getStyle())) {
                                recyclerView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            }
                        }

                        // The unread callback is refreshed after every empty-state change.
                        refreshReadAllMessageUI();
                    }
                }
            });
        }
    }

    /**
     * Returns false only when the refresh layout does not exist yet, meaning the view has not been
     * created.
     */
    public boolean setRefreshing(boolean needRefresh) {
        boolean result = false;
        if (refreshLayout != null) {
            if (needRefresh) {
                refreshLayout.setRefreshing(true);
            } else {
                refreshLayout.setRefreshing(false);
            }
            result = true;
        }
        return result;
    }

    protected abstract MessageListAdapter getListAdapter();

    public abstract ViewGroup getRootView();

    public abstract boolean isGroupList();

    public abstract int getTabId();

    public abstract String getPageTitle();

    public int getMessageTotalCount() {
        return mPresenter.mData == null ? 0 : mPresenter.mData.size();
    }

    public boolean isEdit() {
        return editing;
    }

    public void setOnLongClickListener(ItemLongClickListener onLongClickListener) {
        this.mOnLongClickListener = onLongClickListener;
    }

    public void loadMore() {
        if (loadMoreAdapter != null) {
            loadMoreAdapter.setLoadingMore(true);
        }
        footerView.setFooterState(1);
        mPresenter.loadMore();
    }

    private void setupListeners() {
        //上拉加载listener
        footerView.setOnFooterClickListener(new FooterView.OnFooterClickListener() {
            @Override
            public void onFooterViewClick(int footerState) {
                // Only the failed state (3) reacts to a tap on the footer.
                if (footerState == 3) { //重新加载
                    loadMore();
                }
            }
        });

        //检测还有加载更多，先show出来
        footerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (footerView.getFooterState() == 0) { //还有数据
                    loadMore();
                }
            }
        });

        loadMoreAdapter = new LoadMoreScrollListener(new LoadMoreScrollListener.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        });

        // The same listener both pauses image loading during scrolls and triggers load-more near
        // the end of the list.
        ImageLoadHelper.setPauseOnScrollListener(recyclerView, loadMoreAdapter);


        //刷新listener
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mPresenter.refresh();
            }
        });
    }

}
