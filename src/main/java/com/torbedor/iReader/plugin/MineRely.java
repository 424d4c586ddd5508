/*
 * Static entry points for the "mine" screen, grouped by the version each was added in. Most
 * methods forward directly to an app singleton or manager: the account, the message center, shared
 * preferences, the task, update and activity managers, the ad proxy and LocalBroadcastManager. The
 * class holds no state of its own. buildSignMap, getAvatarFrameUrl, startMyBookList and isFreeAD
 * add small steps of their own on top of what they call.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.guide.GuideStateHelper;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.uploadicon.AvatarData;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import mine.MineActManager;

import java.util.Map;

/**
 * <p> 我的界面需要依赖的内容写到这里</br>
 * 这里按照每个版本号分开
 */
public class MineRely {

    public MineRely() {
    }

    /**
     * 更新账户信息
     *
     * @param extInfo
     */
    @VersionCode(730)
    public static void updateAccountExtInfo(String extInfo) {
        Account.getInstance().updateAccountExtInfo(extInfo);
    }

    /**
     * 添加全局的账户变更监听
     *
     * @param globalListener
     */
    @VersionCode(730)
    public static void addGlobalAccountChangeCallback(IAccountChangeCallback globalListener) {
        Account.getInstance().addGlobalAccountChangeCallback(globalListener);
    }

    /**
     * 删除全局的账户变更监听
     *
     * @param globalListener
     */
    @VersionCode(730)
    public static void removeGlobalAccountChangeCallback(IAccountChangeCallback globalListener) {
        Account.getInstance().removeGlobalAccountChangeCallback(globalListener);
    }

    /**
     * 请求消息中心的消息数
     */
    @VersionCode(730)
    public static void requestNewMsgNum() {
        MsgCenterManager.getInstance().requestNewMsgNum();
    }

    /**
     * 我的界面——任务中心上传任务
     */
    @VersionCode(730)
    public static void uploadTasks() {
        TaskMgr.getInstance().uploadTasks();
    }


    /**
     * 是否需要显示消息红点
     */
    @VersionCode(730)
    public static boolean isShowMsgRedPoint() {
        return MsgCenterManager.getInstance().isShowMsgRedPoint();
    }

    /**
     * 社区消息
     */
    @VersionCode(7100000)
    public static int getCommunityNewMsgCount() {
        // "community" selects the community message count from the counts kept by
        // MsgCenterManager.
        return MsgCenterManager.getInstance().getMsgNum("community");
    }


    /**
     * 修改我的界面的红点状态
     *
     * @param lastUpdateTime 更新时间
     */
    @VersionCode(730)
    public static void setRedPointLastUpdateTime(String lastUpdateTime) {
        // The time string is stored as given under "me_red_point" and is not parsed here.
        SPHelper.getInstance().setString("me_red_point", lastUpdateTime);
    }

    /**
     * 我的界面——保存消息数到本地
     *
     * @param msgNum
     */
    @VersionCode(730)
    public static void saveMsgNum(int msgNum) {
        MsgCenterManager.getInstance().saveMsgNum(msgNum);
    }

    /**
     * 用户头像工具负责请求数据
     */
    @VersionCode(730)
    public static void setAvatarRequestListener(IRequestListener requestListener) {
        // Registers the listener with AvatarFrameManager, the same manager whose data
        // getAvatarFrameUrl reads.
        AvatarFrameManager.getInstance().setRequestListener(requestListener);
    }

    /**
     * 用户头像工具负责请求数据回调接口
     */
    @VersionCode(730)
    public interface IRequestListener {
        void onLoadComplete();
    }


    /**
     * Key names that buildSignMap puts into the request map before signing.
     */
    @VersionCode(730)
    public class RequestJson {
        public static final String USER_NAME = "user_name";
        public static final String USER_SSID = "session_id";
        public static final String TIMESTAMP = "timestamp";
        public static final String SIGN = "sign";

        public RequestJson() {
        }
    }

    /**
     * Key names for fields in the response JSON.
     */
    @VersionCode(730)
    public class ResponseJson {
        public static final String CODE = "code";
        public static final String MSG = "msg";
        public static final String BODY = "body";

        public static final String NICK = "nick";
        public static final String SEX = "SEX";
        public static final String AVATAR = "avatar";
        public static final String PHONE = "phone";

        public ResponseJson() {
        }
    }

    @VersionCode(730)
    public static void buildSignMap(Map infos) {
        // The caller's map is changed in place. The three identity fields are added first. The
        // signature is then computed over the sorted parameter string of every entry, including
        // the caller's own. The sign entry is added last, so it is not part of the signed string.
        // An existing "sign" entry would be included in that string and then overwritten.
        infos.put(RequestJson.USER_NAME, Account.getInstance().getUserName());
        infos.put(RequestJson.USER_SSID, Account.getInstance().getUserSSID());
        // The current time in milliseconds, written as a decimal string.
        infos.put(RequestJson.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        String str = Util.getSortedParamStr(infos);
        String value = Account.getInstance().sign(str);
        infos.put(RequestJson.SIGN, value);
    }

    /**
     * 我的界面活动数据
     */
    @VersionCode(730)
    public static Bundle getMineActivityData() {
        return MineActManager.getMineActBundle();
    }

    /**
     * 获取mine活动数据
     *
     * @param listener
     * @param args
     */
    @VersionCode(730)
    public static void fetchMineActivity(PluginRely.IPluginHttpListener listener,Object... args) {
        MineActManager.fetch(listener,args);
    }

    /**
     * 我的界面——清除Mine活动new状态
     */
    @VersionCode(730)
    public static void clearMineActNew() {
        MineActManager.clearMineActNew();
    }

    /**
     * 获取头像
     */
    @VersionCode(730)
    public static String getUserAvatar() {
        return Account.getInstance().getUserAvatar();
    }

    /**
     * 获取头像框
     */
    @VersionCode(730)
    public static String getAvatarFrameUrl() {
        // Returns null when the manager has no data or canUse() is false, so callers must handle a
        // null URL.
        String frameUrl = null;
        AvatarData avatarData = AvatarFrameManager.getInstance().getData();
        if (avatarData != null && avatarData.canUse()) {
            frameUrl = avatarData.mAvatarFramPicUrl;
        }
        return frameUrl;
    }

    /**
     * 退出登录
     */
    @VersionCode(730)
    public static void logout() {
        Account.getInstance().logout();
    }

    /**
     * 进入我的书单界面
     *
     * @param activity
     */
    @VersionCode(730)
    public static void startMyBookList(Activity activity) {
        Intent listIntent = new Intent(activity, ActivityMyBookList.class);
        activity.startActivity(listIntent);
        // The slide-left transition is applied to the activity that APP reports as current, not to
        // the activity passed in.
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 我的界面——老用户版本是否需要展示新手引导
     *
     * @param key
     */
    @VersionCode(730)
    public static boolean needShowGuideForOldUser(String key) {
        // Same check as needShowGuideForNewUser, except that 1002 is passed to GuideStateHelper
        // instead of 1001.
        return GuideStateHelper.needShowGuide(key, 1002);
    }

    /**
     * 我的界面——新用户版本是否需要展示新手引导
     *
     * @param key
     */
    @VersionCode(730)
    public static boolean needShowGuideForNewUser(String key) {
        return GuideStateHelper.needShowGuide(key, 1001);
    }

    /**
     * 我的界面——URL拼接
     */
    @VersionCode(730)
    public static String getConversionUrl(String key) {
        // The parameters are appended first and the conversion runs second, so the conversion sees
        // the URL with the parameters already added.
        key = URL.appendURLParamNoSign(key);
        key = URL.toConversion(key);
        return key;
    }

    /**
     * 检测更新
     */
    @VersionCode(7100000)
    public static void checkUpdate() {
        SoftUpdateManager.checkUpdate();
    }

    /**
     * 显示升级
     *
     * @param activity
     */
    @VersionCode(7100000)
    public static void showUpdate(Activity activity) {
        SoftUpdateManager.showUpdate(activity);
    }

    @VersionCode(7100000)
    public static void sendEmptyMessage(int event) {
        APP.sendEmptyMessage(event);
    }

    @VersionCode(7100000)
    public static void sendEmptyMessage(int event, long delay) {
        // Same as the one-argument overload, but APP is asked to deliver the event after the given
        // delay.
        APP.sendEmptyMessage(event, delay);
    }

    @VersionCode(7100000)
    public static String getFName() {
        return Account.getInstance().getFName();
    }

    /**
     * 获取昵称
     */
    @VersionCode(7100000)
    public static String getFNick() {
        return Account.getInstance().getFNick();
    }

    /**
     * 是否已启动过应用
     */
    @VersionCode(7100100)
    public static boolean appHasStarted() {
        // Defaults to false when the flag was never written, so a fresh install reads as not
        // started.
        return SPHelper.getInstance().getBoolean("HAS_STARTED_APP", false);
    }


    /**
     * 根据id判断是否有广告
     * @return true：免广；false 看广告
     */
    @VersionCode(7100200)
    public static boolean isFreeAD(String id, String from) {
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        Bundle data = new Bundle();
        // The position id and its origin are passed to the ad proxy under "position_id" and
        // "init".
        data.putString("position_id", id);
        data.putString("init", from);
        // The proxy's answer is inverted: true here means the proxy says not to show an ad.
        return !adProxy.isShowAd(data);
    }


    /**
     * 获取主tab当前选中的模块位置
     */
    @VersionCode(7100200)
    public static int getCurPositionInMainTab() {
        // Reads the static field directly, so the value is whatever MainTabConfig last stored.
        return MainTabConfig.sPosition;
    }

    /**
     * 启动插件列表
     * @param mActivity
     */
    @VersionCode(7100300)
    public static void startPluginList(Activity mActivity) {
        Plugin.startPlugin(mActivity, null);
    }


    /**
     * 注册本地广播
     * @param receiver
     * @param filter
     */
    @VersionCode(7100300)
    public static void registerReceiverLocalBroadCast(BroadcastReceiver receiver,
                                                      IntentFilter filter) {
        // All the local broadcast helpers use the application context, so they share one
        // LocalBroadcastManager and never hold on to an activity. A receiver registered here
        // should be removed with unregisterReceiverLocalBroadCast.
        LocalBroadcastManager.getInstance(APP.getAppContext()).registerReceiver(receiver, filter);
    }

    /**
     * 取消注册本地广播
     * @param receiver
     */
    @VersionCode(7100300)
    public static void unregisterReceiverLocalBroadCast(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).unregisterReceiver(receiver);
    }

    /**
     * 发送本地广播
     * @param intent
     */
    @VersionCode(7100300)
    public static boolean sendLocalBroadCast(Intent intent) {
        // Returns true if at least one registered receiver matched the intent. Delivery happens
        // later on the main thread.
        return LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
    }

    /**
     * 发送本地广播 同步
     * @param intent
     */
    @VersionCode(7100300)
    public static void sendLocalBroadCastSync(Intent intent) {
        // Unlike sendLocalBroadCast, this runs any matching receivers before it returns.
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcastSync(intent);
    }


    /**
     * 竖屏 true
     */
    @VersionCode(7100400)
    public static boolean isPortraitScreen(){
       // Only ORIENTATION_PORTRAIT counts, so landscape and undefined orientations both give
       // false.
       return Configuration.ORIENTATION_PORTRAIT == IreaderApplication.getInstance()
               .getResources().getConfiguration().orientation;
    }
}
