/*
 * Holds a download task's extra settings as string pairs in one map. The seven-argument add writes
 * fixed entries for an APK download, and the getters read them back by parsing the stored text. A
 * missing key therefore reads as false for the flags and as -1 for the version code. The generic
 * add and remove work on the same map, so a caller key equal to one of the fixed names replaces
 * that entry.
 */
package com.torbedor.iReader.fileDownload;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 下载任务的附加信息：键值对，及 APK 下载的回调地址、包名、版本等固定项。
 */
public class DownloadExtras implements Serializable {

    private static final long serialVersionUID = 5305296417716036453L;

    private static final String KEY_CALLBACK_URL = "callbackURL";
    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_VERSION_NAME = "versionName";
    private static final String KEY_VERSION_CODE = "versionCode";
    private static final String KEY_IREADER = "isDownloadIReader";
    private static final String KEY_INSTALL = "isInstall";
    private static final String KEY_TO_MANAGER = "isToManager";

    /**
     * The single store for both free-form pairs and the fixed APK entries; values are always
     * strings.
     */
    private final HashMap<String, String> mValues = new HashMap<String, String>();

    public void add(String key, String value) {
        mValues.put(key, value);
    }

    /**
     * @param isDownloadIReader 下载的是本程序自己的安装包
     * @param isInstall         下载完成后安装
     * @param isToManager       显示在下载管理里
     */
    public void add(String callbackUrl, String packageName, String versionName, int versionCode,
                    boolean isDownloadIReader, boolean isInstall, boolean isToManager) {
        // Calling this again overwrites every fixed entry, while other pairs are kept.
        mValues.put(KEY_CALLBACK_URL, callbackUrl);
        mValues.put(KEY_PACKAGE_NAME, packageName);
        mValues.put(KEY_VERSION_NAME, versionName);
        // Numbers and flags are stored as text, for example 12 becomes "12" and true becomes
        // "true".
        mValues.put(KEY_VERSION_CODE, String.valueOf(versionCode));
        mValues.put(KEY_IREADER, String.valueOf(isDownloadIReader));
        mValues.put(KEY_INSTALL, String.valueOf(isInstall));
        mValues.put(KEY_TO_MANAGER, String.valueOf(isToManager));
    }

    public String get(String key) {
        return mValues.get(key);
    }

    public void remove(String key) {
        mValues.remove(key);
    }

    public String getPackName() {
        return mValues.get(KEY_PACKAGE_NAME);
    }

    public int getVersionCode() {
        try {
            // parseInt throws on null or non-numeric text, so an absent or bad entry gives -1.
            return Integer.parseInt(mValues.get(KEY_VERSION_CODE));
        } catch (Exception e) {
            return -1;
        }
    }

    /** 下载完成后安装 */
    public boolean isInstall() {
        // Boolean.parseBoolean is true only for "true" (any case); null or anything else gives
        // false.
        return Boolean.parseBoolean(mValues.get(KEY_INSTALL));
    }

    /** 手动下载的任务进入下载管理页 */
    public boolean is2DownloadManager() {
        return Boolean.parseBoolean(mValues.get(KEY_TO_MANAGER));
    }

    public boolean isDownloadIReader() {
        return Boolean.parseBoolean(mValues.get(KEY_IREADER));
    }
}
