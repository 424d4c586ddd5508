/*
 * Holds a plugin manifest parsed from a JSON string and can write it back as JSON. The String
 * constructor fills the name, version and class fields with optString, so a missing key leaves an
 * empty string. It also collects non-empty packageNames and the fileList entries, then reads the
 * entry list from three accepted layouts in turn. A JSONException stops parsing at that point and
 * is only printed, so fields read before it keep their values. toString writes a non-empty entry
 * list as a plain object, the layout the constructor tries first.
 */
package com.torbedor.iReader.hotfix;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plug_Manifest implements Serializable {
    public static final String PLUG_NAME = "name";
    public static final String PLUG_CFG_NAME = "cfgName";
    public static final String PLUG_MIN_VERSION = "minVersion";
    public static final String PLUG_MAX_VERSION = "maxVersion";
    public static final String PLUG_VERSION = "version";
    public static final String PLUG_MAINCLASS = "mainClass";
    public static final String PLUG_OTHER_INFO = "otherInfo";
    public static final String PLUG_DEPENDENCIES = "dependencies";
    public static final String PLUG_PACKAGE_NAMES="packageNames";
    public static final String PLUG_FILE_LIST="fileList";
    public static final String PLUG_FILE_NAME="fileName";
    public static final String PLUG_FILE_MD5="fileMD5";
    public static final String PLUG_ENTER_LIST="enterlist";

    //唯一标示
    public String name = "";
    //具体的模块加载文件名
    public String cfgName = "";
    //支持的最小版本号
    public String minVersion = "";
    //支持的最大版本号
    public String maxVersion = "";
    //插件版本
    public String version = "";
    //模块加载主要入口类
    public String mainClass = "";
    //其他信息
    public String otherInfo = "";
    //依赖模块列表
    public HashMap<String, Double> mDependencies = null;
    public ArrayList<String> packageNames = new ArrayList<String>();//packageNames
    public ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();//filelist

    /**
     * Maps an entry key to a class name; stays null when the JSON has no usable entry list.
     */
    public ArrayMap<String, String> mEnterList;

    /**
     * Leaves every field at its default: empty strings, empty lists, and null for mDependencies
     * and mEnterList.
     */
    public Plug_Manifest() {
    }

    public Plug_Manifest(String cfg) {
        try {
            JSONObject jObject = new JSONObject(cfg);
            this.name = jObject.optString(PLUG_NAME);
            cfgName = jObject.optString(PLUG_CFG_NAME);
            this.minVersion = jObject.optString(PLUG_MIN_VERSION);
            this.maxVersion = jObject.optString(PLUG_MAX_VERSION);
            this.version = jObject.optString(PLUG_VERSION);
            this.mainClass = jObject.optString(PLUG_MAINCLASS);
            this.otherInfo = jObject.optString(PLUG_OTHER_INFO);
            JSONArray packageNameArray = jObject.optJSONArray(PLUG_PACKAGE_NAMES);
            if (packageNameArray != null) {
                int size = packageNameArray.length();
                for (int i = 0; i < size; i++) {
                    String packageName = packageNameArray.optString(i);
                    if (!TextUtils.isEmpty(packageName)) {
                        packageNames.add(packageName);
                    }
                }
            }
            JSONArray fileListArray = jObject.optJSONArray(PLUG_FILE_LIST);
            if (fileListArray != null) {
                int fileCount = fileListArray.length();
                for (int j = 0; j < fileCount; j++) {
                    FileInfo fileObject = new FileInfo();
                    // getJSONObject throws for a non-object element, which ends parsing of the
                    // whole manifest rather than skipping that element.
                    JSONObject jSONObject = fileListArray.getJSONObject(j);
                    if (jSONObject != null) {
                        fileObject.fileName = fileListArray.getJSONObject(j).optString(PLUG_FILE_NAME, "");
                        fileObject.fileMD5 = fileListArray.getJSONObject(j).optString(PLUG_FILE_MD5, "");
                        fileList.add(fileObject);
                    }
                }
            }
            // First layout: "enterlist" as an object, so {"read":"a.b.Reader"} maps read to
            // a.b.Reader. Exceptions here are swallowed so the array layouts can still be tried.
            try {
                JSONObject enterJSONObject = jObject.optJSONObject(PLUG_ENTER_LIST);
                if (enterJSONObject != null) {
                    mEnterList = new ArrayMap<String, String>();
                    Iterator<String> iter = enterJSONObject.keys();
                    String key;
                    while (iter.hasNext()) {
                        key = iter.next();
                        mEnterList.put(key, enterJSONObject.optString(key));
                    }
                }
            } catch (Exception e) {

            }

            // Second layout, used only if the object form gave nothing: "enterlist" as an array of
            // objects with "key" and "value". getString throws when either is missing, which
            // aborts the rest of the constructor.
            if (mEnterList == null || mEnterList.size() == 0) {
                JSONArray entryJSONObjectArray = jObject.optJSONArray(PLUG_ENTER_LIST);
                if (entryJSONObjectArray != null) {
                    int entryJObjectLength = entryJSONObjectArray.length();
                    mEnterList = new ArrayMap<String, String>();
                    for (int i = 0; i < entryJObjectLength; i++) {
                        JSONObject enterJSONObject = entryJSONObjectArray.getJSONObject(i);
                        String key = enterJSONObject.getString("key");
                        String value = enterJSONObject.getString("value");
                        mEnterList.put(key, value);
                    }
                }
            }
            // Third layout with the same element shape, read from the "mEnterList" key when both
            // earlier forms gave no entries.
            if (mEnterList == null || mEnterList.size() == 0) {
                JSONArray entryJSONObjectArray = jObject.optJSONArray("mEnterList");
                if (entryJSONObjectArray != null) {
                    int entryJObjectLength = entryJSONObjectArray.length();
                    mEnterList = new ArrayMap<String, String>();
                    for (int i = 0; i < entryJObjectLength; i++) {
                        JSONObject enterJSONObject = entryJSONObjectArray.getJSONObject(i);
                        String key = enterJSONObject.getString("key");
                        String value = enterJSONObject.getString("value");
                        mEnterList.put(key, value);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One fileList entry; either field stays empty when its key is absent.
     */
    public static class FileInfo {
        public String fileName = "";
        public String fileMD5 = "";
    }

    /**
     * An empty key or a missing entry list falls back to mainClass. Otherwise the entry list
     * decides, returning null rather than mainClass for an unknown key.
     */
    public String getEnterClassName(String key) {
        if (TextUtils.isEmpty(key) || mEnterList == null) {
            return mainClass;
        }
        return mEnterList.get(key);
    }

    @Override
    public String toString() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put(PLUG_NAME, this.name);
            jObject.put(PLUG_CFG_NAME, this.cfgName);
            jObject.put(PLUG_MIN_VERSION, this.minVersion);
            jObject.put(PLUG_MAX_VERSION, this.maxVersion);
            jObject.put(PLUG_VERSION, this.version);
            jObject.put(PLUG_MAINCLASS, this.mainClass);
            jObject.put(PLUG_OTHER_INFO, this.otherInfo);
            // Empty packageNames, fileList and entry lists are left out of the output.
            if (packageNames != null && packageNames.size() > 0) {
                JSONArray array = new JSONArray();
                for (String n : packageNames) {
                    array.put(n);
                }
                jObject.put(PLUG_PACKAGE_NAMES, array);
            }
            if (fileList != null && fileList.size() > 0) {
                JSONArray fileArray = new JSONArray();
                for (FileInfo f : fileList) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(PLUG_FILE_NAME, f.fileName);
                    jsonObject.put(PLUG_FILE_MD5, f.fileMD5);
                    fileArray.put(jsonObject);
                }
                jObject.put(PLUG_FILE_LIST, fileArray);
            }
            if (mEnterList != null && mEnterList.size() > 0) {
                JSONObject mEnterListObject = new JSONObject();
                for (String key : mEnterList.keySet()) {
                    mEnterListObject.put(key, mEnterList.get(key));
                }
                // Written under enterlist as a JSON object, which the constructor's first layout
                // reads back.
                jObject.put(PLUG_ENTER_LIST, mEnterListObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject.toString();
    }

    /**
     * Returns the field itself, so changes made by the caller alter this manifest.
     */
    public ArrayList<String> getPackageNames() {
        return packageNames;
    }

    /**
     * Parses version as a decimal: "2.5" gives 2.5, while an empty string or a value
     * Double.valueOf rejects, such as "1.2.3", gives 0.
     */
    public Double getVersion() {
        if (TextUtils.isEmpty(version)) {
            return 0d;
        }
        try {
            return Double.valueOf(version);
        } catch (Throwable e) {
            return 0d;
        }
    }
}
