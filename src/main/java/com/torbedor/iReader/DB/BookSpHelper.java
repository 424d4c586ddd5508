/*
 * Keeps small per-book values in one SharedPreferences file through a lazily built singleton;
 * PreferenceStore gets the app context and this file name, and removeKey deletes an entry from
 * that same file directly.
 */
package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;

import com.torbedor.iReader.app.APP;

/** @Description 按书籍记录的小数据（章节数、提示是否显示等），键里带书籍 id */
public class BookSpHelper extends PreferenceStore {

	public static final String SHAREPREFERENCES_NAME = "com.torbedor.iReader.BookSpHelper";

	private static BookSpHelper instance;

	private BookSpHelper() {
		super(APP.getAppContext(), SHAREPREFERENCES_NAME);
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

	/** 同名的 SharedPreferences 在进程里是同一个对象，删除对本类的读取立即可见 */
	@SuppressLint("ApplySharedPref")
	public synchronized void removeKey(String key) {
		// commit writes to disk before returning, unlike apply, so the removal is stored once
		// removeKey returns.
		APP.getAppContext().getSharedPreferences(SHAREPREFERENCES_NAME, APP.getPreferenceMode()).edit().remove(key).commit();
	}
}
