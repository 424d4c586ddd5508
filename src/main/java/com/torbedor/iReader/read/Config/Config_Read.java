/*
 * Holds the reading settings in public fields. load reads each one with a default, then builds the
 * theme, style and layout objects from the chosen names. The change, enable and set methods update
 * one field and commit it through save. getEnableFlag and buildRenderConfig turn the loaded values
 * into the bit mask and the RenderConfig the layout engine takes, so both need load to have run
 * first.
 */
package com.torbedor.iReader.read.Config;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.read.Core.RenderConfig;

/**
 * 阅读设置，存在 SharedPreferences "ReadSetting" 里，键为字段名去掉前缀 m（如 mAutoScrollMode 存为 "AutoScrollMode"）。
 * 字段由 load() 读出；changeXxx/enableXxx/setXxx 改一项并立即保存。
 */
public class Config_Read {

	public static final String PREFS_NAME = "ReadSetting";
	/** 夜间主题的文件名前缀 */
	public static final String THEME_NIGHT_PREFIX = "theme_bg_yejian";
	public static final String THEME_DEFAULT = "theme_bg1";
	public static final String STYLE_DEFAULT = "style_normal";
	public static final String LAYOUT_DEFAULT = "layout_normal";
	/** 还没选过朗读音色，朗读插件报告音色后取第一个 */
	public static final String TTS_VOICE_UNSET = "##_##_##";

	/** getEnableFlag 的各位 */
	public static final int FLAG_SHOW_TOP_INFOBAR = 1;
	/**
	 * Each flag is a separate bit, so any mix can be ORed into one int; the highest, 1 << 7, is
	 * 128.
	 */
	public static final int FLAG_SHOW_BOTTOM_INFOBAR = 1 << 1;
	public static final int FLAG_SHOW_BATTERY_NUMBER = 1 << 2;
	public static final int FLAG_SHOW_POSITION_BY_PAGE = 1 << 3;
	public static final int FLAG_TWO_PAGE = 1 << 4;
	public static final int FLAG_REAL_BOOK = 1 << 5;
	public static final int FLAG_CHM_ZOOM = 1 << 6;
	public static final int FLAG_VERTICAL_LAYOUT = 1 << 7;

	/** 翻页阅读或滚动阅读 */
	public enum ReadMode {
		Read, Scroll
	}

	/**
	 * Stored under the key ReadMode as the constant's name.
	 */
	public ReadMode mReadMode;
	public String mUseTheme;
	public String mUseStyle;
	public String mUseLayout;
	/** 最近用过的夜间主题 */
	public String mReadNightTheme;
	/**
	 * These three are set at the end of load from mUseTheme, mUseStyle and mUseLayout. Assigning
	 * the name fields alone does not rebuild them.
	 */
	public BgThemeConfig mRead_Theme;
	public ReadStyle mRead_Style;
	public ReadLayout mRead_Layout;

	public int mFontSize;
	public String mFontFamily;
	public String mFontEnFamily;
	public boolean mEnableEpubChangeFont;
	public boolean mLanguage;
	/**
	 * Also sets the layout orientation: load passes it to ReadLayout.load as type 1, which swaps
	 * horizontal and vertical padding, and getEnableFlag sets FLAG_VERTICAL_LAYOUT from it.
	 */
	public boolean mIsVLayout;
	public int mMiddleRidgeWidth;

	public int mBookEffectMode;
	public int mScreenDirection;
	public int mAutoScrollMode;
	public int mAutoScrollSpeed;
	public float mBrightness;
	public float mBrightnessForNight;
	public boolean mEnableAutoBrightness;
	public boolean mEnableAutoBrightnessForNight;
	public boolean mProtectEyes;
	public boolean mProtectEyesPop;
	public int mProtectEyesColor;
	public int mProtectEyesIntensity;
	public int mProtectEyesDim;
	public int mRestMindTime;
	public int mCustomLightUpTime;
	public int mCustomReadProgStyle;
	public int mCustomReadProgressMode;

	public boolean mEnableShowSysBar;
	public boolean mEnableShowImmersive;
	public boolean mEnableShowTopInfobar;
	public boolean mEnableShowBottomInfobar;
	public boolean mEnableShowBatteryNumber;
	public boolean mEnableShowPositionByPage;
	public boolean mEnableTwoPage;
	public boolean mEnableRealBook;
	public boolean mEnableFullScreenNextPage;
	public boolean mEnableVolumeKey;
	public boolean mEnableChmZoom;
	public boolean mEnableAutoCloud;
	public boolean mEnableSendIdeaOnlyForself;
	public boolean mEnableBitmapEdger;
	public int mEbk3CacheChapLen;

	public int mTTSMode;
	public int mTTSSpeed;
	public String mTTSVoiceL;
	public String mTTSVoiceO;
	public String mTTSNameL;
	public String mTTSNameO;

	public int mBookShelfSortMode;
	public int mCartoonReadMode;
	public int mComicReadMode;
	public boolean mCartoonSensorEnable;
	public boolean mCartoonNetAlertEnable;
	public boolean mCartoonDoubleClickZoomable;
	public boolean mCartoonDanmuOpened;


	static SharedPreferences prefs() {
		return APP.getAppContext().getSharedPreferences(PREFS_NAME, APP.getPreferenceMode());
	}

	public synchronized void load() {
		SharedPreferences p = prefs();
		// Each getter falls back to its default when the key is absent, as on a first run or after
		// reset.
		mUseTheme = p.getString("UseTheme", THEME_DEFAULT);
		mUseStyle = p.getString("UseStyle", STYLE_DEFAULT);
		mUseLayout = p.getString("UseLayout", LAYOUT_DEFAULT);
		mReadNightTheme = p.getString("ReadNightTheme", THEME_NIGHT_PREFIX);
		mFontSize = p.getInt("FontSize", 24);
		mFontFamily = p.getString("FontFamily", "");
		mFontEnFamily = p.getString("FontEnFamily", "\u8ddf\u968f\u4e2d\u6587");
		mEnableEpubChangeFont = p.getBoolean("EnableEpubChangeFont", false);
		mLanguage = p.getBoolean("Language", false);
		mIsVLayout = p.getBoolean("IsVLayout", false);
		mMiddleRidgeWidth = p.getInt("MiddleRidgeWidth", 20);
		mBookEffectMode = p.getInt("BookEffectMode", 0);
		// The stored string must match a ReadMode constant name exactly. For any other string,
		// valueOf throws IllegalArgumentException and load stops here.
		mReadMode = ReadMode.valueOf(p.getString("ReadMode", ReadMode.Read.name()));
		mScreenDirection = p.getInt("ScreenDirection", 0);
		mAutoScrollMode = p.getInt("AutoScrollMode", 0);
		mAutoScrollSpeed = p.getInt("AutoScrollSpeed", 50);
		mBrightness = p.getFloat("Brightness", 0.5f);
		mBrightnessForNight = p.getFloat("BrightnessForNight", 0.2f);
		mEnableAutoBrightness = p.getBoolean("EnableAutoBrightness", true);
		mEnableAutoBrightnessForNight = p.getBoolean("EnableAutoBrightnessForNight", true);
		mProtectEyes = p.getBoolean("ProtectEyes", false);
		mProtectEyesPop = p.getBoolean("ProtectEyesPop", true);
		mProtectEyesColor = p.getInt("ProtectEyesColor", 0);
		mProtectEyesIntensity = p.getInt("ProtectEyesIntensity", 30);
		mProtectEyesDim = p.getInt("ProtectEyesDim", 0);
		mRestMindTime = p.getInt("RestMindTime", 0);
		mCustomLightUpTime = p.getInt("CustomLightUpTime", 5);
		mCustomReadProgStyle = p.getInt("CustomReadProgStyle", 0);
		mCustomReadProgressMode = p.getInt("CustomReadProgressMode", 0);
		mEnableShowSysBar = p.getBoolean("EnableShowSysBar", false);
		mEnableShowImmersive = p.getBoolean("EnableShowImmersive", true);
		mEnableShowTopInfobar = p.getBoolean("EnableShowTopInfobar", true);
		mEnableShowBottomInfobar = p.getBoolean("EnableShowBottomInfobar", true);
		mEnableShowBatteryNumber = p.getBoolean("EnableShowBatteryNumber", false);
		mEnableShowPositionByPage = p.getBoolean("EnableShowPositionByPage", false);
		mEnableTwoPage = p.getBoolean("EnableTwoPage", false);
		mEnableRealBook = p.getBoolean("EnableRealBook", true);
		mEnableFullScreenNextPage = p.getBoolean("EnableFullScreenNextPage", false);
		mEnableVolumeKey = p.getBoolean("EnableVolumeKey", true);
		mEnableChmZoom = p.getBoolean("EnableChmZoom", false);
		mEnableAutoCloud = p.getBoolean("EnableAutoCloud", true);
		mEnableSendIdeaOnlyForself = p.getBoolean("EnableSendIdeaOnlyForself", false);
		mEnableBitmapEdger = p.getBoolean("EnableBitmapEdger", true);
		mEbk3CacheChapLen = p.getInt("Ebk3CacheChapLen", 3);
		mTTSMode = p.getInt("TTSMode", 0);
		mTTSSpeed = p.getInt("TTSSpeed", 50);
		mTTSVoiceL = p.getString("TTSVoiceL", TTS_VOICE_UNSET);
		mTTSVoiceO = p.getString("TTSVoiceO", TTS_VOICE_UNSET);
		mTTSNameL = p.getString("TTSNameL", "");
		mTTSNameO = p.getString("TTSNameO", "");
		mBookShelfSortMode = p.getInt("BookShelfSortMode", 3);
		mCartoonReadMode = p.getInt("CartoonReadMode", 0);
		mComicReadMode = p.getInt("ComicReadMode", 0);
		mCartoonSensorEnable = p.getBoolean("CartoonSensorEnable", false);
		mCartoonNetAlertEnable = p.getBoolean("CartoonNetAlertEnable", true);
		mCartoonDoubleClickZoomable = p.getBoolean("CartoonDoubleClickZoomable", true);
		mCartoonDanmuOpened = p.getBoolean("CartoonDanmuOpened", true);
		// These run last because they read mUseTheme, mUseStyle, mUseLayout and mIsVLayout, which
		// are set above. For the user entry, ReadStyle.load and ReadLayout.load fetch
		// Config_UserStore through ConfigMgr.getInstance, so the user store must already be
		// loaded. Unknown style or layout names fall back to the standard ones.
		mRead_Theme = BgThemeConfig.load(mUseTheme);
		mRead_Style = ReadStyle.load(mUseStyle);
		mRead_Layout = ReadLayout.load(mUseLayout, mIsVLayout ? 1 : 0);
	}

	/** 清空保存的阅读设置，回到默认值 */
	@SuppressLint("ApplySharedPref")
	public synchronized void reset() {
		// The synchronous commit lands before the reload, and the theme, style and layout objects
		// are rebuilt from the default names.
		prefs().edit().clear().commit();
		load();
	}

	@SuppressLint("ApplySharedPref")
	synchronized void save(String key, Object value) {
		SharedPreferences.Editor e = prefs().edit();
		if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			e.putInt(key, (Integer) value);
		} else if (value instanceof Float) {
			e.putFloat(key, (Float) value);
		} else {
			e.putString(key, value == null ? null : String.valueOf(value));
		}
		e.commit();
	}

	public boolean isNightMode() {
		// Null gives false. A theme counts as night by prefix alone: theme_bg_yejian7 gives true,
		// theme_bg1 gives false.
		return mUseTheme != null && mUseTheme.startsWith(THEME_NIGHT_PREFIX);
	}

	public boolean isImmersive() {
		// True only when the setting is on and DeviceInfor reports that the device can go
		// immersive.
		return mEnableShowImmersive && DeviceInfor.isCanImmersive(APP.getAppContext());
	}

	/** 记下所选的夜间主题 */
	public void changeReadNight(String themeFile) {
		// Stores the choice only; mUseTheme and mRead_Theme stay as they are.
		mReadNightTheme = themeFile;
		save("ReadNightTheme", themeFile);
	}

	public void setBookShelfSortMode(int mode) {
		mBookShelfSortMode = mode;
		// The int is autoboxed to Integer, so save stores it with putInt and load reads it back
		// with getInt.
		save("BookShelfSortMode", mode);
	}

	public void setCartoonReadMode(int mode) {
		mCartoonReadMode = mode;
		save("CartoonReadMode", mode);
	}

	public void setComicReadMode(int mode) {
		mComicReadMode = mode;
		save("ComicReadMode", mode);
	}

	public boolean isCartoonDanmuOpened() {
		return mCartoonDanmuOpened;
	}

	public void changeCartoonDanmu(boolean opened) {
		mCartoonDanmuOpened = opened;
		// The boolean is boxed to Boolean, which takes save's putBoolean branch and matches the
		// getBoolean in load.
		save("CartoonDanmuOpened", opened);
	}

	public void enableCartoonSensorEnable(boolean enable) {
		mCartoonSensorEnable = enable;
		save("CartoonSensorEnable", enable);
	}

	public void enableCartoonNetworkAlert(boolean enable) {
		mCartoonNetAlertEnable = enable;
		save("CartoonNetAlertEnable", enable);
	}

	public void enableCartoonDoubleClickZoom(boolean enable) {
		mCartoonDoubleClickZoomable = enable;
		save("CartoonDoubleClickZoomable", enable);
	}

	public void changeTTSVoiceLocalTo(String voice) {
		mTTSVoiceL = voice;
		// Strings take save's putString branch. Passing null removes the key, so the next load
		// gives TTS_VOICE_UNSET again.
		save("TTSVoiceL", voice);
	}

	public void changeTTSVoiceOnlineTo(String voice) {
		mTTSVoiceO = voice;
		save("TTSVoiceO", voice);
	}

	public void changeTTSVoiceNameLocalTo(String name) {
		mTTSNameL = name;
		save("TTSNameL", name);
	}

	public void changeTTSVoiceNameOnlineTo(String name) {
		mTTSNameO = name;
		save("TTSNameO", name);
	}

	/** 交给排版引擎的开关位 */
	public int getEnableFlag() {
		// Example: with the defaults (top bar, bottom bar and real-book on, the rest off) the mask
		// is 1 | 2 | 32 = 35.
		int flag = 0;
		if (mEnableShowTopInfobar) flag |= FLAG_SHOW_TOP_INFOBAR;
		if (mEnableShowBottomInfobar) flag |= FLAG_SHOW_BOTTOM_INFOBAR;
		if (mEnableShowBatteryNumber) flag |= FLAG_SHOW_BATTERY_NUMBER;
		if (mEnableShowPositionByPage) flag |= FLAG_SHOW_POSITION_BY_PAGE;
		if (mEnableTwoPage) flag |= FLAG_TWO_PAGE;
		if (mEnableRealBook) flag |= FLAG_REAL_BOOK;
		if (mEnableChmZoom) flag |= FLAG_CHM_ZOOM;
		if (mIsVLayout) flag |= FLAG_VERTICAL_LAYOUT;
		return flag;
	}

	/** 由当前主题、样式、版式和字体设置得出的排版参数；边距从英寸换算为像素 */
	public RenderConfig buildRenderConfig() {
		// load must have run: before it, mRead_Theme, mRead_Style and mRead_Layout are null and
		// would throw here.
		RenderConfig rc = new RenderConfig();
		DisplayMetrics dm = APP.getAppContext().getResources().getDisplayMetrics();
		rc.setFontSize(mFontSize);
		// The same size also goes in as the default size.
		rc.setDefFontSize(mFontSize);
		rc.setFontFamily(mFontFamily);
		rc.setFontEnFamily(mFontEnFamily);
		rc.setBgColor(mRead_Theme.bgColor);
		rc.setFontColor(mRead_Theme.fontColor);
		rc.isUseBgImgPath(mRead_Theme.useBgImg);
		rc.setBgImgPath(mRead_Theme.bgImgPath);
		rc.setLineSpace(mRead_Style.mLineSpace);
		rc.setSectSapce(mRead_Style.mSectSpace);
		rc.setIndentWidth(mRead_Style.mIndentWidth);
		// Indent turns on only for a positive width. ReadStyle starts every style at 2, so indent
		// is on unless that field has been changed.
		rc.setEnableIndent(mRead_Style.mIndentWidth > 0);
		// Left and right both take the layout's horizontal values, and top and bottom take its
		// vertical ones, so the page is symmetric. For vertical text these values arrive already
		// swapped by ReadLayout.load.
		rc.setPaddingLeft(inToPixel(mRead_Layout.padding_Left, dm));
		rc.setPaddingRight(inToPixel(mRead_Layout.padding_Left, dm));
		rc.setPaddingTop(inToPixel(mRead_Layout.padding_Top, dm));
		rc.setPaddingBottom(inToPixel(mRead_Layout.padding_Top, dm));
		rc.setMarginLeft(inToPixel(mRead_Layout.margin_Left, dm));
		rc.setMarginRight(inToPixel(mRead_Layout.margin_Left, dm));
		rc.setMarginTop(inToPixel(mRead_Layout.margin_Top, dm));
		rc.setMarginBottom(inToPixel(mRead_Layout.margin_Top, dm));
		rc.setEnableShowTopInfoBar(mEnableShowTopInfobar);
		rc.setEnableShowBottomInfoBar(mEnableShowBottomInfobar);
		// The info bar as a whole shows when either the top or the bottom bar is on.
		rc.setIsShowInfoBar(mEnableShowTopInfobar || mEnableShowBottomInfobar);
		rc.IsRealBookMode(mEnableRealBook);
		return rc;
	}

	/**
	 * applyDimension multiplies the inches by the display's xdpi, and the cast truncates. At 320
	 * dpi, 0.2 in gives 64 px and the 0.02 in margin gives 6 px (6.4 truncated).
	 */
	static int inToPixel(float inches, DisplayMetrics dm) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, inches, dm);
	}
}
