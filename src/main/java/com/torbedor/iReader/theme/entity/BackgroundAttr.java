/*
 * Sets a view's background from the current theme. A color resource becomes a ColorDrawable, and a
 * drawable resource is loaded through getDrawable with false as its second argument. Any other
 * resource type leaves the background unchanged.
 */
package com.torbedor.iReader.theme.entity;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class BackgroundAttr extends ThemeAttr {
    public BackgroundAttr() {
    }

    @Override
    public void apply(View view, boolean refrsh) {
        ThemeManager skinManager = ThemeManager.getInstance();

        if (RES_TYPE_NAME_COLOR.equals(attrValueTypeName)) {
            // color
            view.setBackgroundDrawable(new ColorDrawable(skinManager.getColor(attrValueRefId)));
        } else if (RES_TYPE_NAME_DRAWABLE.equals(attrValueTypeName)) {
            Drawable bg = skinManager.getDrawable(attrValueRefId, false);
            view.setBackgroundDrawable(bg);
        }
    }
}
