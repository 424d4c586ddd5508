package com.torbedor.iReader.theme.listener;

/**
 * Told by ThemeManager and SkinLayoutFactory when the theme changes, so the listener re-reads its
 * themed resources.
 */
public interface OnThemeChangedListener {

    void onThemeChanged(boolean refresh);
}
