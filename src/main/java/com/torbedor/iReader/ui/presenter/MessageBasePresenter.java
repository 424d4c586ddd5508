/*
 * Presenter for a message list screen that runs in one of two modes, chosen by the view's
 * isGroupList(). At module level, a refresh fetches the groups, appends a "division" marker and
 * then immediately pages in the module's messages behind it. Inside a group, a refresh fetches
 * that group's first page and loadMore continues from the cursor in lastId. Every network callback
 * hops to the UI thread and drops its result if the view has detached. The shared list mData is
 * rebuilt on refresh, appended on load-more and edited for deletes and selection, and checkedCount
 * tracks how many of its items are selected.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.message.data.ActionCallback;
import com.torbedor.iReader.message.data.ActionFetcher;
import com.torbedor.iReader.message.data.DataCallback;
import com.torbedor.iReader.message.data.DataResult;
import com.torbedor.iReader.message.data.MsgBody;
import com.torbedor.iReader.message.data.MsgFetcher;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MessageBaseFragment;
import com.torbedor.iReader.ui.fragment.MessageListFragment;

import app.push.BreakPayDialog;
import app.push.ImageLoadHelper;
import app.push.MsgItemFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 消息列表的公用逻辑：消息可以是“分组”类型，也可以是单条消息类型。
 */
public class MessageBasePresenter extends FragmentPresenter<MessageBaseFragment> {
    public static final String TAG = "MessageBasePresenter";


    /**
     * 刷新类型
     */
    public static final String REFRESH_TYPE_BY_USER = "refresh_type_by_user";
    /**
     * Marks a refresh that follows a delete; if that refresh fails, the deleted ids are removed
     * from mData locally instead of showing the error.
     */
    public static final String REFRESH_TYPE_BY_DELETE = "refresh_type_by_delete";


    /**
     * Latest page returned by a refresh or load-more, or rebuilt by restoreData; getTotalCount
     * reads it, and it stays null until the first of these runs.
     */
    private DataResult<MsgBody> result;
    /**
     * moduleType, groupType and title come from the fragment arguments in onCreate; the same keys
     * are written when a group is opened in onListItemClick.
     */
    private String moduleType;
    private String groupType;
    /**
     * Kept in step by setIsChecked and setAllChecked and reset to 0 after a successful batch
     * delete; nothing here clamps it.
     */
    private int checkedCount;
    private String title;
    private int unreadMessage;
    /**
     * Paging cursor for loadMore: "" means the first page. A module-level refresh sets it to "" so
     * the message page after the groups starts from the beginning.
     */
    private String lastId;
    /**
     * Once true, autoRefresh only refetches while the unread count for the current message type is
     * non-zero.
     */
    private boolean initData;
    /**
     * Guards sendShowEvent so the show event is reported once until the view resets it through
     * setHasSendShowEvent.
     */
    private boolean hasSendShowEvent;

    /**
     * Items shown by the view, read by position. Clicks, long clicks and selection calls index
     * straight into this list, so it must stay in the same order as the adapter.
     */
    public List<MsgItemData> mData = new ArrayList<>();

    public static final String IS_SELECTED = "is_selected";
    /**
     * Passed to startFragmentForResult when a group row opens its own message list.
     */
    public static final int REQUEST_CODE_GROUP_LIST = 1000;//打开消息"分组"列表界面的请求码


    /**
     * 刷新消息的回调
     */
    private class RefreshCallback implements DataCallback<DataResult<MsgBody>> {
        String refreshType = REFRESH_TYPE_BY_USER;
        /**
         * Comma-separated ids deleted before a REFRESH_TYPE_BY_DELETE refresh; only read on
         * failure, by removeDeletedMsgs.
         */
        String refreshIds;

        public String getmType() {
            return refreshType;
        }

        public void setmType(String mType) {
            this.refreshType = mType;
        }

        public void setmIds(String mIds) {
            this.refreshIds = mIds;
        }

        @Override
        public void onComplete(final DataResult<MsgBody> result) {
            // Fetch results may come back on another thread, so all list and view work is posted
            // to the UI thread.
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    MessageBasePresenter.this.result = result;
                    // A successful refresh replaces the whole list, so items added earlier by
                    // loadMore are dropped here.
                    mData.clear();

                    List<MsgItemData> msgs = MessageBasePresenter.this.result.body.getMsgList();
                    if (msgs != null) {
                        MsgItemFormatter.initContentFormat(msgs);
                        mData.addAll(msgs);
                        // At module level a non-empty group list gets a "division" item as its
                        // last entry, so the messages appended by loadMore below come after it.
                        // For example, 2 groups give groups at 0 and 1, the division at 2 and the
                        // first message at 3.
                        if (!isInGroupList() && msgs.size() > 0) {
                            MsgItemData divisionItem = new MsgItemData();
                            divisionItem.setStyle("division");
                            mData.add(divisionItem);
                        }
                    }

                    if (isInGroupList()) {
                        // Inside a group the refresh response already carries the next cursor.
                        lastId = MessageBasePresenter.this.result.body.getLastId();
                        getView().onRefreshComplete(result, mData, refreshType, true);
                    } else {
                        // At module level the refresh fetched groups, not messages, so the message
                        // cursor starts over and loadMore is triggered at once to fill in the
                        // messages.
                        lastId = "";
                        getView().onRefreshComplete(result, mData, refreshType, false);
                        getView().loadMore();
                    }

                    // Reported after the list has been handed to the view; sendShowEvent itself
                    // ensures this happens only once.
                    sendShowEvent();
                    getView().hideLoadingView();
                }
            });
        }

        @Override
        public void onFail(final Exception ex) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!isViewAttached())
                        return;
                    // Any refresh type other than the two constants skips both branches and only
                    // hides the loading view.
                    if (REFRESH_TYPE_BY_USER.equals(refreshType)) {
                        getView().onRefreshFailed(ex);
                    } else if (REFRESH_TYPE_BY_DELETE.equals(refreshType)) {
                        // The server delete already went through, so those rows are removed
                        // locally to keep the list consistent even without fresh data.
                        removeDeletedMsgs(refreshIds);
                        getView().onRefreshFailedByDelete();
                    }
                    getView().hideLoadingView();
                }
            });
        }
    }

    public MessageBasePresenter(MessageBaseFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading arguments needs the attached view. If it is missing, title, moduleType and
        // groupType stay null.
        if (isViewAttached()) {
            Bundle bundle = getView().getArguments();
            if (bundle != null) {
                title = bundle.getString("title");
                moduleType = bundle.getString("moduleType");
                groupType = bundle.getString("groupType");
            }
        }
    }

    /**
     * 获取当前分组类型，仅限当前界面为分组消息列表界面使用
     */
    public String getGroupType() {
        return groupType;
    }

    private String getModuleType() {
        return moduleType;
    }


    /**
     * 是否需要弹出关闭提示，只弹一次
     */
    public boolean canShowCloseTipHint() {
        boolean canShow = false;
        if (isViewAttached()) {
            Bundle bundle = getView().getArguments();
            if (bundle != null && bundle.getBoolean("showCloseTipHint")) {
                boolean hasShow = SPHelper.getInstance().getBoolean("HasShowCloseTipHint", false);
                if (!hasShow) {
                    long lastTime = MsgCenterManager.getInstance().getLastMsgShowTipTime("community");
                    if (lastTime > 0) {
                        canShow = true;
                        SPHelper.getInstance().setBoolean("HasShowCloseTipHint", true);
                    }
                }
            }
        }
        return canShow;
    }

    /**
     * 获取消息类型，若在分组列表界面，返回分组类型，否则返回moduleType
     */
    public String getMsgType() {
        if (isInGroupList()) {
            return getGroupType();
        }
        return getModuleType();
    }

    /**
     * Calls getView() without an attachment check, so callers should check isViewAttached() first.
     */
    private boolean isInGroupList() {
        return getView().isGroupList();
    }

    private int getCurrentTabId() {
        return getView().getTabId();
    }


    /**
     * 自动刷新数据
     */
    public void autoRefresh() {
        if (!isViewAttached()) {
            return;
        }

        if (!initData || MsgCenterManager.getInstance().getMsgNum(getMsgType()) != 0) {
            getView().showLoadingView();
            refresh();
            initData = true;
        }
    }

    /**
     * 获取最新的消息列表
     */
    public void refresh() {
        refresh(REFRESH_TYPE_BY_USER, "");
    }

    /**
     * 获取最新的消息列表，包含已删除的消息列表id集合
     */
    public void refresh(String refreshType, String ids) {
        if (!isViewAttached()) {
            return;
        }
        // Clears the stored unread count for this type, because the user is now viewing fresh
        // data.
        resetMsgNum();
        // Screens whose title equals the reminder tab's string also notify ImageLoadHelper that
        // the message screen was entered.
        if (!TextUtils.isEmpty(getTitle())
                && getTitle().equals(APP.getString(R.string.tab_reminder))) {
            ImageLoadHelper.enterMessageFragment();
        }
        //下拉刷新时，上传数据以用于统计下拉刷新率
        ArrayMap<String, String> tempPar = new ArrayMap<String, String>();
        // The event records which tab was pulled, using the view's tab id.
        tempPar.put("type", "" + getCurrentTabId());
        BEvent.event("news_pulldown", tempPar);
        MsgFetcher f = new MsgFetcher();
        refreshCallback.setmType(refreshType);
        refreshCallback.setmIds(ids);
        // Module level fetches the group rows; a group list fetches the group's messages from the
        // start, using "" as the cursor.
        if (!isInGroupList()) {
            f.fetchGroups(getModuleType(), refreshCallback);
        } else {
            f.fetchMessage(getModuleType(), getGroupType(), "", refreshCallback);
        }
    }

    /**
     * 获取更多的消息
     */
    public void loadMore() {
        resetMsgNum();
        //上拉更多时，上传数据以用于统计刷新率
        HashMap<String, String> tempPar = new HashMap<String, String>();
        tempPar.put("type", "" + getCurrentTabId());
        BEvent.event("news_refresh", tempPar);
        MsgFetcher f = new MsgFetcher();
        f.fetchMessage(getModuleType(), getGroupType(), lastId, loadMoreCallback);
    }

    private RefreshCallback refreshCallback = new RefreshCallback();

    /**
     * Load-more callback: it appends to mData and does not clear it, then moves the cursor to the
     * new page's lastId.
     */
    private DataCallback<DataResult<MsgBody>> loadMoreCallback = new DataCallback<DataResult<MsgBody>>() {
        @Override
        public void onComplete(final DataResult<MsgBody> data) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached())
                        return;
                    // Loading a page counts as reading the type, so its stored unread count is set
                    // to 0.
                    MsgCenterManager.getInstance().saveMsgNum(0, getMsgType());
                    MessageBasePresenter.this.result = data;

                    List<MsgItemData> msgs = MessageBasePresenter.this.result.body.getMsgList();
                    lastId = MessageBasePresenter.this.result.body.getLastId();
                    if (msgs != null) {
                        MsgItemFormatter.initContentFormat(msgs);
                        mData.addAll(msgs);
                    }
                    // Only the latest page is passed on; the view reads the combined list through
                    // mData.
                    getView().onLoadMoreComplete(result);
                }

            });
        }

        @Override
        public void onFail(final Exception ex) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!isViewAttached())
                        return;
                    getView().onLoadMoreFailed(ex);

                }
            });
        }
    };

    /**
     * 消息列表单击事件
     */
    public void onListItemClick(View view, int position) {
        resetMsgNum();
        // Positions past the end of mData are ignored, so a click during a list rebuild does
        // nothing.
        if (position < mData.size()) {

            MsgItemData msg = mData.get(position);
            String msgId = msg.getId();
            int isRead = msg.getIsRead();
            String url = msg.getUrl();
            String newWorksType = msg.getType();
            // An item of type "off_more" also allows BreakPayDialog to show notifications before
            // the normal handling continues.
            if ("off_more".equals(newWorksType)) {
                BreakPayDialog.allowShowNotification();
            }
            //阅读消息时，上传数据以用于统计点击率
            reportClickEvent(msg);
            // 群消息，打开群新闻列表
            if ("msg_group".equals(msg.getStyle())) {
                if (!isViewAttached()) {
                    return;
                }
                // 更新此群组最新消息已读的时间
                try {
                    MsgCenterManager.getInstance().saveLastNewMsgTime(Long.parseLong(msg.getPublishTime()), msg.getType());
                } catch (Exception e) {

                }
                // These argument keys match what onCreate reads, so the new fragment's presenter
                // starts in group mode with this group's type and module.
                Bundle b = new Bundle();
                b.putString("title", msg.getTitle());
                b.putString("moduleType", getModuleType());
                b.putString("groupType", msg.getType());
                MessageListFragment fr = new MessageListFragment();
                fr.setArguments(b);
                getView().getCoverFragmentManager().startFragmentForResult(fr, REQUEST_CODE_GROUP_LIST);
                // State 1 is also used for read messages in markRead; the view is updated at once,
                // without a server call.
                getView().onMsgStateChanged(position, 1);
            } else {
                // Only unread items (isRead 0) trigger the server read call; the URL still opens
                // either way.
                if (isRead == 0) {
                    markRead(position, msgId, 1);
                }
                // 63 is the character code of '?'. If the URL already has a query string, the
                // tracking parameters are joined with '&'. For example, "x?id=1" on tab 2 becomes
                // "x?id=1&pk=client_news&tab=2", and "x" becomes "x?pk=client_news&tab=2".
                if (url.indexOf(63) >= 0) {
                    url = url + "&pk=client_news&tab=" + getCurrentTabId();
                } else {
                    url = url + "?pk=client_news&tab=" + getCurrentTabId();
                }
                // "&source=author_push" can be appended safely here because the line above always
                // leaves a query string in place.
                if ("subscribe".equals(msg.getStyleName())) {
                    //关注推送统计；
                    url = url + "&source=" + "author_push";
                }
                // The check ignores case, so "LAUNCH=OUTSIDE" also sends the URL to the external
                // browser and skips in-app routing.
                if (url.toLowerCase().contains("launch=outside")) {
                    // 此链接禁止站内打开
                    APP.openURLByBrowser(url);
                    return;
                }
                UrlRouter.startActivityOrFragment(getView().getActivity(), url, null);
            }
        }
    }

    /**
     * Builds the click event for analytics. At module level it reports the group type and title
     * for group rows, or the message id for other rows, plus the publish time ("" when empty).
     * Inside a group it reports the message id keyed by this screen's title and groupType.
     */
    private void reportClickEvent(MsgItemData msg) {
        if (msg == null) {
            return;
        }
        EventMapData eventMapData = new EventMapData();
        if (!isInGroupList()) {
            eventMapData.page_type = "message";
            eventMapData.page_name = "消息中心";

            eventMapData.cli_res_type = "news";
            if ("msg_group".equals(msg.getStyle())) {
                eventMapData.cli_res_id = msg.getType();
                eventMapData.cli_res_name = msg.getTitle();
            } else {
                eventMapData.cli_res_id = msg.getId();
                eventMapData.cli_res_name = "";
            }
            eventMapData.block_type = "tab";
            if (isViewAttached()) {
                eventMapData.block_name = getView().getPageTitle();
            } else {
                eventMapData.block_name = "";
            }
            ArrayMap<String, String> extMap = new ArrayMap<String, String>();
            if (!TextUtils.isEmpty(msg.getPublishTime())) {
                extMap.put("time", msg.getPublishTime());
            } else {
                extMap.put("time", "");
            }
            eventMapData.ext = extMap;
        } else {
            eventMapData.page_type = "news";
            eventMapData.page_name = title;
            eventMapData.page_key = groupType;
            eventMapData.cli_res_type = "news";
            eventMapData.cli_res_id = msg.getId();
            eventMapData.cli_res_name = "";
        }
        Util.clickEvent(eventMapData);
    }

    public void onListItemLongClick(View view, int position, int x, int y) {
        // Unlike the click handler, this also rejects negative positions and requires the view to
        // be attached before forwarding.
        if (position >= 0 && position < mData.size() && isViewAttached()) {
            getView().onListItemLongClick(view, position, x, y);
        }
    }


    /**
     * Sends the read call for one message and, only on success, tells the view to set the row at
     * position to state. A failure is ignored, so the row keeps its unread look.
     */
    private void markRead(final int position, String msgId, final int state) {
        ActionFetcher f = new ActionFetcher();
        Map<String, String> params = new HashMap<String, String>();
        params.put("moduleType", getModuleType());
        params.put("groupType", getGroupType());
        params.put("msgIds", msgId);
        f.fetch("/zybk/api/message/setRead", params, new ActionCallback<Object>() {
            @Override
            public void onActionSuccess(Object data) {
                if (isViewAttached()) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAttached())
                                return;
                            getView().onMsgStateChanged(position, state);
                        }
                    });
                }
            }

            @Override
            public void onActionFailed(Object data) {
            }
        });
    }

    /**
     * Shows a progress dialog and asks the server to delete one message. The view is told about
     * success or failure by position, and mData is not edited here.
     */
    public void deleteMsg(final int position, String msgId) {
        resetMsgNum();
        APP.showProgressDialog(APP.getString(R.string.message_delete_process));
        ActionFetcher f = new ActionFetcher();
        Map<String, String> params = new HashMap<String, String>();
        params.put("moduleType", getModuleType());
        params.put("groupType", getGroupType());
        params.put("msgIds", msgId);
        f.fetch("/zybk/api/message/delete", params, new ActionCallback<Object>() {
            @Override
            public void onActionSuccess(Object data) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached())
                            return;
                        getView().onMsgDeleteSuccess(position);
                    }
                });

            }

            @Override
            public void onActionFailed(Object data) {
                if (!isViewAttached()) {
                    return;
                }
                getView().onMsgDeleteFailed(position);
            }
        });
    }

    /**
     * Only runs when the fragment is nested in a parent fragment; standalone screens keep their
     * stored unread count.
     */
    private void resetMsgNum() {
        if (isViewAttached() && getView().getParentFragment() != null) {
            MsgCenterManager.getInstance().saveMsgNum(0, getMsgType());
        }
    }

    /**
     * 清空消息
     */
    public void clearMsg() {
        resetMsgNum();
        APP.showProgressDialog(APP.getString(R.string.message_clear_process));
        //清空消息时，上传数据以用于统计点击率
        HashMap<String, String> tempPar = new HashMap<String, String>();
        tempPar.put("type", "" + getCurrentTabId());
        BEvent.event("newsEmpty", tempPar);
        ActionFetcher f = new ActionFetcher();
        f.fetch("?ca=ClientApi_Message.DelAll", null, new ActionCallback<Object>() {
            @Override
            public void onActionSuccess(final Object data) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached())
                            return;
                        getView().onClearMsgSuccess(getMsgType(), data);
                    }
                });
            }

            @Override
            public void onActionFailed(Object data) {
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.message_clear_fail));
            }
        });

    }

    /**
     * 恢复数据，用本地数据重新展示当前界面
     */
    public void restoreData(MsgBody body) {
        result = new DataResult<MsgBody>();
        result.body = body;
        mData.clear();
        // Requires body and its message list to be non-null, because addAll is called on the list
        // directly.
        mData.addAll(result.body.getMsgList());
        lastId = body.getLastId();
        initData = true;
    }

    public void setIsInitData(boolean isInitData) {
        this.initData = isInitData;
    }

    public void setHasSendShowEvent(boolean hasSendShowGroupEvent) {
        this.hasSendShowEvent = hasSendShowGroupEvent;
    }

    public boolean getHasSendShowEvent() {
        return hasSendShowEvent;
    }

    public DataResult<MsgBody> getResult() {
        return result;
    }

    /**
     * 从已有的数据中移除已删除的消息
     */
    private void removeDeletedMsgs(String ids) {
        if (!TextUtils.isEmpty(ids)) {
            String[] split = ids.split(",");
            if (split.length >= 1) {
                for (String deletedId : split) {
                    for (int i = mData.size() - 1; i >= 0; i--) {
                        MsgItemData msg = mData.get(i);
                        String id = String.valueOf(msg.getId());
                        if (deletedId.equals(id)) {
                            mData.remove(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除已选中的消息
     */
    public void deleteCheckedMsg() {
        // Joins the ids of selected items with a trailing comma, then drops the last character.
        // For example, selected ids 5 and 9 give "5,9," and then "5,9". If nothing is selected,
        // the builder stays empty and no request is sent.
        StringBuilder sBuilder = new StringBuilder();
        for (int i = 0; i < mData.size(); i++) {
            MsgItemData msg = mData.get(i);
            if (msg.isSelected()) {
                sBuilder.append(msg.getId()).append(",");
            }
        }
        if (!TextUtils.isEmpty(sBuilder.toString())) {
            final String msgIds = sBuilder.substring(0, sBuilder.length() - 1);
            resetMsgNum();
            ActionFetcher f = new ActionFetcher();
            Map<String, String> params = new HashMap<String, String>();
            params.put("msgIds", msgIds);
            f.fetch("?ca=ClientApi_Message.DelBatch", params, new ActionCallback<Object>() {
                @Override
                public void onActionSuccess(final Object data) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAttached()) {
                                return;
                            }
                            DataResult<Object> result = (DataResult<Object>) data;
                            // A response code of 0 means success: the selection count is reset and
                            // the view receives the same id string that was sent.
                            if (result.code == 0) {
                                setCheckedCount(0);
                                getView().onDeleteCheckedMsgSuccess(msgIds);
                            } else {
                                getView().onDeleteCheckedMsgFailed();
                            }
                        }
                    });

                }

                @Override
                public void onActionFailed(Object data) {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().onDeleteCheckedMsgFailed();
                }
            });
        }
    }


    //=======================以下是分组未读的操作=================================

    /**
     * 把列表开头的消息分组都设为已读，并记录各分组最新一条消息的时间
     */

    public void readAllGroup() {
        if (mData != null && isViewAttached()) {
            for (int i = 0; i < mData.size(); i++) {
                MsgItemData msg = mData.get(i);
                if ("msg_group".equals(msg.getStyleName())) {
                    try {
                        MsgCenterManager.getInstance().saveLastNewMsgTime(Long.valueOf(msg.getPublishTime()), msg.getType());
                    } catch (Exception e) {
                        continue;
                    }
                } else {
                    break;
                }
            }
        }
    }

    //=======================以下是消息的已读操作=================================

    public void readAllMessage() {
        resetMsgNum();
        ActionFetcher f = new ActionFetcher();
        Map<String, String> params = new HashMap<String, String>();
        params.put("moduleType", getModuleType());
        params.put("groupType", getGroupType());
        f.fetch("/zybk/api/message/setReadAll", params, new ActionCallback<Object>() {
            @Override
            public void onActionSuccess(final Object data) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached())
                            return;
                        DataResult<Object> result = (DataResult<Object>) data;
                        if (result.code == 0) {
                            getView().onReadALlMessagesSuccess();
                        } else {
                            getView().onReadALlMessagesFailed();
                        }
                    }
                });
            }

            @Override
            public void onActionFailed(Object data) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached())
                            return;
                        getView().onReadALlMessagesFailed();
                    }
                });
            }
        });
    }

    //=================================================================

    public void requestUnreadMessage(final String type) {
        ActionFetcher f = new ActionFetcher();
        f.fetchByGet("/zybk/api/message/hasNew", new ActionCallback<String>() {
            @Override
            public void onActionSuccess(final String data) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // A missing code defaults to -1 and is treated as failure.
                            int code = jsonObject.optInt("code", -1);
                            if (code == 0) {
                                JSONObject body = jsonObject.optJSONObject("body");
                                // If body or the type entry is absent, the null dereference below
                                // is caught, and the count falls back to 0 with a failure
                                // callback.
                                JSONObject content = body.optJSONObject(type);
                                int num = content.optInt("num", 0);
                                setUnreadMessage(num);
                                getView().requestUnreadMessageSuccess();
                            } else {
                                setUnreadMessage(0);
                                getView().requestUnreadMessageFailed();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            setUnreadMessage(0);
                            getView().requestUnreadMessageFailed();
                        }
                    }
                });
            }

            @Override
            public void onActionFailed(final String data) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        setUnreadMessage(0);
                        getView().requestUnreadMessageFailed();
                    }
                });
            }
        });
    }

    public void setUnreadMessage(int unReadMessage) {
        // Negative counts are clamped to 0.
        this.unreadMessage = unReadMessage < 0 ? 0 : unReadMessage;
    }

    public int getUnreadMessage() {
        return unreadMessage;
    }

    public void checkedAll() {
        setAllChecked(true);
    }

    public void cancelCheckedAll() {
        setAllChecked(false);
    }

    public void setCheckedCount(int checkedCount) {
        this.checkedCount = checkedCount;
    }

    public int getCheckedCount() {
        return checkedCount;
    }

    public int getTotalCount() {
        // Returns 0 until a first result exists; after that it trusts the server's total rather
        // than mData's size.
        return result == null ? 0 : result.body.getTotalCount();
    }

    public int getLastItemPosition() {
        return isViewAttached() ? getView().getLastItemPosition() : 0;
    }

    /**
     * 获取最后一个群组消息的位置
     */
    public int getLastGroupItemPosition() {
        int position = 0;
        if (mData != null) {
            for (int i = 0; i < mData.size(); i++) {
                MsgItemData msg = mData.get(i);
                if ("msg_group".equals(msg.getStyleName())) {
                    position = i;
                } else {
                    break;
                }
            }
        }
        return position;
    }

    public String getTitle() {
        return title;
    }

    public int getLoadCount() {
        return mData.size();
    }

    /**
     * Sets every item's flag, the division item included, so checking all makes the count
     * mData.size().
     */
    private void setAllChecked(boolean isChecked) {
        for (int i = 0; i < mData.size(); i++) {
            MsgItemData msg = mData.get(i);
            msg.setSelected(isChecked);
        }
        if (isChecked) {
            setCheckedCount(mData.size());
        } else {
            setCheckedCount(0);
        }
    }

    /**
     * At module level the show event is tied to the message page and the view's tab title; inside
     * a group it is keyed by title and groupType. The flag is set after sending, so repeated
     * refreshes report nothing more.
     */
    private void sendShowEvent() {
        if (!hasSendShowEvent) {
            EventMapData eventMapData = new EventMapData();
            if (isInGroupList()) {
                eventMapData.page_type = "news";
                eventMapData.page_name = title;
                eventMapData.page_key = groupType;
                eventMapData.cli_res_type = "show";
            } else {
                eventMapData.page_type = "message";
                eventMapData.page_name = "消息中心";
                eventMapData.cli_res_type = "show";
                eventMapData.block_type = "tab";
                if (isViewAttached()) {
                    eventMapData.block_name = getView().getPageTitle();
                } else {
                    eventMapData.block_name = "";
                }
            }
            Util.showEvent(eventMapData);
            hasSendShowEvent = true;
        }
    }


    //按条目当前的选中状态更新选中数
    public void setIsChecked(int position) {
        if (mData != null && position < mData.size() && position >= 0) {
            MsgItemData itemData = mData.get(position);
            setIsChecked(position, itemData.isSelected());
        }
    }

    /**
     * Out-of-range positions are ignored. Selecting an already-selected item still adds 1, so the
     * count is only correct if each call changes the state.
     */
    public void setIsChecked(int position, boolean isSelected) {
        if (mData != null && position < mData.size() && position >= 0) {
            MsgItemData itemData = mData.get(position);
            itemData.setSelected(isSelected);
            if (isSelected) {
                setCheckedCount(getCheckedCount() + 1);
            } else {
                setCheckedCount(getCheckedCount() - 1);
            }
        }
    }
}
