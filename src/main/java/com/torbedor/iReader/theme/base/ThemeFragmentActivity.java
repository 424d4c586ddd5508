/*
 * Installs a SkinLayoutFactory on an AppCompatActivity's inflater and keeps the activity
 * registered with ThemeManager from onCreate to onDestroy. Theme changes re-apply the recorded
 * attributes and then reset the status bar mode. getLayoutInflater returns the inflater stored by
 * onCreate or by setlayoutInflater, and falls back to the platform one while none is stored.
 */
package com.torbedor.iReader.theme.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.theme.loader.SkinLayoutFactory;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Field;

import statusbar.StatusBarHelper;

@SuppressLint("Registered")
public class ThemeFragmentActivity extends AppCompatActivity implements IAddThemeView, OnThemeChangedListener {
    private SkinLayoutFactory themeFactory;
    private LayoutInflater inflater;

    public ThemeFragmentActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so AppCompat's own Factory2 is already on the inflater when
        // it is read below and handed to SkinLayoutFactory.
        super.onCreate(savedInstanceState);
        LOG.time("ThemeFragmentActivity 1");
        ThemeManager.getInstance().attach(this);
        // While inflater is still null, the override below returns super's inflater, so the
        // factory is installed on the activity's real inflater.
        inflater = getLayoutInflater();
        themeFactory = new SkinLayoutFactory(inflater, inflater.getFactory2());
        try {
            // mFactorySet is reset because AppCompat has already set a factory, and a second
            // setFactory2 would otherwise throw IllegalStateException. A failure here is printed
            // and onCreate continues.
            Field field = LayoutInflater.class.getDeclaredField("mFactorySet");
            field.setAccessible(true);
            field.setBoolean(inflater, false);

            inflater.setFactory2(themeFactory);
            Util.setField(inflater, "mFactory2", themeFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOG.time("ThemeFragmentActivity 2");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ThemeManager.getInstance().detach(this);
        // clear runs after detach, so no theme change reaches the factory once its records are
        // dropped.
        themeFactory.clear();
    }

    /**
     * @param view      需要皮肤的组件
     * @param attrName  设置上的属性 ：background
     * @param attrValue 控件设置的值
     */
    @Override
    public void addThemeView(View view, String attrName, int attrValue) {
        themeFactory.addThemeView(this, view, attrName, attrValue);
    }


    @Override
    public void addThemeView(OnThemeChangedListener listener) {
        themeFactory.addThemeView(listener);
    }

    @Override
    public void onThemeChanged(boolean refrsh) {
        themeFactory.applyTheme(refrsh);
        // The status bar mode is reset after the attributes are applied, using whether ThemeUtil
        // reports that a status cover is needed.
        StatusBarHelper.setStatusBarMode(this, ThemeUtil.needAddStatusCover());
    }

    /**
     * 主要用于重新设置LayoutInflater
     *
     * @param layoutInflater
     */
    public void setlayoutInflater(LayoutInflater layoutInflater) {
        // Only replaces the inflater returned by getLayoutInflater. The factory installed in
        // onCreate is not moved onto the new inflater.
        inflater = layoutInflater;
    }


    @NonNull
    @Override
    public LayoutInflater getLayoutInflater() {
        LayoutInflater layoutInflater = inflater != null ? inflater : super.getLayoutInflater();
        return layoutInflater;
    }
}
