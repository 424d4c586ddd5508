/*
 * Wraps one named SharedPreferences file with typed getters and setters that load the file lazily
 * on first access and share one Editor. Each synchronized setter puts a value and commits at once;
 * setValue only stages a string and returns this, so calls can be chained before save commits them
 * together.
 */
package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

/**
 * 文件存储的工具类
 */

public class PreferenceStore {

    private String prefName;
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    private Context context;

    public PreferenceStore(Context context, String prefName) {
        this.context = context;
        this.prefName = prefName;
    }


    /**
     * prefs and editor are assigned together on the first call only; the mode comes from
     * APP.getPreferenceMode.
     */
    @SuppressLint("CommitPrefEdits")
    private void initPrefs() {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefName,APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }


    public synchronized String getString(String strKey, String defaultValue) {
        initPrefs();
        return prefs.getString(strKey, defaultValue);
    }

    public synchronized void setString(String strKey, String strValue) {
        initPrefs();
        editor.putString(strKey, strValue);
        // commit writes synchronously on the calling thread; its boolean result is ignored here
        // and in the other setters.
        editor.commit();
    }

    public synchronized int getInt(String strKey, int defaultValue) {
        initPrefs();
        return prefs.getInt(strKey, defaultValue);
    }

    public synchronized void setInt(String strKey, int iValue) {
        initPrefs();
        editor.putInt(strKey, iValue);
        editor.commit();
    }

    public synchronized long getLong(String strKey, long defaultValue) {
        initPrefs();
        return prefs.getLong(strKey, defaultValue);
    }

    public synchronized void setLong(String strKey, long dwValue) {
        initPrefs();
        editor.putLong(strKey, dwValue);
        editor.commit();
    }

    public synchronized float getFloat(String strKey, float defaultValue) {
        initPrefs();
        return prefs.getFloat(strKey, defaultValue);
    }

    public synchronized void seFloat(String strKey, float iValue) {
        initPrefs();
        editor.putFloat(strKey, iValue);
        editor.commit();
    }

    public synchronized boolean getBoolean(String strKey, boolean defaultValue) {
        initPrefs();
        return prefs.getBoolean(strKey, defaultValue);
    }

    public synchronized void setBoolean(String strKey, boolean bValue) {
        initPrefs();
        editor.putBoolean(strKey, bValue);
        editor.commit();
    }

    /**
     * Not synchronized; because the editor is shared, a value staged here is also written by the
     * next commit from any setter, even before save.
     */
    public PreferenceStore setValue(String strKey, String strValue) {
        initPrefs();
        editor.putString(strKey, strValue);
        return this;
    }

    /**
     * editor is assigned only in initPrefs, so this must follow some other call on the same store.
     */
    public void save() {
        editor.commit();
    }
}
