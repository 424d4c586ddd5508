/*
 * Colours the area behind a translucent status bar, and a translucent navigation bar, by laying
 * plain views over the window's decor view. The constructor builds both views hidden and adds them
 * to the decor view at once. The setters then only switch their visibility or background. The
 * status view always exists, while the navigation view exists only when the window's flags allow
 * it.
 */
package com.torbedor.iReader.app.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Colours the area behind a translucent status bar (and navigation bar) with a plain view of the
 * bar's height laid over the window's decor view.
 */
public class SystemBarTintManager {

    /**
     * Created in every case, so the status setters need no null check.
     */
    private final View mStatusBarTintView;
    private View mNavBarTintView;

    public SystemBarTintManager(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        Resources res = activity.getResources();

        mStatusBarTintView = new View(activity);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, getSystemDimen(res, "status_bar_height"));
        statusParams.gravity = Gravity.TOP;
        mStatusBarTintView.setLayoutParams(statusParams);
        // Starts hidden; nothing shows until setStatusBarTintEnabled(true) is called.
        mStatusBarTintView.setVisibility(View.GONE);
        // The TOP gravity in the FrameLayout params pins the view to the top edge of the decor
        // view.
        decorView.addView(mStatusBarTintView);

        // The navigation bar shows the window only when the window asked for a translucent one.
        int flags = activity.getWindow().getAttributes().flags;
        int navHeight = getSystemDimen(res, "navigation_bar_height");
        // When the flag is missing, or no navigation bar height resource resolves, mNavBarTintView
        // stays null.
        if ((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0 && navHeight > 0) {
            mNavBarTintView = new View(activity);
            FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, navHeight);
            navParams.gravity = Gravity.BOTTOM;
            mNavBarTintView.setLayoutParams(navParams);
            mNavBarTintView.setVisibility(View.GONE);
            decorView.addView(mNavBarTintView);
        }
    }

    private static int getSystemDimen(Resources res, String name) {
        // getIdentifier returns 0 when the platform has no such dimen, so the view gets a height
        // of 0 and takes no space.
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        // This does nothing when the constructor built no navigation view.
        if (mNavBarTintView != null) {
            mNavBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setStatusBarTintColor(int color) {
        mStatusBarTintView.setBackgroundColor(color);
    }

    public void setStatusBarTintResource(int res) {
        // Replaces any colour set through setStatusBarTintColor; whichever call comes last wins.
        mStatusBarTintView.setBackgroundResource(res);
    }
}
