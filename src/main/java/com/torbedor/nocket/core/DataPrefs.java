/*
 * Persists key/value settings in one private SharedPreferences file through a lazily built
 * singleton. It offers two families of accessors side by side. The plain get/set methods go
 * straight to the file through one shared Editor. The Cache methods go through the inner
 * PrefCache, which reads through and writes through the in-memory valueCache map and, after a
 * cached write, passes the key with its old and new value to every registered DataPrefObserver.
 * The context is taken from NocketDelegate when the singleton is built and is first dereferenced
 * in getPrefs.
 */
package com.torbedor.nocket.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class Name: DataPrefs
 * Func: 配置更改管理类
 **/
public class DataPrefs {

    private static final String PREFS_NAME = "nocket";

    /**
     * 设备 Socket Token
     */
    public static final String KEY_NOCKET_DEVICE = "key_nocket_socket_token";
    /**
     * 记录下心跳周期
     */
    public static final String KEY_NOCKET_HEART_BEAT_PERIOD = "key_nocket_heart_beat_period";
    /**
     * 记录下消息 Id 历史
     */
    public static final String KEY_NOCKET_MESSAGE_ID_HISTORY = "key_nocket_messid_history";

    /**
     * Captured once in the constructor; every later lookup of the preferences file uses it.
     */
    private Context context;
    private SharedPreferences prefs;
    /**
     * Shared by every plain setter and by clear; puts stay pending in it until a commit, which is
     * why each plain setter commits right after its put.
     */
    private Editor editor;
    /**
     * The static singleton keeps a Context reference; the annotation only silences the lint
     * warning about that.
     */
    @SuppressLint("StaticFieldLeak")
    private static DataPrefs instance;
    private PrefCache prefCache;
    private List<DataPrefObserver> observers;
    /**
     * Holds boxed values keyed by preference key, of whatever type was first cached for that key,
     * so a key must always be read through the same typed getCache method.
     */
    private Map<String, Object> valueCache;

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized DataPrefs getInstance() {
        if (instance == null) {
            instance = new DataPrefs();
        }
        return instance;
    }

    private DataPrefs() {
        context = NocketDelegate.getInstance().getContext();
        prefCache = new PrefCache();
        observers = new ArrayList<>();
        valueCache = Collections.synchronizedMap(new HashMap<String, Object>());
    }

    /**
     * Empties both the cache and the file but does not notify observers; commit writes
     * synchronously and returns false if the write fails.
     */
    public boolean clear() {
        valueCache.clear();
        return getEditor().clear().commit();
    }

    private Editor getEditor() {
        if (editor == null) {
            editor = getPrefs().edit();
        }
        return editor;
    }

    private SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Plain setters bypass valueCache and observers, so a key already cached keeps returning its
     * old cached value from getCacheIntValue after this write.
     */
    public boolean setIntValue(String key, int value) {
        Editor editor = getEditor();
        editor.putInt(key, value);
        return editor.commit();
    }

    public int getIntValue(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    /**
     * The current cached value is fetched first to serve as oldValue. For a missing key with
     * default 0, setting 5 first caches 0, then commits 5, caches 5 and notifies observers with
     * (key, 0, 5).
     */
    public boolean setCacheIntValue(String key, int value, int defaultValue) {
        return prefCache.setCacheInt(key, value, getCacheIntValue(key, defaultValue));
    }

    public int getCacheIntValue(String key, int defaultValue) {
        return prefCache.getCacheInt(key, defaultValue);
    }

    public boolean setLongValue(String key, long value) {
        Editor editor = getEditor();
        editor.putLong(key, value);
        return editor.commit();
    }

    public long getLongValue(String key, long defaultValue) {
        return getPrefs().getLong(key, defaultValue);
    }

    public boolean setCacheLongValue(String key, long value, long defaultValue) {
        return prefCache.setCacheLong(key, value, getCacheLongValue(key, defaultValue));
    }

    public long getCacheLongValue(String key, long defaultValue) {
        return prefCache.getCacheLong(key, defaultValue);
    }

    public boolean setStringValue(String key, String value) {
        Editor editor = getEditor();
        editor.putString(key, value);
        return editor.commit();
    }

    public String getStringValue(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public boolean setCacheStringValue(String key, String value, String defaultValue) {
        return prefCache.setCacheString(key, value, getCacheStringValue(key, defaultValue));
    }

    public String getCacheStringValue(String key, String defaultValue) {
        return prefCache.getCacheString(key, defaultValue);
    }

    public boolean setBooleanValue(String key, boolean value) {
        Editor editor = getEditor();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public boolean setCacheBooleanValue(String key, boolean value, boolean defaultValue) {
        return prefCache.setCacheBoolean(key, value, getCacheBooleanValue(key, defaultValue));
    }

    public boolean getCacheBooleanValue(String key, boolean defaultValue) {
        return prefCache.getCacheBoolean(key, defaultValue);
    }

    /**
     * Callbacks run synchronously on the writer's thread, in registration order, while the lock on
     * the observers list is held.
     */
    private void notifyObservers(String key, Object oldValue, Object newValue) {
        synchronized (observers) {
            for (DataPrefObserver ob : observers) {
                ob.onDataPrefChange(key, oldValue, newValue);
            }
        }
    }

    public interface DataPrefObserver {
        public void onDataPrefChange(String key, Object oldValue, Object newValue);
    }

    public void registerDataPrefObserver(DataPrefObserver ob) {
        synchronized (observers) {
            // Null is ignored and an observer already present by equals is not added twice.
            if (ob != null && !observers.contains(ob)) {
                observers.add(ob);
            }
        }
    }

    public void unregisterDataPrefObserver(DataPrefObserver ob) {
        synchronized (observers) {
            // Removing an observer that was never registered leaves the list unchanged.
            observers.remove(ob);
        }
    }

    public void unregisterAll() {
        synchronized (observers) {
            observers.clear();
        }
    }

    /**
     * Non-static inner class, so it shares the outer getPrefs, valueCache and notifyObservers.
     */
    class PrefCache {

        protected boolean getCacheBoolean(String key, boolean defaultValue) {
            boolean value;
            // On the first read the value from the file (or the default) is cached; later reads
            // ignore defaultValue. For example, getCacheBoolean("k", true) on a missing key caches
            // true, and a later getCacheBoolean("k", false) still returns true.
            if (valueCache.containsKey(key)) {
                // If the key was cached under another type, this cast throws ClassCastException.
                value = (Boolean) valueCache.get(key);
            } else {
                value = getPrefs().getBoolean(key, defaultValue);
                valueCache.put(key, value);
            }
            return value;
        }

        protected int getCacheInt(String key, int defaultValue) {
            int value;
            if (valueCache.containsKey(key)) {
                value = (Integer) valueCache.get(key);
            } else {
                value = getPrefs().getInt(key, defaultValue);
                valueCache.put(key, value);
            }
            return value;
        }

        protected long getCacheLong(String key, long defaultValue) {
            long value;
            if (valueCache.containsKey(key)) {
                value = (Long) valueCache.get(key);
            } else {
                value = getPrefs().getLong(key, defaultValue);
                valueCache.put(key, value);
            }
            return value;
        }

        protected String getCacheString(String key, String defaultValue) {
            String value;
            // A null default for a missing key is cached as null, and containsKey then stays true,
            // so later calls return null whatever default they pass.
            if (valueCache.containsKey(key)) {
                value = (String) valueCache.get(key);
            } else {
                value = getPrefs().getString(key, defaultValue);
                valueCache.put(key, value);
            }
            return value;
        }

        @SuppressWarnings("unused")
        protected float getCacheFloat(String key, float defaultValue) {
            float value;
            if (valueCache.containsKey(key)) {
                value = (Float) valueCache.get(key);
            } else {
                value = getPrefs().getFloat(key, defaultValue);
                valueCache.put(key, value);
            }
            return value;
        }

        @SuppressWarnings("unused")
        protected boolean setCacheFloat(String key, float value, float oldValue) {
            // Each cached setter uses a fresh Editor, not the shared one, and updates the cache
            // and notifies only after commit succeeds.
            Editor edit = getPrefs().edit();
            edit.putFloat(key, value);
            boolean result = edit.commit();
            if (result) {
                valueCache.put(key, value);
                notifyObservers(key, oldValue, value);
            }
            return result;
        }

        protected boolean setCacheBoolean(String key, boolean value, boolean oldValue) {
            Editor edit = getPrefs().edit();
            edit.putBoolean(key, value);
            boolean result = edit.commit();
            if (result) {
                valueCache.put(key, value);
                notifyObservers(key, oldValue, value);
            }
            return result;
        }

        protected boolean setCacheInt(String key, int value, int oldValue) {
            Editor edit = getPrefs().edit();
            edit.putInt(key, value);
            boolean result = edit.commit();
            if (result) {
                valueCache.put(key, value);
                notifyObservers(key, oldValue, value);
            }
            return result;
        }

        protected boolean setCacheLong(String key, long value, long oldValue) {
            Editor edit = getPrefs().edit();
            edit.putLong(key, value);
            boolean result = edit.commit();
            if (result) {
                valueCache.put(key, value);
                notifyObservers(key, oldValue, value);
            }
            return result;
        }

        protected boolean setCacheString(String key, String value, String oldValue) {
            return saveCacheString(key, value, oldValue, true);
        }

        /**
         * Unlike the typed setters, this one updates the cache whether or not commit succeeded,
         * and notify false writes without telling observers.
         */
        protected boolean saveCacheString(String key, String value, String oldValue, boolean notify) {
            Editor edit = getPrefs().edit();
            edit.putString(key, value);
            boolean result = edit.commit();
            valueCache.put(key, value);
            if (notify) {
                notifyObservers(key, oldValue, value);
            }
            return result;
        }
    }
}
