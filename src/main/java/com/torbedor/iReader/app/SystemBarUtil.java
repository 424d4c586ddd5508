/*
 * Static helpers for system bar appearance. Visibility helpers take an immersive path when the
 * read config enables it and the device supports it; otherwise they use simpler flags, but only on
 * devices that report a navigation bar. getSystemBar turns on translucent status and returns a
 * SystemBarTintManager on API 19+, which callers later recolour with setSystemBarTheme or toggle
 * with setSystemBarEnabled. Navigation bar colour comes from a stored default, set by
 * setDefaultNavigationBarColor and blended toward black in night mode.
 * adjustNavigationBarColorForDayOrNightMode applies it to the window that holds a NightShadow
 * layout.
 */
package com.torbedor.iReader.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import app.color.ThemeColorHelper;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivityBase;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;

/**
 * 管理状态栏和navigationbar功能
 */
public class SystemBarUtil {
    private static final String nightModeViewTag = "night_mode_view_tag";
    /**
     * White until setDefaultNavigationBarColor is called on API 21+;
     * adjustNavigationBarColorForDayOrNightMode reads it in both modes.
     */
    private static int defaultNavigationBarColor = Color.WHITE;

    public SystemBarUtil() {
    }

    /**
     * Each branch replaces the decor view's whole visibility value instead of adding flags; only
     * the showing branch also sets window flags first.
     */
    public static void setNavVisibility(boolean visibility, Activity act) {
        int newVis = 1792;
        if (!visibility) {
            newVis = 5894;
            act.getWindow().getDecorView().setSystemUiVisibility(newVis);
        } else {
            act.getWindow().setFlags(2048, 2048);
            act.getWindow().getDecorView().setSystemUiVisibility(newVis);
        }
    }

    public static void openNavigationBar(Activity act) {
        // Both conditions must hold for the immersive path; a device with neither immersive
        // support nor a navigation bar is left unchanged.
        if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive && DeviceInfor.isCanImmersive(act.getApplicationContext())) {
            setNavVisibility(true, act);
        } else if (DeviceInfor.hasNavigationBar(act.getApplicationContext())) {
            act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public static void closeNavigationBar(Activity act) {
        if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive && DeviceInfor.isCanImmersive(act.getApplicationContext())) {
            setNavVisibility(false, act);
        } else if (DeviceInfor.hasNavigationBar(act.getApplicationContext())) {
            act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * Same as the single-argument form, except that on non-immersive devices with a navigation
     * bar, full selects a larger flag set.
     */
    public static void closeNavigationBar(Activity act, boolean full) {
        if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive && DeviceInfor.isCanImmersive(act.getApplicationContext())) {
            setNavVisibility(false, act);
        } else if (DeviceInfor.hasNavigationBar(act.getApplicationContext())) {
            int flags = 1;
            if (full) {
                flags = 4357;
            }

            act.getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    public static SystemBarTintManager getSystemBar(Activity act) {
        SystemBarTintManager systemBar = null;
        try {
            // Wraps the two-argument form and turns any failure into null; null is also returned
            // below API 19.
            systemBar = getSystemBar(act, false);
        } catch (Throwable e) {
        }
        return systemBar;
    }

    public static SystemBarTintManager getSystemBar(Activity act, boolean isTXT) {
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                setTranslucentStatus(true, act);
                SystemBarTintManager mTintManager = new SystemBarTintManager(act);
                mTintManager.setStatusBarTintEnabled(true);
                mTintManager.setNavigationBarTintEnabled(true);
                // The theme background colour is used only for the TXT case and only when nonzero;
                // every other case uses the read menu colour resource.
                if (isTXT && ThemeColorHelper.mCurrBg != 0) {
                    mTintManager.setStatusBarTintColor(ThemeColorHelper.mCurrBg);
                } else {
                    mTintManager.setStatusBarTintResource(R.color.read_menu_bg);
                }
                // The tint colour is configured but left disabled; callers switch it on later with
                // setSystemBarEnabled.
                mTintManager.setStatusBarTintEnabled(false);
                return mTintManager;
            }
        } catch (Throwable e) {

        }
        return null;
    }

    public static void setSystemBarNoFull(Activity act) {
        if (Build.VERSION.SDK_INT >= 19) {
            // Undoes the translucent status bit that getSystemBar sets.
            setTranslucentStatus(false, act);
        }
    }

    public static void setSystemBarTheme(SystemBarTintManager mTintManager) {
        if (Build.VERSION.SDK_INT >= 19 && mTintManager != null) {
            // A zero mCurrBg means no theme colour is set, so the resource colour is used.
            if (ThemeColorHelper.mCurrBg == 0) {
                mTintManager.setStatusBarTintResource(R.color.read_menu_bg);
            } else {
                mTintManager.setStatusBarTintColor(ThemeColorHelper.mCurrBg);
            }
        }
    }

    public static void setSystemBarEnabled(SystemBarTintManager mTintManager, boolean enabled) {
        try {
            if (Build.VERSION.SDK_INT >= 19 && mTintManager != null) {
                mTintManager.setStatusBarTintEnabled(enabled);
            }
        } catch (Throwable e) {

        }
    }

    @TargetApi(19)
    @SuppressWarnings("deprecation")
    private static void setTranslucentStatus(boolean on, Activity act) {
        // Read-modify-write of the window attributes: only the translucent status bit changes,
        // other flags are kept, and setAttributes is needed for the change to take effect.
        Window win = act.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    public static void setNavigationBarColor(Window window,
                                             int navigationBarColor) {
        // Below API 21 the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(navigationBarColor);
        }
    }

    /**
     * 设置默认导航栏颜色，夜间模式下在此颜色基础上混合黑色
     */
    public static void setDefaultNavigationBarColor(int navigationBarColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            defaultNavigationBarColor = navigationBarColor;
    }

    /**
     * 根据日间/夜间模式调整NightShadow布局所在窗口的导航栏颜色
     */
    public static void adjustNavigationBarColorForDayOrNightMode(ViewGroup bodyView) {

        boolean isCurWindowOfActivity = true;
        // Only NightShadow layouts attached to a window qualify, and only on API 21+.
        boolean canSettingNabigationBarColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bodyView != null && bodyView.isAttachedToWindow()
                && (bodyView instanceof NightShadowFrameLayout
                || bodyView instanceof NightShadowLinearLayout
                || bodyView instanceof NightShadowRelativeLayout);

        if (!canSettingNabigationBarColor) {
            return;
        }

        Activity curActivity;

        // Prefers the activity that owns the view's context; for other contexts it falls back to
        // the app's current activity.
        if (bodyView.getContext() instanceof Activity) {
            curActivity = (Activity) bodyView.getContext();

        } else {

            curActivity = APP.getCurrActivity();
        }

        if (curActivity == null) {
            return;
        }

        View appContentView = bodyView.getRootView();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || appContentView == null || !appContentView.isAttachedToWindow()) {
            return;

        }

        // The root view's mWindow field is read reflectively; anything other than a Window ends
        // the method. A window that differs from the activity's own, such as a dialog's, clears
        // isCurWindowOfActivity.
        Object objWindow = Util.getField(appContentView, "mWindow");
        Window curWindow;
        if (objWindow instanceof Window) {
            curWindow = (Window) objWindow;
            isCurWindowOfActivity = curWindow == curActivity.getWindow();
        } else {
            return;
        }

        // BookBrowser下不设置导航条颜色
        if (curActivity instanceof Activity_BookBrowser_TXT || curActivity instanceof ActivityCartoon
                || curActivity instanceof Activity_BookBrowser_HTML || curActivity.getClass().getName().equals("com.torbedor.iReader.PDF2.ui.ActivityPDF2") || curActivity instanceof ActivityBookBrowserNotebook) {
            // Reader activities keep their own navigation bar colour, but other windows shown over
            // them are still recoloured.
            if (isCurWindowOfActivity) {
                return;
            }
        }

        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            //********************* 夜间模式 *********************

            //alpha:0.6 的黑色
            int nightModeNavigationBarColor = ColorUtils.blendARGB(defaultNavigationBarColor, Color.BLACK, 0.6f);
            // App lock and icon edit activities are skipped in both modes.
            if (!(curActivity instanceof AppLockActivityBase) && !(curActivity instanceof ActivityUploadIconEdit)) {
                setNavigationBarColor(curWindow, nightModeNavigationBarColor);
            }
        } else {
            //********************* 日间模式 *********************
            if (!(curActivity instanceof AppLockActivityBase) && !(curActivity instanceof ActivityUploadIconEdit)) {
                setNavigationBarColor(curWindow, defaultNavigationBarColor);
            }
        }
    }
}
