/*
 * Presenter for the "mine" fragment. It shows login state, profile and account data, the
 * unread-message red dot and the night-mode switch, and it routes taps to web pages, plugin pages
 * and settings. onCreate builds a MineDataFetcher and an AccountInfoRequest with their callbacks
 * and registers account-change and avatar-frame listeners, which onDestroy clears. bindMeData is
 * the central refresh, called from onViewCreated, onResume, the scroll-to-top message and account
 * changes. Its results return through callbacks that store the profile in userProfile and post
 * view updates to the UI thread. Actions that need an account go through runAfterLogin, which runs
 * them at once when a token exists or hands them to the login flow.
 */
package com.torbedor.iReader.ui.presenter;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginHelper;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.AccountQueryCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.SettingLauncher;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MineFragment;

import java.util.Map;

import mine.MineDataFetcher;
import mine.MineUrls;
import user.UserProfile;

public class MinePresenter extends FragmentPresenter<MineFragment> {

    private static final String TAG = "MinePresenter";
    private Activity activity;
    private ConfigChanger configChanger;
    /**
     * Name of the user at the last logged-in bind. bindMeData compares against it so the loading
     * view appears only when the user differs.
     */
    private String lastUserName = "";
    //保存个人信息
    private UserProfile userProfile = new UserProfile();
    /**
     * When non-empty at the moment the message center opens, it is saved under me_red_point and
     * then cleared, so it is stored only once.
     */
    private String pendingRedPoint;
    private MineDataFetcher mineDataFetcher;
    private com.torbedor.iReader.account.AccountInfoRequest accountInfoRequest;
    /**
     * Only a successful account-info query triggers a redraw. The rebind is posted to the UI
     * thread and skipped if the fragment has detached in the meantime.
     */
    private AccountQueryCallback accountQueryCallback = new AccountQueryCallback() {
        @Override
        public void onStart() {

        }

        @Override
        public void onComplete(boolean success, Bundle data) {
            if (success) {
                //更新一下ui
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            getView().bindLoginView();
                        }
                    }
                });
            }
        }
    };
    private MineDataFetcher.Callback mineDataCallback = new MineDataFetcher.Callback() {
        @Override
        public void onSuccess(UserProfile item) {
            // The profile is stored before the post, so the jump methods read the latest fetch
            // even when the view is no longer attached.
            userProfile = item;
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        getView().bindView(userProfile);
                    }
                }
            });
        }

        @Override
        public void onFail(Exception e) {
            // Errors are reported only while the view is attached. A JSONCodeException with code
            // 50000 logs the account out and shows a toast, other coded errors show their own
            // message, a NetworkErrorException shows a network toast, and any other exception is
            // ignored.
            if (isViewAttached()) {
                if (e instanceof JSONCodeException) {
                    JSONCodeException cE = (JSONCodeException) e;
                    if (cE.mCode == 50000) {
                        Account.getInstance().logout();
                        APP.showToast("账号已下线，请重新登录");
                    } else {
                        APP.showToast(e.getMessage());
                    }
                } else if (e instanceof NetworkErrorException) {
                    APP.showToast("您的网络状态不好");
                }
            }
        }

    };
    private IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldUserName, String newUserName) {
            // On an account switch the page is rebuilt through bindMeData, which shows the
            // logged-out view or refetches data for the new user.
            if (isViewAttached()) {
                bindMeData();
            }
            return false;
        }
    };

    public MinePresenter(MineFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The activity is captured once here and used later by the jump methods for intents and
        // transitions, so the view must already have its activity when onCreate runs.
        activity = getView().getActivity();
        mineDataFetcher = new MineDataFetcher(mineDataCallback);
        accountInfoRequest = new com.torbedor.iReader.account.AccountInfoRequest();
        accountInfoRequest.setAccountQueryCallback(accountQueryCallback);
        Account.getInstance().addGlobalAccountChangeCallback(accountChangeCallback);
        // Cleared again with null in onDestroy, which stops avatar-frame loads from refreshing
        // this view after destruction.
        com.torbedor.iReader.uploadicon.AvatarFrameManager.getInstance().setRequestListener(new MineRely.IRequestListener() {
            @Override
            public void onLoadComplete() {
                MinePresenter.this.mView.refreshAvatar();
            }
        });
    }

    @Override
    public void onDestroy() {
        com.torbedor.iReader.uploadicon.AvatarFrameManager.getInstance().setRequestListener(null);
        Account.getInstance().removeGlobalAccountChangeCallback(accountChangeCallback);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindMeData();
    }

    @Override
    public void onResume() {
        // Each resume refreshes the remote profile data, the night-mode switch and the red dot,
        // then asks the message center for a new unread count and uploads tasks.
        bindMeData();
        bindLocalData();
        bindMsgRedPoint();
        com.torbedor.iReader.thirdplatform.push.MsgCenterManager.getInstance().requestNewMsgNum();
        TaskMgr.getInstance().uploadTasks();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            //滚到顶部
            case 910030:
                // Returning true keeps this message from the base handler. The view scrolls up,
                // the data is refetched and a tab-bar click event is logged with the fixed fields
                // below.
                if (!isViewAttached()) {
                    return false;
                }
                getView().scrollToTop();
                bindMeData();

                Map<String, String> map = new ArrayMap<>();
                map.put("page_type", "tab_bar");
                map.put("cli_res_type", "fn_tab");
                map.put("cli_res_id", "3");
                map.put("act_type", "top");
                BEvent.clickEvent(map, true, null);

                return true;
            //刷新消息红点
            case 910031:
                // Unlike 910030, this case falls through to the base handler after the red dot is
                // refreshed.
                bindMsgRedPoint();
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    /**
     * 我的反馈帮助
     */
    public void jumpToHelp() {
        // Logs event mu0801, then opens the help page in ActivityWeb with the tracking parameters
        // appended and the right icon hidden.
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("set", "2");
        BEvent.event("mu0801", map);

        String url = URL.URL_HELPER_CENTER;
        url = Util.pinUrlParam(url, "pk=CLI_myFeedback&pca=mine");
        Intent intent = new Intent(activity, ActivityWeb.class);
        intent.putExtra("url", url);
        intent.putExtra("hideRightIcon", true);
        activity.startActivity(intent);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 进入个人中心
     */
    public void jumpToCenter() {
        runAfterLogin(new Runnable() {
            @Override
            public void run() {
                // userProfile is read when this runnable runs, which may be after a login, so the
                // times come from the latest completed fetch.
                BEvent.event("homepage");

                Bundle bundle = new Bundle();

                com.torbedor.iReader.uploadicon.AvatarData data = com.torbedor.iReader.uploadicon.AvatarFrameManager.getInstance().getData();
                bundle.putString("userName", Account.getInstance().getUserName());
                bundle.putString("userIcon", Account.getInstance().getUserAvatar());
                // An empty string is sent when no avatar frame data is loaded.
                bundle.putString("avatarFrame", data == null ? "" : data.mAvatarFramPicUrl);

                bundle.putLong("todayTime", userProfile.mUserInfo.mTimeTody);
                bundle.putLong("totalTime", userProfile.mUserInfo.mTimeTotal);
                com.torbedor.iReader.plugin.dync.UrlRouter.startActivityOrFragment(mView.getActivity(), "plugin://pluginwebdiff_bookdetail/PersonalFragment", bundle);
            }
        });
    }

    /**
     * 设置
     */
    public void jumpToSetting() {
        BEvent.event("mu05");
        SettingLauncher.startMySetting(activity);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 偏好设置
     */
    public void jumpToPrefer() {
        com.torbedor.iReader.plugin.dync.UrlRouter.startActivityOrFragment(activity, Util.pinUrlParam(MineUrls.URL_PREFER, "pk=CLI_prefer_set&pca=mine"), null);
    }

    /**
     * 消息中心
     */
    public void jumpToMessageCenter() {
        runAfterLogin(new Runnable() {
            @Override
            public void run() {
                if (isViewAttached()) {
                    // Sends 910031 so handleMessage redraws the red dot. The stored unread count
                    // is also reset to 0 here.
                    Message msg = getView().getHandler().obtainMessage();
                    msg.what = 910031;
                    getView().getHandler().sendMessage(msg);
                    MsgCenterManager.getInstance().saveMsgNum(0);
                    BEvent.event("msg_center");
                    com.torbedor.iReader.plugin.dync.UrlRouter.startActivityOrFragment(mView.getActivity(), com.torbedor.iReader.plugin.dync.UrlRouter.makePageUrl("MessageFragment"), null);
                    if (!TextUtils.isEmpty(pendingRedPoint)) {
                        SPHelper.getInstance().setString("me_red_point", pendingRedPoint);
                        pendingRedPoint = null;
                    }
                }
            }
        });
    }

    /**
     * 我的账户
     */
    public void jumpToAccount() {
        jumpToUrl(Util.pinUrlParam(MineUrls.URL_ACCOUNT, "pk=CLI_MyProperty&pca=mine"));
    }

    /**
     * 优惠券
     */
    public void jumpToVouchers() {
        // The voucher page URL comes from the last fetched profile rather than from a constant.
        jumpToUrl(Util.pinUrlParam(userProfile.mVoucher.getUrl(), "pk=CLI_my_gift&pca=mine"));
    }

    /**
     * 包月
     */
    public void jumpToVIP() {
        // Unlike jumpToUrl, this opens the page directly without the runAfterLogin check.
        com.torbedor.iReader.plugin.dync.UrlRouter.startActivityOrFragment(activity, Util.pinUrlParam(URL.appendURLParamNoSign(userProfile.mVIP.getUrl()), "pk=CLI_my_vip&pca=mine"), null);
    }

    /**
     * 充值
     */
    public void jumpToRecharge() {
        // Also opens without a login check, using the recharge URL from the fetched profile.
        com.torbedor.iReader.plugin.dync.UrlRouter.startActivityOrFragment(activity, Util.pinUrlParam(URL.appendURLParamNoSign(userProfile.mAccount.getRechargeUrl()), "pk=CLI_recharge&pca=mine"), null);
    }

    /**
     * 我的书籍
     */
    public void jumpToAllBooks() {
        runAfterLogin(new Runnable() {
            @Override
            public void run() {
                //云书架点击
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("pos", "1");
                BEvent.event("sd04", map);
                com.torbedor.iReader.plugin.dync.UrlRouter.startActivityOrFragment(activity, com.torbedor.iReader.plugin.dync.UrlRouter.makePageUrl("CloudFragment"), null);
            }
        });
    }

    /**
     * 开关夜间模式
     *
     * @param isNight
     */
    public void checkNightMode(boolean isNight) {
        // The ConfigChanger is created on first use and reused for later toggles.
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        configChanger.enableNightMode(isNight, false);

        //发消息换肤
        Message msg = getView().getHandler().obtainMessage();
        msg.what = 910029;
        msg.obj = isNight;
        getView().getHandler().sendMessage(msg);

        //统计
        ArrayMap<String, String> hashMap = new ArrayMap<>();
        // tg is "0" when switching to night mode and "1" when switching to day mode.
        hashMap.put("tg", isNight ? "0" : "1");
        BEvent.event("msg_night", hashMap);

        Map<String, String> map = new ArrayMap<>();
        map.put("bar", "my");
        map.put("page_type", "mine");
        map.put("cli_res_type", "switch_day_and_night");
        // The mode field is read back from ConfigMgr after the change instead of being taken from
        // isNight.
        map.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
        BEvent.clickEvent(map, true, null);
    }

    public void checkNightMode() {
        // Toggles the current flag, e.g. mEnableNight true gives isNight false. The view then gets
        // true as the second argument, where bindLocalData passes false.
        boolean isNight = !ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        checkNightMode(isNight);
        getView().bindNightMode(isNight, true);
        BEvent.event("msg_night");
    }

    public void login() {
        AccountLoginHelper.login(activity);
    }

    private void jumpToUrl(final String url) {
        runAfterLogin(new Runnable() {
            @Override
            public void run() {
                com.torbedor.iReader.plugin.dync.UrlRouter.startActivityOrFragment(activity, URL.appendURLParamNoSign(url), null);
            }
        });
    }

    /**
     * hasToken is the only login test used. Without a token, the runnable goes to
     * AccountLoginHelper.login together with the activity.
     */
    private void runAfterLogin(final Runnable r) {
        Account account = Account.getInstance();
        if (account.hasToken()) {
            r.run();
            return;
        }
        AccountLoginHelper.login(activity, r);
    }

    public void bindMeData() {
        // Posted to the UI thread so that callers such as account callbacks can call it from any
        // thread.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isViewAttached()) {
                    Account account = Account.getInstance();
                    if (!account.hasToken()) {
                        getView().bindUnLoginView();
                    } else {
                        // Example: when lastUserName is "u1" and the current user is "u2", the
                        // loading view is shown. A later resume with "u2" goes straight to the
                        // login view.
                        if (!lastUserName.equals(Account.getInstance().getUserName())) {
                            getView().bindLoadingView();
                        }
                        lastUserName = Account.getInstance().getUserName();
                        getView().bindLoginView();

                        //获取我的阅读时长
                        getView().bindTimeTody(Util.getTodayReadingTime() / 60);
                        // Both requests answer through accountQueryCallback and mineDataCallback
                        // above.
                        accountInfoRequest.getAccountInfo();
                        mineDataFetcher.fetch();
                    }
                }
            }
        });
    }

    public void bindLocalData() {
        if (isViewAttached()) {
            getView().bindNightMode(ConfigMgr.getInstance().getGeneralConfig().mEnableNight, false);
        }
    }

    public void bindMsgRedPoint() {
        if (!isViewAttached()) {
            return;
        }
        // Red dot visibility is taken from MsgCenterManager each time.
        getView().bindRedView(MsgCenterManager.getInstance().isShowMsgRedPoint());
    }

    /**
     * 等级
     */
    public void jumpToLv() {
        // The level page opens without a login check.
        com.torbedor.iReader.plugin.dync.UrlRouter.startActivityOrFragment(activity, MineUrls.URL_LV, null);
    }

    public void jumpToSatisfaction() {
        String url = URL.appendURLParamNoSign(URL.URL_SATISFATION);
        com.torbedor.iReader.plugin.dync.UrlRouter.startActivityOrFragment(activity, url, null);
    }

}
