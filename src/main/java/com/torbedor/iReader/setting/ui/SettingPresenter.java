/*
 * Handles actions from the settings fragment: each public method opens a screen, changes a setting
 * or starts a task, and most record a click event for the settings page with a tag and an optional
 * type. Cache clearing runs in a CacheCleaner whose completion message 900 is handled in
 * handleMessage, where the task reference is cleared so another clear can start. ConfigChanger and
 * SettingHelper are created lazily on first use. Messages other than 900 and 1111113 go to the
 * base presenter.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Intent;
import android.os.Message;
import android.support.v4.util.ArrayMap;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.torbedor.iReader.ui.activity.AppLockActivity;
import com.torbedor.iReader.ui.activity.AppLockSetPasswordActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

public class SettingPresenter extends FragmentPresenter<FragmentSetting> {

    private ConfigChanger configChanger;
    /**
     * Non-null while a clear is running; clearCache starts no other until message 900 sets it back
     * to null.
     */
    private CacheCleaner cacheTask;
    private SettingHelper settingHelper;

    public SettingPresenter(FragmentSetting view) {
        super(view);
        mView = view;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
            // 清除缓存完成
            case 900:
                cacheTask = null;
                APP.sendEmptyMessage(4);
                APP.showToast(APP.getResources().getString(R.string.clean_cache_succ));
                break;
            // 显示更新
            case 1111113:
                SoftUpdateManager.showUpdate(getView().getActivity());
                break;
            default:
                ret = false;
                break;
        }
        // Short-circuit: super.handleMessage runs only for unhandled codes, so 900 returns true
        // without reaching it.
        return ret || super.handleMessage(msg);
    }

    /**
     * 清除缓存
     */
    public void clearCache() {
        if (cacheTask == null) {
            // CacheCleaner sends its completion message 900 to the view's handler.
            cacheTask = new CacheCleaner(getView().getHandler(), PATH.getCacheDir());
            cacheTask.startRun();
        }
        // The click is recorded even when a clear is already running.
        recordClick("clear_cache");
    }

    public void logout() {
        BEvent.event("exit_login");
        ((ActivityBase) (getView().getActivity())).setDialogEventListener(new IDefaultFooterListener() {
            @Override
            public void onEvent(int Event, Object item) {
                boolean isUp = Event == 11 ? true : false;

                if (isUp) {
                    BatchDownloaderManager.instance().stopAllDownloads();
                    Account.getInstance().logout();
                    mView.onRefreshLogOut();
                    ShelfSyncManager.getInstance().onLoginOut();
                }

            }
        }, null);
        Message msg = new Message();
        String[] result = {APP.getString(R.string.logout_account), APP.getString(R.string.logout_account_tip)};
        msg.what = ActivityBase.MSG_SHOW_DIALOG_BUTTONS;
        // arg1 names the button labels array; obj carries the title and message strings.
        msg.arg1 = R.array.alert_btn_d;
        msg.arg2 = 0;
        msg.obj = result;
        APP.getCurrHandler().sendMessage(msg);
        recordClick("logoff");
    }

    public void onSettingAccountSafety() {
        Intent intent = new Intent(getView().getActivity(), ActivitySettingAccountSafety.class);
        APP.startActivity(intent);
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        recordClick("safety");
    }

    public void onSettingMessageNotification() {
        Intent intent = new Intent(getView().getActivity(), ActivityMessageNotification.class);
        APP.startActivity(intent);
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    public void onSettingReadSet() {
        SettingLauncher.startReaderSetting(getView().getActivity(), "default");
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        recordClick("read_set");
    }

    public void onSettingAbout() {
        Intent intent = new Intent(getView().getActivity(), ActivityAbout.class);
        APP.startActivity(intent);
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        recordClick("about");
    }

    public void checkNightMode(boolean check) {
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        // Once created, the same ConfigChanger is reused across calls.
        configChanger.enableNightMode(check, false);
        recordClickWithExt("night_mode", check ? "open" : "close");
    }

    public void onSettingProtectEyes() {
        startSetting(ActivitySettingProtectEyes.class);
        recordClick("eye_protect");
    }

    public void onSettingAutoBuy() {
        startSetting(ActivitySettingAutoBuy.class);
        recordClick("auto_buy");
    }

    /** Simplified or traditional characters in the reader. */
    public void checkLanguage(boolean traditional) {
        // Uses the helper's own configChanger, not this presenter's field.
        getSettingHelper().configChanger.changeLauguage(traditional);
        recordClickWithExt("language", traditional ? "open" : "close");
    }

    public void setRestMindTime(int minutes) {
        // For example, setRestMindTime(30) stores 30 through the helper and records type "30".
        getSettingHelper().setSleepValue(minutes);
        recordClickWithExt("rest_mind", String.valueOf(minutes));
    }

    public void setLightUpTime(int minutes) {
        getSettingHelper().setLightValue(minutes);
        recordClickWithExt("light_up", String.valueOf(minutes));
    }

    public void setProgressStyle(int style) {
        getSettingHelper().setProgressShowStyle(style);
        recordClickWithExt("progress_style", String.valueOf(style));
    }

    /**
     * Turning the app lock on sets its password first, and the set-password screen turns it on;
     * turning it off asks for the password, and the lock screen turns it off.
     */
    public void checkAppLock(boolean open) {
        Intent intent;
        if (open) {
            intent = new Intent(getView().getActivity(), AppLockSetPasswordActivity.class);
            intent.putExtra("open_app_lock", true);
        } else {
            intent = new Intent(getView().getActivity(), AppLockActivity.class);
            intent.putExtra("close_app_lock", true);
        }
        APP.startActivity(intent);
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        recordClickWithExt("app_lock", open ? "open" : "close");
    }

    private SettingHelper getSettingHelper() {
        if (settingHelper == null) {
            settingHelper = new SettingHelper();
        }
        return settingHelper;
    }

    private void startSetting(Class<?> screen) {
        APP.startActivity(new Intent(getView().getActivity(), screen));
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    public void jumpToPrefer() {
        // Returns before recording a click when the fragment has no activity.
        if (getView() == null || getView().getActivity() == null) {
            return;
        }
        BaseFragment choiceFragment = UrlRouter.getPluginFragment(UrlRouter.makePluginUrl("pluginwebdiff_freebookstore3") + "/ModifyReadPreferenceFragment", null);
        // A null fragment from the router means nothing opens, but the click is still recorded.
        if (choiceFragment != null) {
            ((ActivityBase) getView().getActivity()).getCoverFragmentManager().startFragment(choiceFragment);
        }
        recordClick("preference");
    }


    public void jumpToUserInfo() {

        // Checks the view again when run, because after a login it can run later, when the
        // fragment may be gone.
        Runnable doComPloan = new Runnable() {
            @Override
            public void run() {
                if (getView() == null || getView().getActivity() == null) {
                    return;
                }
                // The account's parameters tell the page whose it is, as on the app's other own pages.
                String url = URL.appendURLParam(URL.URL_USER_INFO);
                UrlRouter.startActivityOrFragment(getView().getActivity(), url, null);
            }
        };

        // Logged in: run at once; otherwise the runnable is handed to the login helper.
        if (PluginRely.isLoginSuccess()) {
            doComPloan.run();
        } else {
            AccountLoginHelper.login(getView().getActivity(), doComPloan, 0);
        }
        recordClick("data_edit");
    }

    public void jumpTobackUp() {
        Intent intent = new Intent(getView().getActivity(), ActivitySettingBackup.class);
        APP.startActivity(intent);
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        recordClick("backup");
    }

    public void startSkin() {
        Plugin.startSkin(getView().getActivity(), null, 2);
        recordClick("theme");
    }

    public void startFont() {
        Plugin.startFont(getView().getActivity(), null, 0);
        recordClick("font");
    }

    public void startPluginList() {
        Plugin.startPlugin(getView().getActivity(), null);
        recordClick("plug_in");
    }

    public void checkUpdate() {
        SoftUpdateManager.checkUpdate();
        recordClick("update");
    }

    /**
     * 设置 点击item 打点
     *
     * @param mTag 标签
     */
    private void recordClick(String mTag) {

        // The tag goes in cli_res_type; page_type is "setting" for every click from this page.
        EventMapData mapData = new EventMapData();
        mapData.page_type = "setting";
        mapData.cli_res_type = mTag;
        Util.clickEvent(mapData);
    }

    /**
     * 设置 点击item 打点
     *
     * @param mTag 标签
     */
    private void recordClickWithExt(String mTag, String clickType) {

        EventMapData mapData = new EventMapData();
        mapData.page_type = "setting";
        mapData.cli_res_type = mTag;
        // ext holds one entry, type, such as "open", "close" or a number as text.
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", clickType);
        mapData.ext = ext;
        Util.clickEvent(mapData);
    }
    /**
     * 使用协议
     */
    public void onClickUseAgreement(){
        // Opens the agreement page under the base URL; unlike most actions here, no click is
        // recorded.
        OnlineUrlLauncher.startURL(URL.URL_BASE_PHP + "/fe3/zybook/other/statement/agreement.html");
    }
    /**
     * 隐私政策
     */
    public void onClickPrivacyPolicy(){
        OnlineUrlLauncher.startURL(URL.URL_BASE_PHP + "/fe3/zybook/other/statement/privacyagreement.html");
    }
}
