package com.torbedor.iReader.plugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.hotfix.PluginUtils;
import com.torbedor.iReader.module.ModuleManager;
import com.torbedor.iReader.module.idriver.IModule;

import org.json.JSONArray;
import org.json.JSONObject;

import app.webplugin.SearchPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the installed plugins and loader of the "diff" plugins. The installed list is the
 * JSON file that HotfixManager also reads: an array of {id, meta}. Loading a diff plugin puts its
 * classes in front of the application's class loader and its resources beside the host's.
 */
public class PluginManager {

    /** Id of the ad plugin; its module is the ad SDK that AdProxy talks to */
    public static final String PLUGIN_ID_AD = "pluginwebdiff_ad";
    /** Main class of the ad plugin (in this build the stand-in in stubs/) */
    private static final String AD_MODULE_CLASS = "adplugin.AdModule";

    /** The host apk's own class loader, before any diff plugin is put in front of it */
    public static ClassLoader mBaseClassLoader = PluginManager.class.getClassLoader();

    private static ConcurrentHashMap<String, Plug_Manifest> sInstalled;
    /** Plugins shipped inside the app (assets/<id>.apk), id to version: the search plugin */
    private static final HashMap<String, Double> sDefaultPlugin = new HashMap<>();

    static {
        sDefaultPlugin.put(SearchPlugin.PLUGIN_SEARCH, 1.0);
    }

    /** Diff plugins loaded in this run, id to the loaded version */
    private static final ConcurrentHashMap<String, Object> sLoadedDiffPlugin = new ConcurrentHashMap<>();

    public static synchronized ConcurrentHashMap<String, Plug_Manifest> getInstalledPlugin() {
        if (sInstalled == null) {
            sInstalled = readInstalledList();
        }
        return sInstalled;
    }

    public static HashMap<String, Double> getDefaultPlugin() {
        return sDefaultPlugin;
    }

    /**
     * The shipped plugins as JSON, {"id": version, ...}, as the message channel reports them.
     */
    public static JSONObject getDefaultPluginJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Double> entry : sDefaultPlugin.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public static ConcurrentHashMap<String, Object> getLoadedDiffPlugin() {
        return sLoadedDiffPlugin;
    }

    public static boolean isInstall(String pluginId) {
        return !TextUtils.isEmpty(pluginId) && getInstalledPlugin().containsKey(pluginId);
    }

    /**
     * The installed version of the plugin, 0 when it is not installed.
     */
    public static double getPluginVersion(String pluginId) {
        Plug_Manifest manifest = TextUtils.isEmpty(pluginId) ? null : getInstalledPlugin().get(pluginId);
        return manifest == null ? 0 : manifest.getVersion();
    }

    public static double getBookStoreVersion() {
        return getPluginVersion("pluginwebdiff_bookstore");
    }

    public static synchronized void addInstalledPlugin(String pluginId, Plug_Manifest meta) {
        if (TextUtils.isEmpty(pluginId) || meta == null) {
            return;
        }
        getInstalledPlugin().put(pluginId, meta);
        writeInstalledList();
    }

    public static synchronized void unInstalledPlugin(String pluginId) {
        if (TextUtils.isEmpty(pluginId)) {
            return;
        }
        getInstalledPlugin().remove(pluginId);
        writeInstalledList();
    }

    /**
     * Loads the installed version of a diff plugin, once per run. False when it is not installed
     * or its apk can't be loaded.
     */
    public static synchronized boolean loadDiffPlugin(String pluginId) {
        if (sLoadedDiffPlugin.containsKey(pluginId)) {
            return true;
        }
        Plug_Manifest manifest = getInstalledPlugin().get(pluginId);
        if (manifest == null) {
            return false;
        }
        String apkPath = PluginUtils.getAPKPath(pluginId);
        if (!new File(apkPath).exists()) {
            return false;
        }
        IreaderApplication app = IreaderApplication.getInstance();
        try {
            ClassLoader parent = app.getClassLoader();
            PluginClassLoader loader = new PluginClassLoader(pluginId, apkPath,
                    PluginUtils.getDexCacheParentDirectPath() + pluginId, PluginUtils.getLibFileInside(pluginId),
                    PluginUtils.getPathInfo(pluginId), parent);
            Resources host = app.mOrgResources != null ? app.mOrgResources : app.getResources();
            AssetManager assets = AssetManager.class.newInstance();
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            addAssetPath.invoke(assets, app.getPackageResourcePath());
            for (String loaded : sLoadedDiffPlugin.keySet()) {
                addAssetPath.invoke(assets, PluginUtils.getAPKPath(loaded));
            }
            addAssetPath.invoke(assets, apkPath);
            PluginResources resources = new PluginResources(assets, host.getDisplayMetrics(), host.getConfiguration());
            app.mClassLoader = loader;
            IreaderApplication.setNowResources(resources);
            sLoadedDiffPlugin.put(pluginId, manifest.getVersion());
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean loadLastVersionDiffPlugin(String pluginId) {
        return loadDiffPlugin(pluginId);
    }

    /**
     * Registers the ad plugin's module so that AdProxy finds the ad SDK.
     */
    public static synchronized void installAdPlugin() {
        if (ModuleManager.instance().getModule(PLUGIN_ID_AD) != null) {
            return;
        }
        try {
            IModule module = (IModule) Class.forName(AD_MODULE_CLASS).newInstance();
            module.attach();
            ModuleManager.instance().registerModule(PLUGIN_ID_AD, module);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A crash while diff plugins are loaded uninstalls them, so a faulty plugin can't stop every
     * later start.
     */
    public static void onCrash(Context context) {
        for (String pluginId : sLoadedDiffPlugin.keySet()) {
            unInstalledPlugin(pluginId);
        }
    }

    private static ConcurrentHashMap<String, Plug_Manifest> readInstalledList() {
        ConcurrentHashMap<String, Plug_Manifest> list = new ConcurrentHashMap<>();
        String text = PluginUtil.readText(new File(PluginUtils.getInstalledPluginListFilePath()));
        if (TextUtils.isEmpty(text)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String id = item.optString("id", "");
                String meta = item.optString("meta", "");
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(meta)) {
                    list.put(id, new Plug_Manifest(meta));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private static void writeInstalledList() {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, Plug_Manifest> entry : getInstalledPlugin().entrySet()) {
                JSONObject item = new JSONObject();
                item.put("id", entry.getKey());
                item.put("meta", entry.getValue().toString());
                array.put(item);
            }
            File file = new File(PluginUtils.getInstalledPluginListFilePath());
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(array.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
