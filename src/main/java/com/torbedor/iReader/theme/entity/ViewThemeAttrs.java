/*
 * Holds the theme attributes recorded for one view and applies them. The view is held weakly, so a
 * view that has been collected is skipped rather than kept alive. Each apply method runs only when
 * refrsh is true or themeMode overlaps ThemeManager's current mode. apply runs every attribute,
 * applyImmedialte runs only the non-dynamic ones, and applyDyncAttr runs only the dynamic ones.
 */
package com.torbedor.iReader.theme.entity;

import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ViewThemeAttrs {
    public WeakReference<View> view;

    public int themeMode;
    public List<ThemeAttr> attrs = new ArrayList<ThemeAttr>();

    public ViewThemeAttrs() {
    }

    public void apply(boolean refrsh) {
        if (attrs != null && attrs.size() > 0) {
            // Mode test example: themeMode 2 against manager mode 1 gives 2 & 1 = 0, so nothing is
            // applied unless refrsh is true. An empty list also does nothing.
            if (refrsh || ((themeMode & ThemeManager.getInstance().getThemeMode()) != 0)) {
                boolean fullRefresh = refrsh;
                for (ThemeAttr at : attrs) {
                    if (view != null && view.get() != null) {
                        // This path passes refrsh on unchanged, while the two split paths below
                        // always pass true.
                        at.apply(view.get(), fullRefresh);
                    }
                }
            }
        }
    }

    public void clear() {
        if (attrs != null) {
            attrs.clear();
        }
    }

    /**
     * True as soon as one non-null attribute reports isDyncAttr. A null or empty list gives false.
     */
    public boolean hasDyncAttr() {
        if (attrs != null) {
            for (ThemeAttr at : attrs) {
                if (at != null && at.isDyncAttr()) {
                    return true;
                }
            }
        }

        return false;
    }

    public void applyImmedialte(boolean refrsh) {
        if (attrs != null && attrs.size() > 0) {
            if (refrsh || ((themeMode & ThemeManager.getInstance().getThemeMode()) != 0)) {
                for (ThemeAttr at : attrs) {
                    // Dynamic attributes, which are layout size and padding, are left for
                    // applyDyncAttr.
                    if (at != null && !at.isDyncAttr()) {
                        if (view != null && view.get() != null) {
                            at.apply(view.get(), true);
                        }
                    }
                }
            }
        }
    }

    public void applyDyncAttr(boolean refrsh) {
        if (attrs != null && attrs.size() > 0) {
            if (refrsh || ((themeMode & ThemeManager.getInstance().getThemeMode()) != 0)) {
                for (ThemeAttr at : attrs) {
                    if (at != null && at.isDyncAttr()) {
                        if (view != null && view.get() != null) {
                            at.apply(view.get(), true);
                        }
                    }
                }
            }
        }
    }
}
