/*
 * The activity hosts the main tab screen. In onCreate it either builds a code-made root layout,
 * places a MainTabFragment in it through the cover fragment manager and sets up guide, channel,
 * receivers and ads, or, when the intent's extras carry isExit, finishes and kills the process on
 * a later handler turn. A static weak reference tracks the newest instance: a fresh create
 * finishes an older live one, and onDestroy clears it. Messages and back presses go to the top
 * cover fragment first and fall back to this activity. Deferred start-up work runs 800 ms after
 * each onPostResume, and launching another activity or pausing stops widget playback first.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.iReader.ui.activity.SelectBook.SelectBookActivity;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.BroadcastReceiver.HomeKeyEventReceiver;
import com.torbedor.iReader.BroadcastReceiver.NocketBroadcastReceiver;
import com.torbedor.iReader.BroadcastReceiver.PushBroadcastReceiver;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.msg.channel.MsgChannelManager;
import com.torbedor.iReader.Platform.msg.channel.TaskStorage;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.ad.AdScheduleConfig;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppBackupUtil;
import com.torbedor.iReader.app.AppRunState;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.manager.BookshelfMsgConfigHandler;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.bookshelf.manager.StatisticsReporter;
import com.torbedor.iReader.core.download.RangeSupportCache;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.guide.GuideStateHelper;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.NotificationQueue;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.thirdplatform.push.MultiPushAgent;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.widget.WidgetHelper;
import com.torbedor.iReader.voice.media.NoticeBarController;
import com.torbedor.nocket.service.NocketService;

import ad.video.VideoAdManager;
import alarm.AlarmLooper;
import alarm.BookUpdateAlarmListener;
import app.bookshelf.RootViewProvider;
import push.nocket.NocketConstants;
import statusbar.StatusBarHelper;

import java.lang.ref.WeakReference;

/**
 * Implements RootViewProvider by returning mRootLayout, the same layout that holds the tab
 * fragment and the status bar placeholder.
 */
public class ActivityBookShelf extends ActivityBase implements RootViewProvider {

    /**
     * 标记是否onActivityCreate创建
     */
    public static boolean sIsCreated = false;
    /**
     * Weak, so it never keeps a destroyed activity alive. onCreate finishes any other instance it
     * still points to, and onDestroy clears it only while it still points to this one.
     */
    private static WeakReference<ActivityBase> sLastCreatedRef;
    /**
     * Back presses not consumed by a cover fragment. Reset to 0 by mResetBackPressRunnable one
     * second after the first press, and on pause.
     */
    private int mBackPressCount;
    private MainTabFragment mMainTabFragment;
    /**
     * 通过布局动画实现四个Tab的渐变效果
     */
    private NightAnimateMainTabFrameLayout mRootLayout;
    /**
     * 手动添加的状态栏占位视图
     */
    private View mStatusBarView;
    /**
     * Read once in onCreate. onPostCreate runs the clipboard and intent jumps only when this is
     * true.
     */
    private boolean mHasShowGuide;

    /**
     * onPostResume runs on every resume, so this flag keeps the push agent registration to once
     * per activity instance.
     */
    private boolean mPushChannelInitialized = false;

    //1秒内连续按返回键
    private Runnable mResetBackPressRunnable = new Runnable() {

        public void run() {
            mBackPressCount = 0;
        }
    };

    /**
     * When a cover fragment is on top, its handler is returned instead of the activity's, so
     * getHandler().post and postDelayed calls in this class run on that fragment's handler.
     */
    public Handler getHandler() {
        if (getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() != null) {
            return getCoverFragmentManager().getTopFragment().getHandler();
        }
        return super.getHandler();
    }

    /**
     * Code 910029 expects a Boolean in msg.obj and hands it to the night shadow view. Any other
     * code is passed to the base class.
     */
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case 910029:
                // 展示白天模式或者夜间模式切换动画
                getNightShadowView().startNightAnim((Boolean) msg.obj);
                result = true;
                break;
        }

        if (!result) {
            result = super.handleMessage(msg);
        }
        return result;
    }

    protected void onCreate(Bundle savedInstanceState) {
        LOG.E("LOG", "onActivityCreate " + this);
        LOG.time("ActivityBookshelf onCreate");
        super.onCreate(savedInstanceState);

        Intent bookshelfIntent = getIntent();
        // An intent flagged as coming from ActivityWeb stops widget playback before anything else
        // is set up.
        if (bookshelfIntent.getBooleanExtra("fromActivityWeb", false)) {
            stopWidgetPlayback();
        }

        // Set before the exit check, so it becomes true even when this launch only finishes and
        // exits.
        sIsCreated = true;
        LOG.time("ActivityBookshelf NightAnimateMainTabFrameLayout1");
        // 直接使用自定义夜间动画布局实现内容区域
        mRootLayout = new NightAnimateMainTabFrameLayout(this);
        mRootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LOG.time("ActivityBookshelf NightAnimateMainTabFrameLayout2");
        setContentView(mRootLayout);
        LOG.time("ActivityBookshelf setContentView");
        // The welcome activity is closed 20 ms after the root layout reports its first completed
        // draw, not during onCreate.
        mRootLayout.setOnCompleteDrawListener(new NightAnimateMainTabFrameLayout.OnCompleteDrawListener() {
            public void onCompleteDraw() {
                mRootLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //关闭ActivityWelcome
                        closeWelcomeActivity();
                    }
                }, 20);
            }
        });
        APP.isStartBookShelf = true;
        Intent intent = getIntent();

        // The "open" event's parameters are the account URL parameters and the device URL
        // parameters joined by "&".
        String params = Account.getInstance().getUrlParam() + "&" + Device.getUrlParam();
        BEvent.event("open", params);

        // Only an intent with extras and isExit set to true takes the exit branch. A null intent
        // or missing extras build the screen normally.
        if (intent == null || intent.getExtras() == null
                || !intent.getExtras().getBoolean("isExit")) {
            getWindow().clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // A ColorDrawable with color 0 is fully transparent. The decor background is also
            // removed, so the root layout is what paints the window.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getWindow().getDecorView().setBackgroundDrawable(null);

            LOG.time("ActivityBookshelf sp_version");
            mHasShowGuide = GuideStateHelper.hasShowGuide();
            //从push或者uri等进入时，直接备份当前版本号
            if (!mHasShowGuide && BookshelfJumper.isFromPushOrUri(intent)) {
                SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
                AppBackupUtil.backUpToFile(2,
                        Device.APP_UPDATE_VERSION);
            } else if (!mHasShowGuide) {//未展示过引导页，进入引导页
                AppRunState.setCurrentState(1);
                startGuideIfNeeded();
            } else {//拉取渠道数据
                ChannelManager.getInstance().fetchChannelData(null);
            }
            initView();
            initStatusBarView();

            // Only another live instance is finished. Recreating the same object leaves it alone.
            if (ActivityBookShelf.sLastCreatedRef != null && ActivityBookShelf.sLastCreatedRef.get() != null && ActivityBookShelf.sLastCreatedRef.get() != this) {
                // 清除上次实例
                ActivityBookShelf.sLastCreatedRef.get().finish();
            }
            ActivityBookShelf.sLastCreatedRef = new WeakReference<>(this);
            NocketBroadcastReceiver.checkAddBookToBookShelf();

            // Both registrations are undone in onDestroy.
            registerHomeKeyReceiver();
            DownloadReceiver.getIntance().registerDownloadReceiver(this);
            LOG.time("ActivityBookshelf onCreate end");
            ActivityWeb.finishRef();

            AdUtil.initAdStrategy();
            VideoAdManager.getInstance().preLoadAd();
        } else {
            // 退出
            finish();
            // 通过handler延迟杀进程退出程序
            getHandler().post(new Runnable() {
                public void run() {
                    APP.killProcessWhenExit();
                }
            });
        }
    }

    private HomeKeyEventReceiver mHomeKeyReceiver = new HomeKeyEventReceiver();

    /**
     * Listens for ACTION_CLOSE_SYSTEM_DIALOGS, which the system broadcasts when the home or
     * recents key is pressed. Failures are only printed, so onCreate carries on.
     */
    private void registerHomeKeyReceiver() {
        try {
            //新建intentFilter
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            //注册广播
            registerReceiver(mHomeKeyReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the exit path this receiver was never registered, and unregisterReceiver then throws
     * IllegalArgumentException. The catch keeps onDestroy going.
     */
    private void unregisterHomeKeyReceiver() {
        try {
            unregisterReceiver(mHomeKeyReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Theme drawables change with the theme, so the placeholder's background is fetched again for
     * the current tab.
     */
    @Override
    public void onThemeChanged(boolean init) {
        super.onThemeChanged(init);
        setStatusBarColor(MainTabConfig.sPosition);
    }

    /**
     * The placeholder is made only when a transparent status bar is possible. Its height is the
     * system status bar height. Otherwise mStatusBarView stays null and setStatusBarColor does
     * nothing.
     */
    private void initStatusBarView() {
        if (isTransparentStatusBarAble()) {
            mStatusBarView = new TextView(this);
            mStatusBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.getStatusBarHeight()));
            setStatusBarColor(MainTabConfig.sPosition);
            mRootLayout.addView(mStatusBarView);
        }
    }

    /**
     * Position 0 gets the bookshelf drawable. Every other value, negative or out of range
     * included, gets the shared one.
     */
    public void setStatusBarColor(int position) {
        if (null != mStatusBarView) {
            if (position == 0) {// 书架为单独色
                mStatusBarView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.theme_statusbar_background_bookshelf));
            } else {
                mStatusBarView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.theme_statusbar_background_other));
            }
        }
    }

    /**
     * A null savedInstanceState skips this on recreation. The intent jump runs only when the
     * clipboard jump did not, so at most one of them navigates. HAS_STARTED_APP is then set either
     * way.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null && mHasShowGuide) {
            boolean jumped = BookshelfJumper.jumpClipboard(this);
            if (!jumped) {
                BookshelfJumper.onJump(this, getIntent());
            }
            SPHelper.getInstance().setBoolean("HAS_STARTED_APP", true);
        }
    }

    // 按版本号和标记位初始化消息通道
    private void initMessageChannel() {
        String recOldVerCode = SPHelper.getInstance().getString("iReader_version_task_use", "");
        boolean isFirstTask = !recOldVerCode.equals(Device.APP_UPDATE_VERSION);
        if (isFirstTask) {
            TaskStorage.getInstance().deleteTaskFile(String.valueOf(9));
            SPHelper.getInstance().setString("iReader_version_task_use", Device.APP_UPDATE_VERSION);
        }
        boolean newVerCode = SPHelper.getInstance().getString("iReader_version", "").equals(Device.APP_UPDATE_VERSION);
        int showHadOldUsrAndFirst = SPHelperTemp.getInstance().getInt("oldUsrAndFirstShow", 0);
        // With both low bits set, init gets "N" and the alarm channel is enabled right away,
        // before any version check.
        if ((showHadOldUsrAndFirst & 3) == 3) {
            MsgChannelManager.getInstance().init(getApplicationContext(), new BookshelfMsgConfigHandler(), "N");
            MsgChannelManager.getInstance().enableAlarmChannel();
            return;
        }
        if (!newVerCode) {
            if (Account.getInstance().hasAccountFirstLoad()) {
                SPHelperTemp.getInstance().setInt("oldUsrAndFirstShow", 1);
                MsgChannelManager.getInstance().init(getApplicationContext(), new BookshelfMsgConfigHandler(), "Y");
            } else {
                MsgChannelManager.getInstance().init(getApplicationContext(), new BookshelfMsgConfigHandler(), "N");
            }
        } else {
            // When the stored version matches, a flag of 0 gives "N". A nonzero flag with its low
            // bit clear, such as 2, reaches no init call here, but the alarm channel is still
            // enabled below.
            if (showHadOldUsrAndFirst == 0) {//初始状态
                MsgChannelManager.getInstance().init(getApplicationContext(), new BookshelfMsgConfigHandler(), "N");
            } else {
                if ((showHadOldUsrAndFirst & 3) == 3) {
                    MsgChannelManager.getInstance().init(getApplicationContext(), new BookshelfMsgConfigHandler(), "N");
                } else if ((showHadOldUsrAndFirst & 1) == 1) {
                    if (!TextUtils.isEmpty(TaskStorage.getInstance().open("10oduf"))) {
                        MsgChannelManager.getInstance().init(getApplicationContext(), new BookshelfMsgConfigHandler(), "N");//收起
                    } else {
                        MsgChannelManager.getInstance().init(getApplicationContext(), new BookshelfMsgConfigHandler(), "Y");//展开
                    }
                }
            }
        }
        MsgChannelManager.getInstance().enableAlarmChannel();
    }

    /**
     * Exceptions from the ad schedule trigger are printed so the rest of onResume still runs. The
     * screen filter service starts only while the read config's protect-eyes flag is on.
     */
    protected void onResume() {
        super.onResume();
        try {
            AdScheduleConfig.taskTrigger(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            ScreenFilterService.startService(this);
        }
        alertSdcard();
    }

    protected void onPostResume() {
        super.onPostResume();
        // Runs 800 ms after every resume. The push setup inside is guarded, but the notification
        // queue, init statistics, update check and WebView thread calls repeat on each resume.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mPushChannelInitialized) {
                    //推送统计上报代码
                    MultiPushAgent.getInstance().onActivityCreated(ActivityBookShelf.this);
                    //设置推送渠道
                    MultiPushAgent.getInstance().setChannel(ActivityBookShelf.this, Device.CUSTOMER_ID);
                    mPushChannelInitialized = true;
                }
                NotificationQueue.getInstance().enableService(APP.getAppContext());
                StatisticsReporter.tryStatistics(URL.URL_SYS_INIT);
                SoftUpdateManager.onResumeCheckHaveUpdate();
                APP.initWebViewThread();
            }
        }, 800);
    }

    protected void onPause() {
        super.onPause();
        stopWidgetPlayback();
        // Clearing the count and removing the pending reset means a press before pausing never
        // counts toward exiting after resume.
        mBackPressCount = 0;
        getHandler().removeCallbacks(mResetBackPressRunnable);
    }

    protected void onDestroy() {
        // Receivers are unregistered before super.onDestroy. The static reference is cleared only
        // when it still points to this instance, so a newer instance's reference survives.
        unregisterNotifyReceivers();
        unregisterHomeKeyReceiver();
        DownloadReceiver.getIntance().unregisterDownloadReceiver(this);
        NoticeBarController.getInstance().cancel();
        super.onDestroy();
        if (ActivityBookShelf.sLastCreatedRef != null && ActivityBookShelf.sLastCreatedRef.get() == this) {
            ActivityBookShelf.sLastCreatedRef = null;
        }
    }

    /**
     * Starts the main tab fragment inside mRootLayout and resets shelf selection to Normal mode.
     */
    private void initView() {
        LOG.time("ActivityBookshelf initView");
        mMainTabFragment = new MainTabFragment();
        getCoverFragmentManager().startFragment(mMainTabFragment, mRootLayout);
        BookShelfSelection.getInstance().clear();
        BookShelfSelection.getInstance().setShelfMode(BookShelfFragment.ShelfMode.Normal);
        // The run counter goes 0 to 1 and 1 to 2, and stays put at 2 or above. It never goes past
        // 2 here.
        int times = SPHelper.getInstance().getInt(CONSTANT.IREADER_RUN_TIMES, 0);
        if (times == 1) {
            SPHelper.getInstance().setInt(CONSTANT.IREADER_RUN_TIMES, 2);
        } else if (times == 0) {
            SPHelper.getInstance().setInt(CONSTANT.IREADER_RUN_TIMES, 1);
        }

        // The message channel is set up before the notify receivers are registered and the new
        // message count is requested.
        initMessageChannel();

        registerNotifyReceivers();
        MsgCenterManager.getInstance().requestNewMsgNum();
        // The store books on the shelf are checked for new chapters every interval, once per process.
        if (!AlarmLooper.isInited()) {
            AlarmLooper.getInstance().addAlarmLoopListener(new BookUpdateAlarmListener());
            AlarmLooper.getInstance().startAlarm();
        }
        // Shelf sync: a restore offer left from the last run waits for the shelf; the day's auto upload.
        ShelfSyncManager.getInstance().init();
    }

    /**
     * setIntent makes later getIntent calls, such as in onPostCreate, see this intent.
     * mHasNewIntent marks it for the base class.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mHasNewIntent = true;
        if (intent != null && intent.getExtras() != null) {
            Bundle bun = intent.getExtras();
            // isOnline and isExit are checked independently. After an exit request the rest of the
            // method still runs.
            if (bun.getBoolean("isOnline", false)) {
                // 打开在线页面
                getCoverFragmentManager().startFragment(WebFragment.newInstance(bun));
            }
            if (bun.getBoolean("isExit")) {
                // 退出
                finish();
                // 通过handler延迟杀进程退出程序
                getHandler().post(new Runnable() {
                    public void run() {
                        APP.killProcessWhenExit();
                    }
                });
            }
        }

        StatusBarHelper.setStatusBarMode(this, true);
        closeWelcomeActivity();
        APP.setCurrActivity(this);

        // The jump runs for every new intent, unlike onPostCreate, which needs mHasShowGuide and
        // no saved state.
        BookshelfJumper.onJump(this, intent);
        if (intent != null && intent.getExtras() != null) {
            // navPosition defaults to -1. Any value of 0 or more closes the stacked cover
            // fragments before switching tabs, and setBottomNavi ignores values past the tab
            // count.
            int postion = intent.getExtras().getInt("navPosition", -1);
            if (postion > -1) {
                getCoverFragmentManager().clearTop();
                setBottomNavi(postion);
            }
        }

    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // mControl gets the key first. If it reports the key handled, the event goes no further.
        if (mControl != null && mControl.dispathKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Example: a press at 0 s makes the count 1, shows a toast and schedules a reset at 1 s. A
     * press at 0.5 s makes it 2 and exits. A press at 1.2 s finds the count reset, so it becomes 1
     * again and only shows the toast.
     */
    private void handleExitBack() {
        mBackPressCount++;
        if (mBackPressCount == 1) {
            APP.showToast(R.string.app_exist);
            getHandler().postDelayed(mResetBackPressRunnable, 1000);
        } else {
            getHandler().removeCallbacks(mResetBackPressRunnable);
            APP.onAppExit();
            BookCityWindowManager.getInstance().setIJSBkctCallBack(null);
            BookCityWindowManager.getInstance().setIJSReOrderCallbk(null);
        }
    }

    /**
     * Request code 16 is the one startGuideIfNeeded uses for SelectBookActivity. Returning from it
     * tries the clipboard jump, whatever the result code.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 16
        ) {
            BookshelfJumper.jumpClipboard(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * "New user" means the account has no first load. Such users get SelectBookActivity with no
     * transition animation. Others have the current version recorded and backed up, their old-user
     * property saved and channel data fetched. Returns whether the picker was started.
     */
    private boolean startGuideIfNeeded() {
        boolean isNewUser = !Account.getInstance().hasAccountFirstLoad();
        if (isNewUser) {
            Intent toPgIntent = new Intent(this, SelectBookActivity.class);
            startActivityForResult(toPgIntent, 16);
            Util.overridePendingTransition(this, 0, 0);
            GuideStateHelper.saveNewUserProp();
        } else {
            SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
            AppBackupUtil.backUpToFile(2, Device.APP_UPDATE_VERSION);
            GuideStateHelper.saveOldUserProp(SPHelper.getInstance().getString("iReader_version", ""));
            ChannelManager.getInstance().fetchChannelData(null);
        }
        LOG.I("TAG", "initGuidView result:" + isNewUser);
        return isNewUser;
    }

    private BroadcastReceiver mNocketReceiver = new NocketBroadcastReceiver();
    private BroadcastReceiver mPushReceiver = new PushBroadcastReceiver();

    /**
     * Both actions are this app's package name plus a suffix. The first exception skips every
     * remaining step, including the NocketService start with the default switch.
     */
    private void registerNotifyReceivers() {
        try {
            IntentFilter filterNotice = new IntentFilter();
            filterNotice.addAction(APP.getPackageName() + "nocket_notify");
            registerReceiver(mNocketReceiver, filterNotice);
            IntentFilter filterMsg = new IntentFilter();
            filterMsg.addAction(APP.getPackageName() + "pull_msgcenter_num");
            registerReceiver(mPushReceiver, filterMsg);
            startService(new Intent(this, NocketService.class).putExtra(NocketService.NOCKET_SWITCH, NocketConstants.NOCKET_DEFAULT_SWITCH));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onDestroy. Failures are printed, not rethrown.
     */
    private void unregisterNotifyReceivers() {
        try {
            unregisterReceiver(mNocketReceiver);
            unregisterReceiver(mPushReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning false turns off the base class's gesture handling for this screen.
     */
    protected boolean isEnableGuesture() {
        return false;
    }

    /**
     * Returns the fragment manager held by the base class. getHandler, onBackPressed and
     * onNewIntent all rely on it.
     */
    public CoverFragmentManager getCoverFragmentManager() {
        return mFragmentManager;
    }

    public void onBackPressed() {
        // The range cache is written on every back press, whether or not the press leads to exit.
        RangeSupportCache.instance().write();
        // The exit counter advances only when there is no fragment manager or it did not consume
        // the press.
        if (getCoverFragmentManager() == null || !getCoverFragmentManager().onBackPress()) {
            handleExitBack();
        }
    }

    @Override
    public void onNightChanged() {
        super.onNightChanged();
        StatusBarHelper.setStatusBarMode(this, true);

        // The shadow view is cast to View. Any Throwable, such as a failed cast, is ignored so the
        // night switch still finishes.
        try {
            View shadowView = (View) getNightShadowView();
            if (shadowView != null) {
                shadowView.invalidate();
            }
        } catch (Throwable e) {

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The main tab fragment hears about the focus change before the base class does.
        if (mMainTabFragment != null) {
            mMainTabFragment.onWindowFocusChange(hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public ViewGroup getRootView() {
        return mRootLayout;
    }

    /**
     * Overridden, together with startActivityForResult, so every launch from this activity, the
     * guide picker included, stops widget playback first.
     */
    public void startActivity(Intent intent) {
        stopWidgetPlayback();
        super.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        stopWidgetPlayback();
        super.startActivityForResult(intent, requestCode);
    }

    // 离开页面时通知组件停止
    private void stopWidgetPlayback() {
        WidgetHelper.onStop(this);
    }

    public void setBottomNavi(int naviPosition) {
        // Valid positions are 0 to the tab count minus one. Example: with 3 tabs, 3 is ignored,
        // and so is any call made before the main tab fragment exists.
        if (naviPosition >= 0 && naviPosition < MainTabConfig.getBookStoreTabs().size()) {
            if (mMainTabFragment != null) {
                mMainTabFragment.setPosition(naviPosition);
            }
        }
    }
}
