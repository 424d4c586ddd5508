/*
 * Loads installed hotfix plugins at startup by putting a HotfixClassLoader above the app's class
 * loader. init stores the Application and then runs installPlugins, which gets its entries from
 * readInstalledPlugins and gathers their APK paths into a single hotfix loader.
 * readInstalledPlugins keeps only hotfix entries that PluginUtils supports and that name this
 * app's package. The hotfix loader receives the app's loader via setOrgAPKClassLoader before
 * PluginUtils.setField is given the app loader, the field name "parent" and the hotfix loader.
 */
package com.torbedor.iReader.hotfix;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotfixManager {

    public static Application sApplication;

    public static void init(Application application){
        sApplication = application;
        installPlugins(application);
    }

    public static Application getApplication() {
        return sApplication;
    }

    /**
     * Synchronized, so calls run one after another; an empty map returns early and leaves the
     * class loaders untouched.
     */
    private static synchronized void installPlugins(Application application){
        HashMap<String, Plug_Manifest> hotfixList = readInstalledPlugins(application);
        if (hotfixList == null || hotfixList.size() == 0)
            return;
        ClassLoader currentClassLoader = application.getClassLoader();
        ClassLoader parent = currentClassLoader.getParent();
        HotfixClassLoader finalHotfixClassloader = null;
        // HashMap order is unspecified, so plugins are not added in the order of the list file.
        // Unless the app loader's parent was already a HotfixClassLoader, the first plugin takes
        // the else branch and creates a loader chained to the original parent. That loader becomes
        // the new parent, so each later plugin is added to it.
        for (String pluginName : hotfixList.keySet()) {
            if (parent instanceof HotfixClassLoader) {
                finalHotfixClassloader = (HotfixClassLoader) parent;
                finalHotfixClassloader.addAPKPath(PluginUtils.getAPKPath(pluginName),
                        PluginUtils.getLibFileInside(pluginName),
                        PluginUtils.getPathInfo(pluginName));
            } else {
                ArrayList<String>缓存文件路径 = new ArrayList<String>();
                String pathInfo = PluginUtils.getPathInfo(pluginName);
                缓存文件路径.add(pathInfo);
                finalHotfixClassloader = new HotfixClassLoader(PluginUtils.getAPKPath(pluginName, pathInfo),
                        PluginUtils.getDexCacheParentDirectPath(),
                        PluginUtils.getLibFileInside(pluginName),
                        缓存文件路径, parent);
                parent = finalHotfixClassloader;
            }
        }
        // Reached only when at least one plugin was looped over, so the loader here is non-null.
        finalHotfixClassloader.setOrgAPKClassLoader(application.getClassLoader());
        PluginUtils.setField(application.getClassLoader(), "parent", finalHotfixClassloader);
    }

    /**
     * Never returns null: a missing or empty file gives an empty map. Any exception while reading
     * or parsing is printed, and the entries gathered so far are returned.
     */
    private static HashMap<String, Plug_Manifest> readInstalledPlugins(Context context) {
        HashMap<String, Plug_Manifest> pluginList = new HashMap<String, Plug_Manifest>();
        String path = PluginUtils.getInstalledPluginListFilePath();
        File file = new File(path);
        if (file.exists()) {
            try {
                InputStream is = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[512];
                int count = 0;
                int len = 0;
                while ((len = is.read(buf, 0, 512)) > 0) {
                    bos.write(buf, 0, len);
                    count += len;
                }
                is.close();
                bos.close();
                if (count > 0) {
                    String s = new String(bos.toByteArray(), "UTF-8");
                    JSONArray jObject = new JSONArray(s);
                    if (jObject != null) {
                        int size = jObject.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject item = jObject.getJSONObject(i);
                            String id = item.optString("id", "");
                            String meta = item.optString("meta");
                            Plug_Manifest plug = null;
                            if (!TextUtils.isEmpty(meta)) {
                                plug = new Plug_Manifest(meta);
                            } else {
                                // Without inline meta, the manifest is read through PluginUtils
                                // from the assets/plugin.meta entry of the plugin's APK.
                                plug = new Plug_Manifest(PluginUtils.unzipFileStringByRegForPlug(PluginUtils.getAPKPath(id), "assets/plugin.meta"));
                            }

                            // The manifest is built before this check, so an entry with an empty
                            // id still has its meta parsed.
                            if (TextUtils.isEmpty(id))
                                continue;

                            if (id.startsWith("hotfix") && PluginUtils.isPluginSupported(plug)) {
                                try {
                                    String packageName = context.getPackageName();
                                    ArrayList<String> packageNames = plug.getPackageNames();
                                    // A plugin is kept only when its packageNames contain this
                                    // app's package name, but one whose check throws is kept
                                    // anyway. A repeated id replaces the earlier entry.
                                    if (packageNames != null && packageName.length() > 0) {
                                        if (packageNames.contains(packageName)) {
                                            pluginList.put(id, plug);
                                        }
                                    }
                                } catch (Throwable e) {
                                    pluginList.put(id, plug);
                                }
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pluginList;
    }


}
