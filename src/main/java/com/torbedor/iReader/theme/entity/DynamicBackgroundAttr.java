/*
 * Sets a background named indirectly by a string resource. The themed string's value is either
 * "drawable:" or "color:" followed by a resource name, which is then looked up by type.
 */
package com.torbedor.iReader.theme.entity;

import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

public class DynamicBackgroundAttr extends ThemeAttr {

    public DynamicBackgroundAttr() {
    }

    @Override
    public void apply(View view, boolean refrsh) {
        if (RES_TYPE_NAME_STRING.equals(attrValueTypeName)) {
            ThemeManager skinManager = ThemeManager.getInstance();
            String backgroundName = skinManager.getString(attrValueRefId);
            // A null or empty string, or one with any other prefix, leaves the background
            // unchanged.
            if (!TextUtils.isEmpty(backgroundName)) {
                if (backgroundName.startsWith("drawable:")) {
                    // 9 and 6 are the lengths of the two prefixes. For example, "color:page_bg"
                    // becomes the name page_bg, which is looked up as a color.
                    int id = skinManager.getIdentifier(backgroundName.substring(9), "drawable");
                    view.setBackgroundDrawable(skinManager.getDrawable(id, false));
                } else if (backgroundName.startsWith("color:")) {
                    int id = skinManager.getIdentifier(backgroundName.substring(6), "color");
                    view.setBackgroundColor(skinManager.getColor(id));
                }
            }
        }
    }
}
