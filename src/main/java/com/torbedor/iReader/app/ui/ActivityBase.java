package com.torbedor.iReader.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.View.box.NightShadowView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.theme.base.ThemeFragmentActivity;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.ui.activity.AppLockActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;

import java.util.ArrayList;

/**
 * Base of the app's activities. It registers itself as the current activity with {@link APP}, owns
 * the handler that the app's messages go to, the stack of cover fragments, the alert and progress
 * dialogs, the toolbar of its layout, and the reader's window settings (brightness, screen on,
 * status bar).
 */
@SuppressLint("Registered")
public class ActivityBase extends ThemeFragmentActivity implements Handler.Callback {

    /** Shows an alert; obj is {title, content}, with the default buttons. */
    public static final int MSG_SHOW_DIALOG = 3100;
    /** Shows an alert; obj is {title, content}, arg1 the button array resource. */
    public static final int MSG_SHOW_DIALOG_BUTTONS = 3103;

    /** How long the screen is kept on after the last touch or key while reading. */
    private static final long SCREEN_ON_DURATION = 5 * 60 * 1000L;
    private static final float MIN_BRIGHTNESS = 0.01f;

    /** Ready before onCreate, as subclasses use it in their onCreate before calling super. */
    protected Handler mHandler = new Handler(Looper.getMainLooper(), this);
    protected ZYToolbar mToolbar;
    protected CoverFragmentManager mFragmentManager;
    /** The windows (menus, panels) laid over this activity. */
    protected WindowControl mControl;
    protected ListDialogHelper mListDialogHelper;
    /** Set by onNewIntent subclasses; the intent came to a running activity. */
    protected boolean mHasNewIntent;
    /** Keeps the screen on without time limit, e.g. while reading aloud or scrolling. */
    public boolean mForceScreenOn;
    /** When the book that this activity shows was opened; 0 while none is. */
    protected long mStartOpenBookTime;

    private AlertDialogController mAlertDialogController;
    private IDefaultFooterListener mDialogEventListener;
    private Object mDialogEventParam;
    private ProgressDialogHelper mProgressDialogHelper;
    private APP.ProgressDialogListener mDialogProgressListener;
    private Object mDialogProgressTag;
    private boolean mIsStoped;
    /** Set while a message is with the top cover fragment, which hands back what it doesn't handle. */
    private boolean mInPageDispatch;
    private boolean mGuestureEnable = true;
    private GestureDetector mGestureDetector;
    private NightShadowView mNightShadowView;

    private final Runnable mScreenOffRunnable = new Runnable() {
        @Override
        public void run() {
            offScreenOn();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        beforeOnCreate();
        super.onCreate(savedInstanceState);
        if (isTransparentStatusBarAble()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mFragmentManager = new CoverFragmentManager(this);
        mControl = new WindowControl(this);
        mGestureDetector = new GestureDetector(this, new BackGestureListener());
        setCurrAcvitity();
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        onGlobalLayoutChanged(getWindow().getDecorView());
                    }
                });
    }

    /** Runs before the activity is created, e.g. to set window flags. */
    protected void beforeOnCreate() {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initToolbar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsStoped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCurrAcvitity();
        if (APP.appIsLock && ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock && !isAppLockPage()) {
            startActivity(new Intent(this, AppLockActivity.class));
        }
    }

    /** Whether this is one of the app lock's own pages, which the lock screen doesn't cover. */
    protected boolean isAppLockPage() {
        return false;
    }

    /** Makes this the activity that APP's dialogs, toasts and messages go to. */
    protected void setCurrAcvitity() {
        APP.setCurrActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsStoped = true;
    }

    public boolean isStoped() {
        return mIsStoped;
    }

    @Override
    protected void onDestroy() {
        tryDismissDialog();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ---------------------------------------------------------------- handler

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * The app's messages to the current activity; subclasses handle their own codes and pass the
     * others on, which go to the top cover fragment (its presenter and helper) first. What the page
     * doesn't handle it hands back here. Returns true when the message was handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        BaseFragment top = mFragmentManager == null ? null : mFragmentManager.getTopFragment();
        if (!mInPageDispatch && top != null) {
            mInPageDispatch = true;
            try {
                return top.handleMessage(msg);
            } finally {
                mInPageDispatch = false;
            }
        }
        switch (msg.what) {
            case MSG_SHOW_DIALOG:
            case MSG_SHOW_DIALOG_BUTTONS:
                if (!(msg.obj instanceof String[]) || ((String[]) msg.obj).length < 2) {
                    return false;
                }
                String[] texts = (String[]) msg.obj;
                final IDefaultFooterListener listener = mDialogEventListener;
                final Object param = mDialogEventParam;
                mDialogEventListener = null;
                mDialogEventParam = null;
                AlertDialogController controller = getAlertDialogController();
                controller.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventId, Object obj) {
                        if (listener != null) {
                            listener.onEvent(eventId, param);
                        }
                    }
                });
                if (msg.what == MSG_SHOW_DIALOG_BUTTONS && msg.arg1 != 0) {
                    controller.showDialog(this, texts[1], texts[0], msg.arg1);
                } else {
                    controller.showDialog(this, texts[1], texts[0]);
                }
                return true;
            default:
                onHandleMessage(msg);
                return false;
        }
    }

    /** The messages that the base doesn't handle, for subclasses. */
    protected void onHandleMessage(Message msg) {
    }

    public CoverFragmentManager getCoverFragmentManager() {
        return mFragmentManager;
    }

    public WindowControl getWindowControl() {
        return mControl;
    }

    @Override
    public void onBackPressed() {
        if (mFragmentManager != null && mFragmentManager.onBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    /** The menu key goes to the top cover fragment first. */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && mFragmentManager != null && mFragmentManager.onMenuOpened()) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // ---------------------------------------------------------------- dialogs

    public AlertDialogController getAlertDialogController() {
        if (mAlertDialogController == null) {
            mAlertDialogController = new AlertDialogController();
        }
        return mAlertDialogController;
    }

    /**
     * The listener, and the parameter handed back to it, of the next alert that a
     * {@link #MSG_SHOW_DIALOG} or {@link #MSG_SHOW_DIALOG_BUTTONS} message shows.
     */
    public void setDialogEventListener(IDefaultFooterListener listener, Object param) {
        mDialogEventListener = listener;
        mDialogEventParam = param;
    }

    /** The parameter handed back to the listener of the next alert. */
    public void setDialogParam(Object param) {
        mDialogEventParam = param;
    }

    /** The cancel listener, and its tag, of the progress dialog shown next. */
    public void setDialogListener(APP.ProgressDialogListener listener, Object tag) {
        mDialogProgressListener = listener;
        mDialogProgressTag = tag;
    }

    public APP.ProgressDialogListener getDialogProgressListener() {
        return mDialogProgressListener;
    }

    public void showProgressDialog(String msg) {
        if (isFinishing()) {
            return;
        }
        if (mProgressDialogHelper == null) {
            mProgressDialogHelper = new ProgressDialogHelper(this);
        }
        mProgressDialogHelper.setDialogListener(mDialogProgressListener, mDialogProgressTag);
        mProgressDialogHelper.showDialog(msg, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialogProgressListener = null;
                mDialogProgressTag = null;
            }
        });
    }

    public void hideProgressDialog() {
        if (mProgressDialogHelper != null) {
            mProgressDialogHelper.dismissDialog();
        }
        mDialogProgressListener = null;
        mDialogProgressTag = null;
    }

    public boolean isDialogProgressShown() {
        return mProgressDialogHelper != null && mProgressDialogHelper.isShowing();
    }

    /** Whether an alert or the progress dialog is on screen. */
    public boolean isShowDialog() {
        return isDialogProgressShown()
                || (mAlertDialogController != null && mAlertDialogController.isShowing());
    }

    public void tryDismissDialog() {
        if (mAlertDialogController != null) {
            mAlertDialogController.dismiss();
        }
        if (mListDialogHelper != null) {
            mListDialogHelper.tryDimissAlertDialog();
        }
        hideProgressDialog();
    }

    // ---------------------------------------------------------------- toolbar

    /**
     * Takes the toolbar of the layout (id {@code titlebar_stub}): its back button goes to
     * {@link #onNavigationClick}, its menu to {@link #onToolMenuItemClick}, then
     * {@link #assembleToolbar()} fills it.
     */
    protected void initToolbar() {
        View view = findViewById(R.id.titlebar_stub);
        if (!(view instanceof ZYToolbar)) {
            return;
        }
        mToolbar = (ZYToolbar) view;
        if (isThemeToolbar()) {
            mToolbar.onThemeChanged(true);
        }
        mToolbar.setImmersive(isTransparentStatusBarAble());
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationClick(v);
            }
        });
        mToolbar.setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onToolMenuItemClick(item);
            }
        });
        assembleToolbar();
    }

    /** Whether the toolbar takes the theme's title bar look. */
    protected boolean isThemeToolbar() {
        return true;
    }

    public void assembleToolbar() {
    }

    public void onNavigationClick(View view) {
        onBackPressed();
    }

    public boolean onToolMenuItemClick(MenuItem item) {
        return false;
    }

    // ---------------------------------------------------------------- window

    /** Whether the layout may reach under a translucent status bar. */
    protected boolean isSupportTranslucentBar() {
        return true;
    }

    public boolean isTransparentStatusBarAble() {
        return isSupportTranslucentBar() && Build.VERSION.SDK_INT >= 19;
    }

    /** Whether the night theme applies to this activity. */
    protected boolean isSupportNight() {
        return true;
    }

    /** Whether the start ad may show over this activity when the app comes back. */
    protected boolean isSupportStartShowAd() {
        return true;
    }

    /** Whether this activity shows a book's pages. */
    public boolean isReadingPage() {
        return false;
    }

    /** The views at the bottom of the screen that the navigation bar must not cover. */
    public ArrayList<View> getBottomView() {
        return null;
    }

    /** Called after each layout pass of the window. */
    protected void onGlobalLayoutChanged(View view) {
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        onCustomMultiWindowChanged(isInMultiWindowMode);
    }

    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        APP.isInMultiWindowMode = isInMultiWindowMode;
    }

    /** Called after the night mode was switched; the top cover fragment is told too. */
    public void onNightChanged() {
        if (mFragmentManager != null && mFragmentManager.getTopFragment() != null) {
            mFragmentManager.getTopFragment().onNightChanged();
        }
    }

    /** The night shadow laid over the whole window, added to it on first use. */
    public NightShadowView getNightShadowView() {
        if (mNightShadowView == null) {
            mNightShadowView = new NightShadowView(this);
            ((ViewGroup) getWindow().getDecorView()).addView(mNightShadowView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mNightShadowView;
    }

    /** Closes the welcome screen once the screen it opened is shown. */
    public void closeWelcomeActivity() {
        if (APP.welcomeActivity != null) {
            APP.welcomeActivity.finish();
            APP.welcomeActivity = null;
        }
    }

    /** Tells the user when there is no storage card to keep books on. */
    public void alertSdcard() {
        if (!StorageUtil.hasSdcard()) {
            APP.showDialog_OK(APP.getString(R.string.no_sdcard), APP.getString(R.string.tip_sdcard_error), null, null);
        }
    }

    /**
     * When a book was open here for a minute or more, the shelf refreshes the week's reading time
     * the next time it shows it.
     */
    protected void dealWithRefreshReadTime() {
        if (mStartOpenBookTime > 0 && System.currentTimeMillis() - mStartOpenBookTime >= 60 * 1000L) {
            APP.mNeedRefreshReadTime = true;
        }
        mStartOpenBookTime = 0;
    }

    /** Whether the device shows a navigation bar. */
    public boolean phoneHasNav() {
        return DeviceInfor.hasNavigationBar(getApplicationContext());
    }

    public boolean isScreenPortrait() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Reading in full screen with the system bars hidden (Android 4.4 and later). */
    public boolean isEnableImmersive() {
        return Build.VERSION.SDK_INT >= 19 && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive;
    }

    public void showSystemStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    public void hideSystemStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hideSoftInput(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /** The reading brightness of the current (day or night) setting, or the system's. */
    public void setBrightnessToConfig() {
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        boolean night = config.isNightMode();
        boolean auto = night ? config.mEnableAutoBrightnessForNight : config.mEnableAutoBrightness;
        if (auto) {
            setBrightnessToSystem();
        } else {
            setWindowBrightness(Math.max(MIN_BRIGHTNESS, night ? config.mBrightnessForNight : config.mBrightness));
        }
    }

    public void setBrightnessToSystem() {
        setWindowBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    private void setWindowBrightness(float brightness) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = Math.min(1f, brightness);
        getWindow().setAttributes(params);
    }

    /** Keeps the screen on until {@link #offScreenOn()}. */
    public void setScreenOn() {
        mHandler.removeCallbacks(mScreenOffRunnable);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void offScreenOn() {
        mHandler.removeCallbacks(mScreenOffRunnable);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Keeps the screen on for a while from now; with {@link #mForceScreenOn} it stays on.
     */
    public void restScreenOn() {
        setScreenOn();
        if (!mForceScreenOn) {
            mHandler.postDelayed(mScreenOffRunnable, SCREEN_ON_DURATION);
        }
    }

    // ---------------------------------------------------------------- fragment results

    /** The fragments that started an activity for a result, by request code. */
    private final SparseArray<BaseFragment> mResultFragments = new SparseArray<>();

    /**
     * Starts an activity for a fragment that this activity drives by hand; the result goes back
     * to that fragment's onActivityResult.
     */
    public void startActivityForResult(BaseFragment fragment, Intent intent, int requestCode, Bundle options) {
        mResultFragments.put(requestCode, fragment);
        startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseFragment fragment = mResultFragments.get(requestCode);
        mResultFragments.remove(requestCode);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ---------------------------------------------------------------- back gesture

    /** Whether a swipe to the right from the left edge closes the activity. */
    protected boolean isEnableGuesture() {
        return true;
    }

    public void setGuestureEnable(boolean enable) {
        mGuestureEnable = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mGuestureEnable && isEnableGuesture() && mGestureDetector != null) {
            mGestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    private class BackGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            int width = getWindow().getDecorView().getWidth();
            float dx = e2.getX() - e1.getX();
            float dy = Math.abs(e2.getY() - e1.getY());
            // From the left tenth of the screen, over a third of its width, mostly sideways.
            if (e1.getX() < width / 10f && dx > width / 3f && dx > dy * 2 && velocityX > 0) {
                onBackPressed();
                return true;
            }
            return false;
        }
    }
}
