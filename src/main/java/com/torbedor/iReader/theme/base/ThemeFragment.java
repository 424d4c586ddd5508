/*
 * Routes a fragment's view inflation through a SkinLayoutFactory and passes theme callbacks on to
 * it. onAttach prepares an inflater, installs the factory on it and registers the fragment with
 * ThemeManager. onGetLayoutInflater then hands that inflater to the fragment, so its views pass
 * through the factory. addThemeView and onThemeChanged need onAttach to have run, because
 * themeFactory is created there.
 */
package com.torbedor.iReader.theme.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.theme.loader.SkinLayoutFactory;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Field;

public class ThemeFragment extends Fragment implements IAddThemeView, OnThemeChangedListener {
    private SkinLayoutFactory themeFactory;
    private LayoutInflater inflater;

    public ThemeFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An inflater given earlier through setLayoutInflater is kept. Otherwise a clone bound to
        // the activity is made, so the activity's own inflater is left as it was.
        if (inflater == null) {
            inflater = LayoutInflater.from(activity).cloneInContext(activity);
        }
        if (themeFactory == null) {
            // The inflater's existing Factory2 goes to the SkinLayoutFactory constructor. The
            // factory is built once and reused if the fragment attaches again.
            themeFactory = new SkinLayoutFactory(inflater, inflater.getFactory2());
        }
        // LayoutInflater throws IllegalStateException when a factory is set a second time, so its
        // private mFactorySet flag is cleared first. If a reflective step fails, the rest of the
        // try is skipped and attach continues.
        try {
            Field field = LayoutInflater.class.getDeclaredField("mFactorySet");
            field.setAccessible(true);
            field.setBoolean(inflater, false);

            inflater.setFactory2(themeFactory);
            Util.setField(inflater, "mFactory2", themeFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ThemeManager.getInstance().attach(this);

    }

    /**
     * @param view      需要皮肤的组件
     * @param attrName  设置上的属性 ：background
     * @param attrValue 控件设置的值
     */
    @Override
    public void addThemeView(View view, String attrName, int attrValue) {
        themeFactory.addThemeView(getActivity(), view, attrName, attrValue);
    }


    @Override
    public void addThemeView(OnThemeChangedListener listener) {
        themeFactory.addThemeView(listener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ThemeManager.getInstance().detach(this);
        themeFactory.clear();
    }

    @Override
    public void onThemeChanged(boolean refrsh) {
        themeFactory.applyTheme(refrsh);
    }


    public void setLayoutInflater(LayoutInflater layoutInflater) {
        inflater = layoutInflater;
    }


    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        // This is the inflater prepared in onAttach, so views the fragment inflates go through
        // themeFactory.
        return inflater;
    }

}
