package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

/** @Description 应用配置的 SharePreference 操作类，每次写入立即提交 */
public class SPHelper {

	public static final String SHAREPREFERENCES_NAME = "com.torbedor.iReader.SPHelper";

	/** 想法（段评）开关 */
	private static final String KEY_IDEA_SWITCH = "idea_switch";

	private static SPHelper instance;
	private SharedPreferences prefs;

	private SPHelper() {
	}

	public static SPHelper getInstance() {
		if (instance == null) {
			synchronized (SPHelper.class) {
				if (instance == null) {
					instance = new SPHelper();
				}
			}
		}
		return instance;
	}

	private synchronized SharedPreferences prefs() {
		if (prefs == null) {
			prefs = APP.getAppContext().getSharedPreferences(SHAREPREFERENCES_NAME, APP.getPreferenceMode());
		}
		return prefs;
	}

	public String getString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	@SuppressLint("ApplySharedPref")
	public void setString(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	@SuppressLint("ApplySharedPref")
	public void setInt(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public long getLong(String key, long defValue) {
		return prefs().getLong(key, defValue);
	}

	@SuppressLint("ApplySharedPref")
	public void setLong(String key, long value) {
		prefs().edit().putLong(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	@SuppressLint("ApplySharedPref")
	public void setBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	/** 想法默认打开 */
	public boolean isIdeaSwitchOn() {
		return getBoolean(KEY_IDEA_SWITCH, true);
	}

	public void setIdeaSwitch(boolean on) {
		setBoolean(KEY_IDEA_SWITCH, on);
	}
}
