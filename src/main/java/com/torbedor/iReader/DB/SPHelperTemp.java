package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

/** @Description 运行状态、开关、时间戳等记录的 SharePreference 操作类，每次写入立即提交 */
public class SPHelperTemp {

	public static final String SHAREPREFERENCES_NAME = "com.torbedor.iReader.SPHelperTemp";

	private static SPHelperTemp instance;
	private SharedPreferences prefs;

	private SPHelperTemp() {
	}

	public static SPHelperTemp getInstance() {
		if (instance == null) {
			synchronized (SPHelperTemp.class) {
				if (instance == null) {
					instance = new SPHelperTemp();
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

	public float getFloat(String key, float defValue) {
		return prefs().getFloat(key, defValue);
	}

	@SuppressLint("ApplySharedPref")
	public void seFloat(String key, float value) {
		prefs().edit().putFloat(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	@SuppressLint("ApplySharedPref")
	public void setBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}
}
