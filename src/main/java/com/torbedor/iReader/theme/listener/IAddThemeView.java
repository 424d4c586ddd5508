package com.torbedor.iReader.theme.listener;

import android.view.View;

/**
 * A screen whose views follow the theme: views registered here are re-themed on every change.
 */
public interface IAddThemeView {

    void addThemeView(View view, String attrName, int attrValue);

    void addThemeView(OnThemeChangedListener listener);
}
