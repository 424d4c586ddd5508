/*
 * Wraps one named SharedPreferences file, opened lazily through the application context, for
 * reading and writing string values. Each getter and setter opens the file first if needed. Writes
 * are committed at once and are refused once the file on disk has grown past 2 KB. Clearing
 * deletes the file and also empties the in-memory values.
 */
package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

/** @Description 配置信息 SharePreference 操作类 */
public final class PrefsStore {

	public static final String SHAREPREFERENCES_NAME = "iReaderServer.xml";
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private static PrefsStore instance = null;
	
	public PrefsStore() {
	}

	/**
	 * Every call takes the class lock, creating the instance on the first call and returning the
	 * shared one after that.
	 */
	public static PrefsStore getInstance() {
			synchronized (PrefsStore.class) {
				if (instance == null) {
					instance = new PrefsStore();
				} else {
					return instance;
				}
			}
			return instance;
	}
	
	public void init() {
		ensureInitialized();
	}
	

	@SuppressLint("ApplySharedPref")
	public void clearALL() {
		try {
			String tempPath = PATH.getSharePrefsDir() + SHAREPREFERENCES_NAME;
			FILE.delete(tempPath);
			// prefs is set only by an earlier get, set or init call; before that this line throws,
			// and the catch swallows it after the file delete has already run.
			prefs.edit().clear().commit();
		} catch (Exception e) {
		}

	}

	@SuppressLint("CommitPrefEdits")
	private void ensureInitialized() {
		if (prefs == null) {
			prefs = IreaderApplication.getInstance().getSharedPreferences(
					SHAREPREFERENCES_NAME, APP.getPreferenceMode());
			editor = prefs.edit();
		}

	}

	public synchronized String getString(String key, String defValue) {
		ensureInitialized();
		return prefs.getString(key, defValue);
	}

	public synchronized boolean setString(String key, String value) {
		ensureInitialized();
		String filePath = PATH.getSharePrefsDir() + SHAREPREFERENCES_NAME;
		long size = FILE.getSize(filePath);
		// Files over 2048 bytes reject the write and return false: a 2100-byte file refuses every
		// new key, while a 2000-byte file accepts one.
		if(size > 2 * 1024){
			return false;
		} else {
			editor.putString(key, value);
			// commit writes synchronously before returning, so the size check on the next call
			// sees the file that this write produced.
			editor.commit();
			return true;
		}
	}
}
