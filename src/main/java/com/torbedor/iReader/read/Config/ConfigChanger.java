/*
 * Applies one reading setting per call. Each method sets the field on ConfigMgr's Config_Read,
 * Config_UserStore or Config_General and saves it, then pushes the change into LayoutCore when an
 * engine was given. Custom colors, spacings and paddings go into the user store first, and then
 * the current theme, style or layout switches to the "theme_user" entry. Flag-type toggles reach
 * the engine together through applyFlags. Brightness, page-turn, scroll and speech settings are
 * only saved.
 */
package com.torbedor.iReader.read.Config;

import android.util.DisplayMetrics;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Core.RenderConfig;

/**
 * 修改阅读设置：每项改动写入 ConfigMgr 的设置并保存；带排版引擎构造时，主题、字体、样式和版式的改动也立即交给引擎，
 * 调用者随后刷新页面。滚屏、翻页效果等由调用者自己交给引擎的设置这里只保存。
 */
public class ConfigChanger {

	/**
	 * Null when built with no engine; every change is then only stored.
	 */
	private final LayoutCore mCore;

	public ConfigChanger() {
		this(null);
	}

	public ConfigChanger(LayoutCore core) {
		mCore = core;
	}

	/**
	 * Fetched from ConfigMgr on each call, so edits go to whatever object it currently holds.
	 */
	private static Config_Read read() {
		return ConfigMgr.getInstance().getReadConfig();
	}

	private static Config_UserStore userStore() {
		return ConfigMgr.getInstance().getConfig_UserStore();
	}

	public RenderConfig getRenderConfig() {
		return read().buildRenderConfig();
	}

	// ------------------------------------------------------------------ 外观

	public void sizeTo(int size) {
		read().mFontSize = size;
		read().save("FontSize", size);
		if (mCore != null) mCore.setConfigFontSize(size);
	}

	/** type 0 为正文（中文）字体，1 为西文字体 */
	public void fontFamilyTo(String fontName, int type) {
		// Any type other than 1 sets the main font.
		Config_Read rc = read();
		if (type == 1) {
			rc.mFontEnFamily = fontName;
			rc.save("FontEnFamily", fontName);
			if (mCore != null) mCore.setConfigFontEnFamily(fontName);
		} else {
			rc.mFontFamily = fontName;
			rc.save("FontFamily", fontName);
			if (mCore != null) mCore.setConfigFontFamily(fontName);
		}
	}

	public void themeTo(String themeFile) {
		Config_Read rc = read();
		rc.mUseTheme = themeFile;
		rc.save("UseTheme", themeFile);
		// Unknown names load the default theme, while mUseTheme keeps the name that was given.
		rc.mRead_Theme = BgThemeConfig.load(themeFile);
		applyTheme();
	}

	/**
	 * Sends both colors and the image settings of the loaded theme; without an engine nothing is
	 * sent.
	 */
	private void applyTheme() {
		BgThemeConfig theme = read().mRead_Theme;
		if (mCore != null) {
			mCore.setConfigBg(theme.bgColor, theme.bgImgPath, theme.useBgImg);
			mCore.setConfigFontColor(theme.fontColor);
		}
	}

	/** 自定义底色：写入用户外观，不再用背景图 */
	public void bgColorTo(int color) {
		Config_UserStore store = userStore();
		store.mBgColor = color;
		store.mUseBgImg = false;
		store.save();
		// themeTo reloads the user theme from the store, so the store fields must be set first or
		// the old color would come back.
		themeTo(BgThemeConfig.THEME_USER);
	}

	public void fontColorTo(int color) {
		Config_UserStore store = userStore();
		store.mFontColor = color;
		store.save();
		// Also changes the loaded theme in memory, whichever theme it is, so applyTheme sends the
		// new color without a reload.
		read().mRead_Theme.fontColor = color;
		applyTheme();
	}

	/** 自定义背景图；null 表示去掉背景图 */
	public void bgImgTo(String path) {
		Config_UserStore store = userStore();
		store.mBgImagePath = path;
		// A null path also turns the image off; a new path leaves the on/off choice as it was.
		if (path == null) store.mUseBgImg = false;
		store.save();
		BgThemeConfig theme = read().mRead_Theme;
		theme.bgImgPath = path;
		if (path == null) theme.useBgImg = false;
		applyTheme();
	}

	public void useBgImg(boolean use) {
		Config_UserStore store = userStore();
		store.mUseBgImg = use;
		store.save();
		// Sets the loaded theme too, so applyTheme sends the new flag.
		read().mRead_Theme.useBgImg = use;
		applyTheme();
	}

	/**
	 * 夜间模式：打开时记下当前日间主题并换成上次的夜间主题，关闭时换回日间主题。isFineBook 时版式不由设置决定，只换主题。
	 */
	public void enableNightMode(boolean night, boolean isFineBook) {
		Config_General general = ConfigMgr.getInstance().getGeneralConfig();
		Config_Read rc = read();
		// The general night flag is set before any theme switch.
		general.changeNight(night);
		if (night) {
			// themeTo overwrites mUseTheme, so the day theme is recorded first; when isNightMode
			// already holds, the record is left alone.
			if (!rc.isNightMode()) general.changeReadStyleRec(rc.mUseTheme);
			themeTo(rc.mReadNightTheme);
		} else if (rc.isNightMode()) {
			// Turning night off while not in night mode changes only the general flag.
			themeTo(general.mReadStyleRec);
		}
	}

	public void styleTo(String styleFile) {
		Config_Read rc = read();
		rc.mUseStyle = styleFile;
		rc.save("UseStyle", styleFile);
		rc.mRead_Style = ReadStyle.load(styleFile);
		applyStyle();
	}

	private void applyStyle() {
		ReadStyle style = read().mRead_Style;
		if (mCore != null) {
			// Inner line spacing is half the style's line spacing, so 1.2 gives 0.6; section
			// spacing goes to both inner and outer.
			mCore.setConfigLineSpaceInnerPer(style.mLineSpace * 0.5f);
			mCore.setConfigLineSpacePer(style.mLineSpace);
			mCore.setConfigSectSpaceInnerPer(style.mSectSpace);
			mCore.setConfigSectSpacePer(style.mSectSpace);
		}
	}

	/** 自定义行距：写入用户外观，当前样式改为自定义 */
	public void lineSpaceTo(float space) {
		Config_UserStore store = userStore();
		store.mLineSpace = space;
		store.save();
		// The store is saved first because styleTo switches to the user style right after.
		styleTo(BgThemeConfig.THEME_USER);
	}

	public void sectSpaceTo(float space) {
		Config_UserStore store = userStore();
		store.mSectSpace = space;
		store.save();
		styleTo(BgThemeConfig.THEME_USER);
	}

	/**
	 * @param type 0 横排，1 竖排
	 * @param isFineBookFlag 与 isFineBook 任一为真时书籍自带版式，设置只保存不交给引擎
	 */
	public void layoutTo(String layoutFile, int type, boolean isFineBookFlag, boolean isFineBook) {
		Config_Read rc = read();
		rc.mUseLayout = layoutFile;
		rc.save("UseLayout", layoutFile);
		rc.mRead_Layout = ReadLayout.load(layoutFile, type);
		// Book-supplied layouts keep their own padding: the choice is stored but not sent.
		if (!isFineBookFlag && !isFineBook) applyLayout();
	}

	private void applyLayout() {
		if (mCore == null) return;
		// Padding comes from the render config built from the read settings just stored.
		RenderConfig cfg = getRenderConfig();
		mCore.setConfigPadding(cfg.getPaddingLeft(), cfg.getPaddingTop(), cfg.getPaddingRight(), cfg.getPaddingBottom());
	}

	/** 自定义左右边距（像素），存为英寸 */
	public void paddingLRTo(int paddingPx, boolean isFineBook) {
		Config_UserStore store = userStore();
		// Stored in inches so the padding keeps its physical size across screens: 48 px at xdpi
		// 320 gives 0.15.
		store.mPaddingLR = pixelToIn(paddingPx);
		store.save();
		// Keeps the current orientation and passes false for the first flag, so only isFineBook
		// can hold the layout back.
		layoutTo(BgThemeConfig.THEME_USER, read().mIsVLayout ? 1 : 0, false, isFineBook);
	}

	public void paddingTBTo(int paddingPx, boolean isFineBook) {
		Config_UserStore store = userStore();
		store.mPaddingTB = pixelToIn(paddingPx);
		store.save();
		layoutTo(BgThemeConfig.THEME_USER, read().mIsVLayout ? 1 : 0, false, isFineBook);
	}

	private static float pixelToIn(int px) {
		DisplayMetrics dm = APP.getAppContext().getResources().getDisplayMetrics();
		// An integer px divided by a float dpi, so the result keeps its fraction.
		return px / dm.xdpi;
	}

	/** 横排/竖排，版式随之重新载入 */
	public void changeHVLayout(boolean vertical) {
		Config_Read rc = read();
		rc.mIsVLayout = vertical;
		rc.save("IsVLayout", vertical);
		// The layout name stays the same; only its orientation variant is reloaded.
		rc.mRead_Layout = ReadLayout.load(rc.mUseLayout, vertical ? 1 : 0);
		// Sends only the enable flags; padding is sent by applyLayout, which this method does not
		// call.
		applyFlags();
	}

	/** 繁体显示 */
	public void changeLauguage(boolean traditional) {
		read().mLanguage = traditional;
		read().save("Language", traditional);
		// The engine takes 1 for traditional and 0 otherwise.
		if (mCore != null) mCore.setConfigLanguage(traditional ? 1 : 0);
	}

	// ------------------------------------------------------------------ 亮度

	public void brightnessTo(float brightness) {
		// Brightness values are only saved; the engine is not told.
		read().mBrightness = brightness;
		read().save("Brightness", brightness);
	}

	public void neightBrightnessTo(float brightness) {
		read().mBrightnessForNight = brightness;
		read().save("BrightnessForNight", brightness);
	}

	public void enableAutoBrightness(boolean enable) {
		read().mEnableAutoBrightness = enable;
		read().save("EnableAutoBrightness", enable);
	}

	public void enableNeightAutoBrightness(boolean enable) {
		read().mEnableAutoBrightnessForNight = enable;
		read().save("EnableAutoBrightnessForNight", enable);
	}

	// ------------------------------------------------------------------ 翻页、滚屏与朗读（调用者交给引擎）

	public void turnBookEffectTo(int mode) {
		read().mBookEffectMode = mode;
		read().save("BookEffectMode", mode);
	}

	public void readModeTo(Config_Read.ReadMode mode) {
		read().mReadMode = mode;
		// Stored by enum constant name, so renaming a constant loses the saved value.
		read().save("ReadMode", mode.name());
	}

	public void autoScrollEffectTo(int mode) {
		read().mAutoScrollMode = mode;
		read().save("AutoScrollMode", mode);
	}

	public void autoScrollSpeedTo(int speed) {
		read().mAutoScrollSpeed = speed;
		read().save("AutoScrollSpeed", speed);
	}

	public void screenDirectionTo(int direction) {
		read().mScreenDirection = direction;
		read().save("ScreenDirection", direction);
	}

	public void ttsModeTo(int mode) {
		read().mTTSMode = mode;
		read().save("TTSMode", mode);
	}

	public void ttsSpeedTo(int speed) {
		read().mTTSSpeed = speed;
		read().save("TTSSpeed", speed);
	}

	public void ttsVoiceLocalTo(String voice) {
		// Saving is left to Config_Read's own method.
		read().changeTTSVoiceLocalTo(voice);
	}

	public void ttsVoiceOnlineTo(String voice) {
		read().changeTTSVoiceOnlineTo(voice);
	}

	// ------------------------------------------------------------------ 阅读设置页的开关

	public void restMindTimeTo(int minutes) {
		read().mRestMindTime = minutes;
		read().save("RestMindTime", minutes);
	}

	public void restReadProgStyleTo(int style) {
		read().mCustomReadProgStyle = style;
		read().save("CustomReadProgStyle", style);
	}

	public void customLightUpTimeTo(int minutes) {
		read().mCustomLightUpTime = minutes;
		read().save("CustomLightUpTime", minutes);
	}

	public void enableProtectEyes(boolean enable) {
		read().mProtectEyes = enable;
		read().save("ProtectEyes", enable);
	}

	public void enableCloud(boolean enable) {
		read().mEnableAutoCloud = enable;
		read().save("EnableAutoCloud", enable);
	}

	public void enableChmZoom(boolean enable) {
		read().mEnableChmZoom = enable;
		read().save("EnableChmZoom", enable);
		// Toggles that feed getEnableFlag call applyFlags right after saving; the others are only
		// saved.
		applyFlags();
	}

	public void enableFullScreenNextPage(boolean enable) {
		read().mEnableFullScreenNextPage = enable;
		read().save("EnableFullScreenNextPage", enable);
	}

	public void enableGlobalRealBook(boolean enable) {
		read().mEnableRealBook = enable;
		read().save("EnableRealBook", enable);
		applyFlags();
	}

	public void enableShowBatteryNumber(boolean enable) {
		read().mEnableShowBatteryNumber = enable;
		read().save("EnableShowBatteryNumber", enable);
		applyFlags();
	}

	public void enableShowTopInfoBar(boolean enable) {
		read().mEnableShowTopInfobar = enable;
		read().save("EnableShowTopInfobar", enable);
		applyFlags();
	}

	public void enableShowBottomInfoBar(boolean enable) {
		read().mEnableShowBottomInfobar = enable;
		read().save("EnableShowBottomInfobar", enable);
		applyFlags();
	}

	public void enableShowImmersive(boolean enable) {
		read().mEnableShowImmersive = enable;
		read().save("EnableShowImmersive", enable);
	}

	public void enableShowSysBar(boolean enable) {
		read().mEnableShowSysBar = enable;
		read().save("EnableShowSysBar", enable);
	}

	public void enableTwoPage(boolean enable) {
		read().mEnableTwoPage = enable;
		read().save("EnableTwoPage", enable);
		applyFlags();
	}

	public void enableVolumeKey(boolean enable) {
		read().mEnableVolumeKey = enable;
		read().save("EnableVolumeKey", enable);
	}

	public void disableAnimation(boolean disable) {
		Config_General general = ConfigMgr.getInstance().getGeneralConfig();
		// Stored in the general config, not the read config.
		general.mDisableAnimation = disable;
		general.save("DisableAnimation", disable);
	}

	private void applyFlags() {
		// All flags go as one value from getEnableFlag, so a single toggle resends the others
		// unchanged.
		if (mCore != null) mCore.setConfigEnableFlag(read().getEnableFlag());
	}
}
