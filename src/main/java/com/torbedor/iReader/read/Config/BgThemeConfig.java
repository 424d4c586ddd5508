/*
 * Builds a theme's background color, font color and background image settings from its name,
 * keeping the user theme in step with Config_UserStore. load copies the user theme from the store
 * and gives each built-in name a fixed color pair. The setters change this object and, only for
 * the user theme, write the value back and save the store.
 */
package com.torbedor.iReader.read.Config;

/**
 * 阅读主题的底色、字色与背景图。内置主题按文件名取值；"theme_user" 取自 Config_UserStore，修改后写回。
 */
public class BgThemeConfig {

	public static final String THEME_USER = "theme_user";

	/**
	 * Name of the theme; after a fallback it holds THEME_DEFAULT, not the name that was asked for.
	 */
	public String file;
	public int bgColor;
	public int fontColor;
	public boolean useBgImg;
	public String bgImgPath;

	private BgThemeConfig(String file, int bgColor, int fontColor) {
		this.file = file;
		this.bgColor = bgColor;
		this.fontColor = fontColor;
	}

	/** 未知的主题名按默认主题 */
	public static BgThemeConfig load(String name) {
		// The user theme copies the store's current values, so store changes must be made before
		// load to show.
		if (THEME_USER.equals(name)) {
			Config_UserStore store = ConfigMgr.getInstance().getConfig_UserStore();
			BgThemeConfig config = new BgThemeConfig(name, store.mBgColor, store.mFontColor);
			config.useBgImg = store.mUseBgImg;
			config.bgImgPath = store.mBgImagePath;
			return config;
		}
		if ("theme_bg2".equals(name)) return new BgThemeConfig(name, 0xFFE9DDC2, 0xFF3A2E1E);
		if ("theme_bg3".equals(name)) return new BgThemeConfig(name, 0xFFDDE9F4, 0xFF2B3A4A);
		if ("theme_bg_huyan".equals(name)) return new BgThemeConfig(name, 0xFFCCE8CF, 0xFF2E3B2F);
		if ("theme_bg_yejian7".equals(name)) return new BgThemeConfig(name, 0xFF000000, 0xFF4A4A4A);
		// Exact names are tested before this prefix; null skips it and falls to the default.
		if (name != null && name.startsWith(Config_Read.THEME_NIGHT_PREFIX)) return new BgThemeConfig(name, 0xFF1A1A1A, 0xFF5C5C5C);
		return new BgThemeConfig(Config_Read.THEME_DEFAULT, 0xFFF6F1E7, 0xFF333333);
	}

	/** 背景图路径；对 "theme_user" 同时保存 */
	public void setImgPath(String path) {
		bgImgPath = path;
		// Built-in themes keep the path only in memory; only the user theme persists it.
		if (THEME_USER.equals(file)) {
			Config_UserStore store = ConfigMgr.getInstance().getConfig_UserStore();
			store.mBgImagePath = path;
			store.save();
		}
	}

	public void setUseBgImg(boolean use) {
		useBgImg = use;
		if (THEME_USER.equals(file)) {
			Config_UserStore store = ConfigMgr.getInstance().getConfig_UserStore();
			store.mUseBgImg = use;
			store.save();
		}
	}
}
