/*
 * Shared base for app lock screens: it turns off the translucent bar and themed toolbar, and on
 * each resume gives the toolbar a transparent background and a grey title, with a semi-transparent
 * white navigation icon.
 */
package com.torbedor.iReader.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * Description：APP加锁基类
 */
@SuppressLint("Registered")
public class AppLockActivityBase extends ActivityBase {

    public AppLockActivityBase() {
    }

    @Override
    protected boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    protected boolean isThemeToolbar() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // toolbar背景透明
        mToolbar.setBackgroundColor(0);
        // toolbar标题颜色改为灰色
        mToolbar.setTitleTextColor(Color.parseColor("#ff999999"));
    }

    @Override
    protected void setCurrAcvitity() {
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setNavigationIcon(R.drawable.titlebar_navi_icon_white);
        // Alpha 120 out of 255 leaves the icon about 47% opaque.
        mToolbar.getNavigationIcon().setAlpha(120);
    }
}
