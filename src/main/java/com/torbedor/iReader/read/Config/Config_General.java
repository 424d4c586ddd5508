/*
 * Keeps the general app settings in public fields. load reads each one from the GeneralSetting
 * preferences with a default, and each change method sets one field and writes it at once through
 * save. reset wipes the file and reloads, so every field drops back to its default.
 */
package com.torbedor.iReader.read.Config;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.ITheme;

/**
 * 应用的通用设置（夜间模式、皮肤、书架分类、应用锁等），存在 SharedPreferences "GeneralSetting" 里，
 * 键为字段名去掉前缀 m。
 */
public class Config_General {

	public static final String PREFS_NAME = "GeneralSetting";

	public boolean mEnableNight;
	/** 切到夜间前所用的日间主题 */
	public String mReadStyleRec;
	public boolean mAutoNightSwitch;
	public String mReaderSkin;
	public String mBookShlefCurrClass;
	public String mBookShlefClassList;
	public boolean mDisableAnimation;
	public boolean mEnableAppLock;
	public String mAppLockPassword;
	public boolean mEnableCommunityTip;
	public boolean mEnablePush;
	public boolean mAutoDownloadFont;

	/**
	 * Opened on each call with the app's preference mode, so this class keeps no handle to the
	 * file.
	 */
	static SharedPreferences prefs() {
		return APP.getAppContext().getSharedPreferences(PREFS_NAME, APP.getPreferenceMode());
	}

	public synchronized void load() {
		SharedPreferences p = prefs();
		mEnableNight = p.getBoolean("EnableNight", false);
		// Defaults to the standard day theme, Config_Read.THEME_DEFAULT.
		mReadStyleRec = p.getString("ReadStyleRec", Config_Read.THEME_DEFAULT);
		mAutoNightSwitch = p.getBoolean("AutoNightSwitch", false);
		mReaderSkin = p.getString("ReaderSkin", ITheme.DEFAULT_SKIN_NAME);
		mBookShlefCurrClass = p.getString("BookShlefCurrClass", "\u4e66\u67b6");
		mBookShlefClassList = p.getString("BookShlefClassList", "");
		mDisableAnimation = p.getBoolean("DisableAnimation", false);
		mEnableAppLock = p.getBoolean("EnableAppLock", false);
		// Null here means no password is stored.
		mAppLockPassword = p.getString("AppLockPassword", null);
		mEnableCommunityTip = p.getBoolean("EnableCommunityTip", true);
		mEnablePush = p.getBoolean("EnablePush", true);
		mAutoDownloadFont = p.getBoolean("AutoDownloadFont", true);
	}

	/** 清空保存的通用设置，回到默认值 */
	@SuppressLint("ApplySharedPref")
	public synchronized void reset() {
		// commit writes synchronously, so the reload below reads the cleared file, and every
		// getter falls back to its default.
		prefs().edit().clear().commit();
		load();
	}

	@SuppressLint("ApplySharedPref")
	synchronized void save(String key, Object value) {
		SharedPreferences.Editor e = prefs().edit();
		if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else {
			e.putString(key, value == null ? null : String.valueOf(value));
		}
		e.commit();
	}

	/**
	 * Each change method sets the field before writing, so readers of the field see the new value
	 * even if the write fails.
	 */
	public void changeNight(boolean enable) {
		mEnableNight = enable;
		save("EnableNight", enable);
	}

	public void changeReadStyleRec(String theme) {
		mReadStyleRec = theme;
		save("ReadStyleRec", theme);
	}

	public void changeReaderSkinTo(String skin) {
		mReaderSkin = skin;
		save("ReaderSkin", skin);
	}

	public void changeBookShelfClassList(String classList) {
		mBookShlefClassList = classList;
		save("BookShlefClassList", classList);
	}

	public void changeAppLockSwitch(boolean enable) {
		mEnableAppLock = enable;
		save("EnableAppLock", enable);
	}

	public void changeAppLockPassword(String password) {
		mAppLockPassword = password;
		save("AppLockPassword", password);
	}
}
