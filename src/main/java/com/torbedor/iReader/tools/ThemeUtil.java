package com.torbedor.iReader.tools;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.xincao.midu.R;

/** Backgrounds of the current theme, from ThemeManager. */
public class ThemeUtil {

	public static Drawable getThemeBackground() {
		return ThemeManager.getInstance().getDrawable(R.drawable.theme_global_view_background);
	}

	public static Drawable getTitleBarBackground() {
		return getThemeBackground();
	}

	public static void setViewBackground(View view) {
		if (view != null) {
			view.setBackgroundDrawable(getTitleBarBackground());
		}
	}

	public static Drawable getStatusBarBackground() {
		return ThemeManager.getInstance().getDrawable(R.drawable.theme_statusbar_background_other);
	}

	public static Drawable getContentBackground() {
		return new ColorDrawable(ThemeManager.getInstance().getColor(R.color.theme_window_background_color));
	}

	/** The default theme's light bars need the dark status bar mode; skins and night don't. */
	public static boolean needAddStatusCover() {
		return ThemeManager.getInstance().isDefaultTheme();
	}
}
