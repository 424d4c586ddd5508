/*
 * Sets an ImageView's drawable from a themed drawable resource. Non-drawable values are ignored.
 */
package com.torbedor.iReader.theme.entity;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class SrcAttr extends ThemeAttr {
    public SrcAttr() {
    }

    @Override
    public void apply(View view, boolean refrsh) {
        if (RES_TYPE_NAME_DRAWABLE.equals(attrValueTypeName)) {
            ThemeManager skinManager = ThemeManager.getInstance();

            // The refrsh argument is not used. Bit 1 must be set both in this attribute's
            // themeMode and in the manager's mode: modes 3 and 1 give 1, so true, while modes 3
            // and 2 give 0, so false.
            boolean fullRefresh = (themeMode & skinManager.getThemeMode() & 1) != 0;
            Drawable bg = skinManager.getDrawable(attrValueRefId, fullRefresh);

            // The drawable is loaded even for other view types but is set only on an ImageView.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(bg);
            }
        }
    }
}
