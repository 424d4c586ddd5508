/*
 * Replaces only a view's top padding with a themed dimension in pixels and keeps the other three
 * sides. It is marked dynamic for ViewThemeAttrs.applyDyncAttr.
 */
package com.torbedor.iReader.theme.entity;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class PaddingTopAttr extends ThemeAttr {
    public PaddingTopAttr() {
    }

    @Override
    public void apply(View view, boolean refrsh) {
        if (RES_TYPE_NAME_DIMEN.equals(attrValueTypeName)) {
            int paddingTop = ThemeManager.getInstance().getDimensionPixelSize(attrValueRefId);
            view.setPadding(view.getPaddingLeft(), paddingTop, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    @Override
    public boolean isDyncAttr() {
        return true;
    }
}
