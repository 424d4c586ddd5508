/*
 * Runs the app's launch splash screen: it shows an ad view, gets the network confirmation and the
 * necessary permissions, then starts initialization and opens the bookshelf. Progress is tracked
 * by two bitmasks, requiredFlags and completedFlags, and message 15 on mHandler is the gate. Every
 * step that finishes sets its bit and re-sends 15, and the launch happens once every required bit
 * is also completed and the activity is not stopped. Initialization runs on a background thread
 * that also builds the bookshelf intent. The activity also overrides resource, theme,
 * class-loader, inflater and service calls so they go through the application instance and the
 * service proxy.
 */
package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountBindCallback;
import com.torbedor.iReader.account.BindAccountTask;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.ad.AdScheduleConfig;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.HttpDns;
import com.torbedor.iReader.app.AppRunState;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cloud3.ui.CloudNewUserHelper;
import com.torbedor.iReader.service.SyncIntentService;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.apk.ApkDownloadScheduler;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AccountProxy;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginClassLoader;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginResources;
import com.torbedor.iReader.plugin.service.ServiceProxyUtil;
import com.torbedor.iReader.read.Font.FontParser;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.FolderNameDialogHelper;
import app.permission.PermissionUtils;
import app.color.NightModeHelper;
import statusbar.StatusBarHelper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Set;

/**
 * Registered as a night-mode observer in onCreate and unregistered in onDestroy, so the ad view
 * replays its night animation when the mode changes.
 */
public class WelcomeActivity extends Activity implements GlobalObserver.NightChangeObserver {

    public static final String IS_NEED_START_BOOKSHELF = "needStartBookShelf";

    //========flag开关,标记是否完成==================
    //账号登陆是否结束
    private static final int FLAG_LOGIN_DONE = 0x1;
    //启动页广告是否结束
    private static final int FLAG_AD_DONE = 0x2;
    //系统是否初始化完成
    private static final int FLAG_INIT_DONE = 0x4;
    //是否确认处于wifi环境下
    private static final int FLAG_NET_CONFIRMED = 0x8;
    //Activity在Pause之后置true
    public static boolean isPause = false;

    /**
     * Launch gate: it passes when (completedFlags & requiredFlags) == requiredFlags. For example,
     * required INIT|AD = 0x6 and completed INIT = 0x4 give 0x4 & 0x6 = 0x4, so the gate waits;
     * once AD is done, completed is 0x6 and the gate passes.
     */
    private int completedFlags = 0x0;
    private int requiredFlags = 0x0;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the activity, and handleWelcomeMessage runs there even when the background thread
     * sends to it.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleWelcomeMessage(msg);
        }
    };
    /**
     * Guards the gate so the launch happens at most once, even when message 15 arrives several
     * times.
     */
    private boolean launched;
    /**
     * Holds the incoming intent at first; the initialization thread replaces it with the bookshelf
     * intent.
     */
    private Intent launchIntent;
    private IAdView adView;
    /**
     * Set in onStop and cleared in onStart; while it is true the gate refuses to launch.
     */
    private boolean stopped;
    private AdProxy adProxy;
    private AlertDialogController netWarnDialog;

    /**
     * Completion and cancel both mark login as done and re-send the gate, so a failed or cancelled
     * bind still lets the launch go ahead; start only shows a toast.
     */
    private AccountBindCallback accountBindCallback = new AccountBindCallback() {
        @Override
        public void onBundStart() {
            String content = APP.getString(R.string.use_alipay);
            APP.showToast(content);
        }

        @Override
        public void onBundComplete(boolean isSuccess, int errType, String errMsg) {
            String content = isSuccess ? APP.getString(R.string.alipay_login_success) : APP.getString(R.string.alipay_login_failed);
            completedFlags |= FLAG_LOGIN_DONE;
            APP.showToast(content);
            mHandler.sendEmptyMessage(15);
        }

        @Override
        public void onBundCancel() {
            completedFlags |= FLAG_LOGIN_DONE;
            mHandler.sendEmptyMessage(15);
        }
    };
    private AccountProxy accountProxy;
    /**
     * On denial it re-applies the theme, re-binds this activity and alerts about the permissions
     * still missing; on grant it begins initialization.
     */
    private PermissionUtils.PermissionListener permissionListener = new PermissionUtils.PermissionListener() {
        @Override
        public void onRequested(boolean granted) {
            if (!granted) {
                APP.initTheme();
                bindCurrentActivity();
                String[] unGrantedPermissions = PermissionUtils.checkPermission(PermissionUtils.NECESSARY_PERMISSIONS);
                PermissionUtils.alertNecessaryPermisson(unGrantedPermissions);
            } else {
                startInitialization();
            }
        }
    };

    public WelcomeActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.time("welcome onCreate");
        setTheme(R.style.welcome_style_onCreate);
        super.onCreate(savedInstanceState);
        // A launcher intent that only brought the existing task to the front means the app is
        // already running, so this second splash finishes at once. The early return leaves adView
        // unset.
        if (getIntent() != null
                && (getIntent().getFlags() & 0x00400000/*Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT*/) != 0
                && isLauncherIntent(getIntent())) {//判断是否是点击启动图标第二次启动应用
            finish();
            return;
        }
        bindCurrentActivity();
        // The account is loaded through the proxy before the ad view is built.
        accountProxy = ProxyFactory.createProxy(AccountProxy.class);
        accountProxy.loadAccount();

        // The ad plugin is installed before its proxy is created; the proxy can still be null.
        PluginManager.installAdPlugin();
        adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (null != adProxy) {
            adView = adProxy.getAdView(this, mHandler, "SCREEN");
            Bundle extras = new Bundle();
            extras.putString("screen_type", "SCREEN_TYPE_COLD");
            adView.setExtras(extras);
        }
        // Also covers a null proxy, since instanceof is false for null, so adView always ends up
        // as a View-backed WelcomeAdView fallback or the plugin's view.
        if (!(adView instanceof View)) {
            adView = new WelcomeAdView(this, mHandler);
        }
        LOG.d("ad2 welcome oncreate mWelcomeAdView: " + adView);
        adView.startNightAnim();
        // The cast holds because of the instanceof check above.
        setContentView((View) adView);

        // A transparent window and decor background let the ad view paint the whole screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getDecorView().setBackgroundDrawable(null);
        stopped = false;
        // Kept for isLauncherIntent and for the data and extras copied into the bookshelf intent.
        launchIntent = getIntent();
        StatusBarHelper.setStatusBarMode(this, true);

        GlobalObserver.getInstance().registerNightChangeObserver(this);

        //标记初始化完成
        requiredFlags |= FLAG_INIT_DONE;
    }

    /**
     * Starting the network and permission flow here means it begins only after the activity's view
     * is attached to its window.
     */
    @Override
    public void onAttachedToWindow() {//在Activity 创建玩并且attach到window后调用
        super.onAttachedToWindow();
        checkNetAndPermissions();
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindCurrentActivity();

        // Runs only when returning from onStop. If permissions are still missing it alerts again;
        // otherwise it either re-posts the gate or repeats the network and permission check, which
        // calls startInitialization again once everything is granted.
        if (stopped == true) {//重新被创建到栈顶的时候执行
            stopped = false;
            String[] unGrantedPermissions = PermissionUtils.checkPermission(PermissionUtils.NECESSARY_PERMISSIONS);
            if (unGrantedPermissions != null && unGrantedPermissions.length != 0) {
                // The alert is shown only when network confirmation is not pending, that is, when
                // it is not required or is already completed.
                if (unGrantedPermissions.length > 0 && ((requiredFlags & FLAG_NET_CONFIRMED) != FLAG_NET_CONFIRMED || (completedFlags & FLAG_NET_CONFIRMED) == FLAG_NET_CONFIRMED))
                    PermissionUtils.alertNecessaryPermisson(unGrantedPermissions, null);
            } else {
                if (requiredFlags == 0) {
                    mHandler.sendEmptyMessage(15);
                } else {
                    checkNetAndPermissions();
                }
            }
        }
    }

    public boolean isStoped() {
        return stopped;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        bindCurrentActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
        bindCurrentActivity();
        LOG.E("splash", "welcome onResume");
        // If the user entered the ad and the bookshelf was never created, returning here opens the
        // bookshelf directly with a slide transition.
        if (adView.isEnterAd() && !ActivityBookShelf.sIsCreated) {
            Intent intent = new Intent(this, ActivityBookShelf.class);
            intent.putExtra("fromActivityWeb", true);
            startActivity(intent);
            Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        NightModeHelper.refreshActivityNight();
    }

    @Override
    protected void onPause() {
        LOG.E("splash", "welcome onPause");
        isPause = true;
        // Status bar metrics are captured while the window is still laid out; the values are
        // cached globally for the menus.
        initStatusBarMetrics();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        // Pending gate messages are dropped; onStart re-posts the gate or re-runs the check.
        mHandler.removeMessages(15);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adView is null when onCreate finished early, before the ad view was assigned.
        if (null != adView) {
            adView.onDestroy();
        }
        // Only clears the current activity if it is still this one.
        unbindCurrentActivity();
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {//当前Activity的窗体获得焦点和失去焦点时被调用
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // getNavigationBarColor needs API 21, so older devices keep the default recorded
            // elsewhere.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SystemBarUtil.setDefaultNavigationBarColor(getWindow().getNavigationBarColor());
            }
        }
    }

    /**
     * Message 15 is the launch gate; 22 marks the ad done; 2 shows msg.obj as a toast string; 24
     * loads the ad and marks the ad done at once if loading fails.
     */
    protected void handleWelcomeMessage(Message msg) {
        switch (msg.what) {
            case 15:
                // While the ad is clickable the gate is held back and pending checks are removed;
                // the next message 15 sent after that re-evaluates it.
                if (adView.isClickableAd()) {
                    mHandler.removeMessages(15);
                    return;
                }
                if ((completedFlags & requiredFlags) == requiredFlags && !stopped) {
                    adView.cancelAdListener();
                    if (!launched) {
                        launched = true;
                        // An intent from the ad view takes priority. Without one the saved
                        // launchIntent, by then the bookshelf intent, is used with no transition
                        // animation.
                        Intent launchIntent = adView.getIntent();
                        AppRunState.recoverState(this, launchIntent == null ? this.launchIntent : launchIntent);
                        if (launchIntent == null) {
                            overridePendingTransition(0, 0);
                        }

                        // Finishing is delayed by one second on the application handler. It only
                        // happens if APP.welcomeActivity still points somewhere, and that
                        // reference is cleared afterwards.
                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (APP.welcomeActivity != null) {
                                    finish();
                                    APP.welcomeActivity = null;
                                }
                            }
                        }, 1000);
                    }
                }
                break;
            case 22://广告初始化完成
                completedFlags |= FLAG_AD_DONE;
                mHandler.sendEmptyMessage(15);
                break;
            case 2:
                FolderNameDialogHelper.Toast((String) msg.obj);
                break;
            case 24:
                if (!adView.loadAd()) {
                    completedFlags |= FLAG_AD_DONE;
                    mHandler.sendEmptyMessage(15);
                }
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed so the splash cannot be dismissed in the middle of the launch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {//监听返回键
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Called from onCreate, onStart, onRestart, onResume and the permission listener, so APP's
     * current activity points here whenever this screen is in front.
     */
    private void bindCurrentActivity() {
        APP.setCurrActivity(this);
        APP.welcomeActivity = this;
    }

    /**
     * True only for ACTION_MAIN with the LAUNCHER category; a null intent gives an empty action
     * and therefore false.
     */
    private boolean isLauncherIntent(Intent intent) {
        String action = (intent == null) ? "" : intent.getAction();
        Set<String> intentList = (intent == null) ? null : intent.getCategories();
        return (!StringUtil.isEmptyNull(action)
                && action.equals(Intent.ACTION_MAIN) && intentList != null && intentList.contains(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * The check keeps this activity from wiping out another activity that has since become
     * current.
     */
    private void unbindCurrentActivity() {
        if (APP.getCurrActivity() == this) {
            APP.setCurrActivity(null);
        }
    }

    /**
     * A stored height of 0 means the heights are not yet measured, so they are computed once. A
     * failure is printed and leaves 0, so the next pause tries again.
     */
    private void initStatusBarMetrics() {
        try {
            if (IMenu.MENU_HEAD_HEI == 0) {
                IMenu.MENU_HEAD_HEI = Util.getStatusBarHeight();
                IMenu.MENU_FOOT_HEI = Util.getBottomStatusHeight(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * There are two phases. If network confirmation is required and not yet completed, the warning
     * dialog is shown, but not a second time while one is showing. Otherwise the necessary
     * permissions are checked.
     */
    private void checkNetAndPermissions() {
        if ((requiredFlags & FLAG_NET_CONFIRMED) == FLAG_NET_CONFIRMED && (completedFlags & FLAG_NET_CONFIRMED) != FLAG_NET_CONFIRMED) {
            if (netWarnDialog == null || !netWarnDialog.isShowing()) {
                netWarnDialog = NetWarnHelper.showNetWarnDialog(this, APP.getString(R.string.tanks_tip),
                        APP.getString(R.string.do_not_prompt), APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok),
                        new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int type, Object object) {
                                // A null object counts as "do not prompt" being unchecked.
                                boolean isNoPrompt = object == null ? false : (boolean) object;
                                // Type 11 records the confirmation, and "do not prompt" makes it
                                // persistent. It then marks the bit completed and re-enters, which
                                // now falls through to the permission phase; any other type
                                // finishes the activity.
                                if (type == 11) {
                                    if (isNoPrompt) {
                                        NetWarnHelper.confirmNetConnect();
                                    }
                                    NetWarnHelper.isNetWarnConfirm = true;
                                    completedFlags |= FLAG_NET_CONFIRMED;
                                    checkNetAndPermissions();
                                } else {
                                    finish();
                                }
                            }
                        });
            }
        } else {
            final String[] lostPermission = PermissionUtils.checkPermission(PermissionUtils.NECESSARY_PERMISSIONS);
            // With nothing missing, initialization starts immediately.
            if (lostPermission == null || lostPermission.length <= 0) {
                startInitialization();
            } else {
                // After 100 ms it requests directly when a rationale applies; otherwise it shows
                // the necessary-permission alert first and requests from that alert's callback.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PermissionUtils.shouldShowRequestPermissionRationale(WelcomeActivity.this, PermissionUtils.NECESSARY_PERMISSIONS)) {
                            PermissionUtils.requestPermissionAsync(lostPermission, 0, permissionListener);
                        } else {
                            PermissionUtils.alertNecessaryPermisson(lostPermission, new Runnable() {
                                @Override
                                public void run() {
                                    PermissionUtils.requestPermissionAsync(lostPermission, 0, permissionListener);
                                }
                            });
                        }
                    }
                }, 100);
            }
        }
    }

    /**
     * Runs on the main thread up to the splash decision, then hands the rest to a background
     * thread.
     */
    private void startInitialization() {//开始正式的初始化
        Device.init();

        Account.getInstance().loadAccount(APP.getAppContext(), null);
        APP.initAdManager();
        if (null != adProxy) {
            AdUtil.initAdStrategy(adProxy, accountProxy.getUserName());
        }

        SPHelper sp = SPHelper.getInstance();
        // HAS_STARTED_APP is true when a version string was stored by an earlier run.
        sp.setBoolean("HAS_STARTED_APP", !TextUtils.isEmpty(sp.getString("iReader_version", "")));

        // The splash needs a launcher intent and a stored version equal to the current update
        // version, so the first start after an update skips it. The ad proxy (skipped when absent)
        // and the cold-launch schedule can then turn it off.
        boolean enableSplash = isLauncherIntent(launchIntent) && sp.getString("iReader_version", "").equals(Device.APP_UPDATE_VERSION);//版本升级则不加载启动页

        LOG.I("LOG", "enableSplash:" + enableSplash);

        Bundle extras = new Bundle();
        extras.putString("position_id", "SCREEN");
        extras.putString("screen_type", "SCREEN_TYPE_COLD");
        enableSplash = enableSplash && (null == adProxy ? true : adProxy.isShowAd(extras));
        enableSplash = enableSplash && AdScheduleConfig.isColdLaunchAdEnable();

        LOG.d("ad2 welcome init enableSplash: " + enableSplash);

        //这里就决定了是否显示闪屏
        if (enableSplash) {
            // Only a splash adds the ad bit to the gate; if loading fails at once it is marked
            // done, so the gate does not wait for it.
            requiredFlags |= FLAG_AD_DONE;
            if (!adView.loadAd()) {
                completedFlags |= FLAG_AD_DONE;
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String alipay_uid = "", alipay_auth = "";
                Uri uri = null;
                Bundle bundle = null;
                if (launchIntent != null) {
                    uri = launchIntent.getData();
                    bundle = launchIntent.getExtras();
                    alipay_uid = launchIntent.getStringExtra("alipay_user_id");
                    alipay_auth = launchIntent.getStringExtra("auth_code");
                }

                // Replaces the field, so a later call to startInitialization sees the bookshelf
                // intent and isLauncherIntent returns false, which leaves the splash off.
                launchIntent = new Intent(WelcomeActivity.this, ActivityBookShelf.class);
                if (uri != null) {
                    launchIntent.setData(uri);
                }
                if (bundle != null) {
                    launchIntent.putExtras(bundle);
                }
                // CLEAR_TOP with SINGLE_TOP reuses an existing bookshelf instance rather than
                // stacking a new one.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                APP.initAPPOnWelcome();

                // The bind path is taken only when both the Alipay user id and the auth code are
                // present.
                final boolean isFirst = StringUtil.isEmptyNull(alipay_uid) || StringUtil.isEmptyNull(alipay_auth);
                if (!isFirst) {
                    // Required before message 15 is posted below, so the gate waits for the bind.
                    // The bind callbacks set FLAG_LOGIN_DONE on success, failure or cancel, then
                    // re-post message 15.
                    requiredFlags |= FLAG_LOGIN_DONE;
                }
                // Initialization is marked done, and the gate goes to the front of the queue so it
                // runs ahead of messages already pending.
                completedFlags |= FLAG_INIT_DONE;
                Message message = Message.obtain();
                message.what = 15;
                mHandler.sendMessageAtFrontOfQueue(message);
                LOG.time("welcome start Bookshelf");
                // The remaining work runs at the lowest priority so it does not compete with the
                // launch on the UI thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                try {
                    Thread.yield();
                } catch (Throwable e) {
                }

                // A pushId extra cancels that notification; a missing or non-numeric value throws
                // NumberFormatException, which is logged.
                if (bundle != null && bundle.containsKey("pushId")) {
                    try {
                        int pushId = Integer.parseInt(bundle.getString("pushId"));
                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(pushId);
                    } catch (NumberFormatException e) {
                        LOG.e(e);
                    }
                }
                if (!isFirst) {
                    // Its result comes back through accountBindCallback, which completes the login
                    // bit required above.
                    startAlipayBinding(alipay_uid, alipay_auth);
                }
                if (isFirst) {
                    AccountLoginBase.tryFixAccount();
                }
                // Each bundled font is copied at most once, guarded by its own temp-preferences
                // flag.
                if (!SPHelperTemp.getInstance().getBoolean("KEY_UZIP_FZYH", false)) {
                    copyFontIfMissing("FZYouH.ttf", "FZYouH", "FZYouH.ttf", 0);//把assets中的字体文件拷贝到font文件夹
                    SPHelperTemp.getInstance().setBoolean("KEY_UZIP_FZYH", true);
                }
                if (!SPHelperTemp.getInstance().getBoolean("KEY_UZIP_NotoSerif", false)) {
                    copyFontIfMissing("Noto Serif.ttf", "Noto Serif", "Noto Serif.ftf", 1);//把assets中的字体文件拷贝到font文件夹
                    SPHelperTemp.getInstance().setBoolean("KEY_UZIP_NotoSerif", true);
                }

                APP.initOnThread();
                // The daily sync of the shelf's extra book data and the PDF plugin's update check.
                startService(new Intent(WelcomeActivity.this, SyncIntentService.class));
                //删除有问题的下载任务
                cleanupDownloadRecords();

                //启动app的时候应该 自动更新apk内部下载的任务
                ApkDownloadScheduler.startAutoDownload();
                //延迟下载增量内容apk任务
                ApkDownloadScheduler.startAutoSFDownloadDelay();

                Util.isMIUI();
                Util.isFlyme();

                // The new-user flag is set when the account was not loaded before.
                CloudNewUserHelper.setNewUserFlag(!Account.getInstance().hasAccountFirstLoad());
                // Runs last on the background thread, after fonts, services and downloads are set
                // up.
                APP.registerBroadcastReceiversIfAboveAndroidN(APP.getAppContext());
            }
        }).start();

    }

    /**
     * Deletes download records whose books fail the manager's check.
     */
    protected void cleanupDownloadRecords() {
        FileDownloadManager.getInstance().checkBookAndDeleteRecord();
    }

    /**
     * Does nothing unless both values are non-empty; the bind result arrives through
     * accountBindCallback.
     */
    private void startAlipayBinding(String uid, String auth_code) {
        if (StringUtil.isEmptyNull(uid) == false
                && StringUtil.isEmptyNull(auth_code) == false) {
            final String alipay_user_id = uid;
            final String alipay_auth_code = auth_code;
            final String alipay_exp = "0";
            BindAccountTask bundler = new BindAccountTask();
            final int flag = 1;
            bundler.setBundingCallback(accountBindCallback);
            bundler.bunding("alipay", flag, alipay_user_id, alipay_auth_code, alipay_exp);
        }
    }

    /**
     * Copies the asset to a temp file in the cache directory and renames it into the font
     * directory only after a full copy. It then parses the family name and registers the font with
     * TypefaceManager and the HttpDns map unless that name is already present. It returns true
     * when the target already exists or the copy succeeds, and false when the copy reports -1 or
     * anything throws.
     */
    private boolean copyFontIfMissing(String fontAssetsName, String fontTmpName, String fontTargetName, int from) {
        boolean res = false;
        String fontTarget = PATH.getFontDir() + fontTargetName;
        String fontFileTmp = PATH.getCacheDir() + fontTmpName;
        // 文件不存在
        if (!FILE.isExist(fontTarget)) {
            try {
                FILE.delete(fontFileTmp);
                InputStream asset = getResources().getAssets().open(fontAssetsName);
                if (FILE.copy(asset, fontFileTmp) == -1) {
                    return res;
                }
                FILE.rename(fontFileTmp, fontTarget);
                FontParser parser = new FontParser();
                String fontFamilyName = parser.getFontName(fontTarget);
                if (!HttpDns.getInstance().containsKey(fontFamilyName)) {
                    TypefaceManager.getInstance().addNewFont(fontTarget);
                    HttpDns.getInstance().put(fontFamilyName, fontTarget, from);
                }
                res = true;
            } catch (Exception e) {
            }
        } else {
            res = true;
        }

        return res;
    }

    /**
     * Night-mode changes are forwarded to the ad view's animation.
     */
    @Override
    public void onNightChanged() {
        adView.startNightAnim();
    }

    /**
     * Records the Resources last applied, so getTheme can tell when the application's resources
     * change.
     */
    public Resources mMyResources = null;

    /**
     * Before the base context is attached, reflection makes its outer context this activity and
     * points the mResources fields of both objects at the application's Resources.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
//      将Activity里面mBase中的mOuterContext字段设置为启动插件Activity
        Util.setField(newBase, "mOuterContext", this);
        //将loader的Resources设置->启动插件的Activity mBase的mResources
        //将loader的Resources设置->启动插件的Activity的mResources
        Util.setFieldAllClass(newBase, "mResources", IreaderApplication.getInstance().getResources());
        Util.setFieldAllClass(this, "mResources", IreaderApplication.getInstance().getResources());
        mMyResources = IreaderApplication.getInstance().getResources();
        super.attachBaseContext(newBase);
    }

    /**
     * Always returns the application's Resources, re-syncing the reflected fields whenever the
     * activity's own differ. A plugin class loader paired with non-plugin resources is reported
     * through CrashHandler, and the method still returns.
     */
    @Override
    public Resources getResources() {
        Resources localResources = IreaderApplication.getInstance().getResources();
        if (super.getResources() != localResources) {
            Util.setFieldAllClass(getBaseContext(), "mResources", localResources);
            Util.setFieldAllClass(this, "mResources", localResources);
        }
        if (getClassLoader().getClass() == PluginClassLoader.class) {//如果Classloader是插件的loader,而不是res,则是错误的
            if (localResources.getClass() != PluginResources.class) {
                String str = "getClassLoader().getClass().getName() is " + getClassLoader().getClass().getName() +
                        "; localResources is " + localResources.getClass().getName() +
                        "; IreaderApplication.getInstance().mNowResources is " + IreaderApplication.getNowResources() +
                        "; IreaderApplication.getInstance().getResources() is " + IreaderApplication.getInstance().getResources();
                CrashHandler.throwCustomCrash(new Exception(str));
            }
        }
        return localResources;
    }

    /**
     * When the application's Resources change, the new ones are stored and both mTheme fields are
     * set to null, so super.getTheme rebuilds the theme from them. The synchronized block keeps
     * that swap from interleaving.
     */
    @Override
    public Resources.Theme getTheme() {
        synchronized (this) {
            Resources localResources = IreaderApplication.getInstance().getResources();
            if (localResources != null) {
                if (mMyResources != localResources) {
                    mMyResources = localResources;
                    Util.setFieldAllClass(getBaseContext(), "mResources", localResources);
                    Util.setFieldAllClass(getBaseContext(), "mTheme", null);
                    Util.setFieldAllClass(this, "mResources", localResources);
                    Util.setField(this, "mTheme", null);
                }
            }
            return super.getTheme();
        }
    }

    /**
     * For the layout inflater, its mContext is set to this activity, so views it inflates get this
     * activity as their context.
     */
    @Override
    public Object getSystemService(String name) {
        Object object;
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            object = super.getSystemService(name);
            ((LayoutInflater) object).cloneInContext(this);
            Util.setField(object, "mContext", this);
        } else {
            object = super.getSystemService(name);
        }
        return object;
    }

    /**
     * Looked up once from the base context's class; classLoaderResolved is set even when the
     * lookup finds nothing, so it is not retried.
     */
    private Field classLoaderField = null;

    @Override
    public ClassLoader getClassLoader() {
        if (!classLoaderResolved) {
            classLoaderField = Util.getFieldInClass(getBaseContext().getClass(), "mClassLoader");
            classLoaderResolved = true;
        }
        if (classLoaderField != null) {
            try {
                // Resource Loader 是HostApp , 但是Class Loader 是插件
                Object objClassLoader = classLoaderField.get(getBaseContext());
                // If the base context holds a different loader, it is reset to the application's;
                // reflection errors are ignored.
                if (objClassLoader != null && objClassLoader != IreaderApplication.getInstance().getClassLoader())//正确的值应该是getInstance()
                {
                    // error : resource loader HostClassLoader, class loader Plugin
                    // 将mBase的mClassLoader指向classLoader
                    classLoaderField.set(getBaseContext(), IreaderApplication.getInstance().getClassLoader());//正确的值应该是getInstance()
                }
            } catch (Throwable tr) {
            }
        }
        // Returns the application's class loader whatever the base context held.
        return IreaderApplication.getInstance().getClassLoader();
    }

    private boolean classLoaderResolved = false;

    /**
     * Returns the application instance.
     */
    @Override
    public Context getApplicationContext() {
        return IreaderApplication.getInstance();
    }

    @Override
    public void startActivity(Intent intent) {
        //调用系统原有的startActivity方法启动
        super.startActivity(intent);
    }

    /**
     * Before starting, a copy of the extras is broadcast through ActionManager with action
     * "startActivity" and a hasComponent flag that tells whether the intent named an explicit
     * component.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Intent fakeIntent = new Intent();
        fakeIntent.putExtras(intent);
        fakeIntent.putExtra("hasComponent", intent.getComponent() != null);
        fakeIntent.setAction("startActivity");

        ActionManager.sendBroadcast(fakeIntent);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Every service intent is rewritten by ServiceProxyUtil.getProxyIntent, including the
     * SyncIntentService start on the initialization thread.
     */
    @Override
    public ComponentName startService(Intent service) {
        return super.startService(ServiceProxyUtil.getProxyIntent(this, service));
    }

    @Override
    public boolean stopService(Intent name) {
        // Stop and bind use the same rewrite, so they address the same proxied service that start
        // reached.
        return super.stopService(ServiceProxyUtil.getProxyIntent(this, name));
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return super.bindService(ServiceProxyUtil.getProxyIntent(this, service), conn, flags);
    }
}
