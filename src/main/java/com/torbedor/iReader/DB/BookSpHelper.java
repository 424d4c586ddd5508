package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

/** @Description 按书籍记录的小数据（章节数、提示是否显示等），键里带书籍 id */
public class BookSpHelper {

	public static final String SHAREPREFERENCES_NAME = "com.torbedor.iReader.BookSpHelper";

	private static BookSpHelper instance;
	private SharedPreferences prefs;

	private BookSpHelper() {
	}

	public static BookSpHelper getInstance() {
		if (instance == null) {
			synchronized (BookSpHelper.class) {
				if (instance == null) {
					instance = new BookSpHelper();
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

	public int getInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	@SuppressLint("ApplySharedPref")
	public void setInt(String key, int value) {
		prefs().edit().putInt(key, value).commit();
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

	@SuppressLint("ApplySharedPref")
	public void removeKey(String key) {
		prefs().edit().remove(key).commit();
	}
}
