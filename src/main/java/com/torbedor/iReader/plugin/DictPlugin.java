/*
 * Installs, loads and removes a dictionary plugin whose engine class is loaded from the
 * "plugin_dict2" plugin context. install wipes old files, runs the parent install, and verifies
 * the result. It then resets and rebuilds the engine and removes the "plugin_dict" plugin if that
 * plugin or its download is present. getDictEngine creates the engine lazily from the manifest's
 * main class, and initDict points both that engine and the native core at the dictionary
 * directory. A static helper builds a mobile web-dictionary search URL for a word.
 */
package com.torbedor.iReader.plugin;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DictPlugin extends LocalPlugin {

    /**
     * Cached engine instance; install and uninstall set it to null so the next getDictEngine call
     * loads the class again.
     */
    private PluginRely.IDict dictEngine;
    /**
     * Name of the dictionary data file inside the plugin directory that the native core is given
     * in initDict.
     */
    public final static String CORE_PPL_NAME = "dict.utf8.xdb";

    public DictPlugin(String pluginId) {
        super(pluginId);
    }

    @Override
    public boolean install() {
        boolean ret = false;
        try {
            // 先删除已经存在的文件
            try {
                // Both the internal module directory and the base plugin directory are removed
                // first, as a file or as a tree depending on what is there, so no stale files
                // remain before the parent install extracts new ones.
                String pluginModulesPath = PATH.getInsidePluginPath() + pluginId + "/";
                File insideModulePathF = new File(pluginModulesPath);
                if (!insideModulePathF.isDirectory()) {
                    PluginUtil.deleteFile(insideModulePathF);
                } else {
                    PluginUtil.deleteDirectory(insideModulePathF);
                }

                File baseModulePathF = new File(PluginUtil.getPlugDir(pluginId));
                if (!baseModulePathF.isDirectory()) {
                    PluginUtil.deleteFile(baseModulePathF);
                } else {
                    PluginUtil.deleteDirectory(baseModulePathF);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // Runs even if the deletion throws, so a cached plugin context for this id is never
            // reused after its files were removed.
            PlatForm.clearPluginContext(pluginId);
        }

        ret = super.install();
        if (ret) {
            // cachedPathInfo is the path-info value set by the parent install; verification fails
            // the whole install when it does not match.
            ret = verifyPlugin(pluginId, cachedPathInfo);
            if (ret) {
                // Forces getDictEngine to reload the engine class from the freshly installed files
                // instead of returning the old instance.
                dictEngine = null;
                initDict();
                AbsPlugin plugin = PluginFactory.createPlugin("plugin_dict");
                String cbFilePath = FileDownloadConfig
                        .getDownloadFullPath("plugin_dict");
                // The "plugin_dict" plugin is removed when it is installed or when only its
                // downloaded file exists.
                if (plugin.isInstall(0.0d, false) || FILE.isExist(cbFilePath)) {
                    plugin.uninstall();
                }
            }
        }
        return ret;
    }

    @Override
    protected boolean getAppVersionName() {
        String src = PluginUtil.getZipPath(pluginId);
        String dst = getAPKPath(pluginId);
        // Copies the plugin zip to the APK path; FILE.copy signals failure with -1, and any other
        // length counts as success, including 0.
        long len = FILE.copy(src, dst);
        if (len != -1) {
            return true;
        }
        return false;
    }

    public PluginRely.IDict initDict() {
        PluginRely.IDict dictEngine = getDictEngine();
        if (dictEngine != null) {
            // Always uses the "plugin_dict2" directory, whatever this instance's pluginId is.
            dictEngine.initDict(APP.getAppContext(),
                    PluginUtil.getPlugDir("plugin_dict2"));
            core.setDictPath(PluginUtil.getPlugDir("plugin_dict2") + CORE_PPL_NAME);
        }
        return dictEngine;
    }

    public PluginRely.IDict getDictEngine() {
        if (dictEngine != null) {
            return dictEngine;
        }
        try {
            PlatForm dict_pluginPlatForm = new PlatForm("plugin_dict2");
            // If there is no manifest, nothing is loaded and null is returned, so callers such as
            // initDict must handle a null engine.
            if (getPluginMeta() != null) {
                ClassLoader cl = dict_pluginPlatForm.getAPPContext()
                        .getClassLoader();
                // The class is loaded through the plugin context's class loader, so it resolves
                // from the plugin's own code first.
                Class<?> claz = cl.loadClass(getPluginMeta().mainClass);
                dictEngine = (PluginRely.IDict) claz.newInstance();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return dictEngine;
    }

    @Override
    public synchronized Plug_Manifest getPluginMeta() {
        if (manifest != null) {
            return manifest;
        }
        Plug_Manifest mani = super.getPluginMeta();
        manifest = mani;
        return manifest;
    }

    @Override
    public boolean uninstall() {
        boolean ret = false;
        try {
            // Deletes the zip, records the plugin as uninstalled, and removes both directories;
            // any exception leaves ret false but keeps earlier deletions.
            String src = PluginUtil.getZipPath(pluginId);
            FILE.delete(src);
            PluginManager.unInstalledPlugin(pluginId);

            String pluginModulesPath = PATH.getInsidePluginPath() + pluginId
                    + "/";
            File insideModulePathF = new File(pluginModulesPath);
            PluginUtil.deleteDirectory(insideModulePathF);
            // Clears meta and engine so a later install starts from a fresh manifest and engine.
            setMeta(null);
            dictEngine = null;

            // delete Plugin base dir
            File baseModulePathF = new File(PluginUtil.getPlugDir(pluginId));
            PluginUtil.deleteDirectory(baseModulePathF);
            ret = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            PlatForm.clearPluginContext(pluginId);
        }
        return ret;
    }

    /**
     * 获取网页搜索的url
     */
    public static String generateYdaoSearchUrl(String searchKey) {
        String url = "http://m.youdao.com/";
        if (!TextUtils.isEmpty(searchKey)) {
            try {
                // Matches one character in the CJK ideograph range; find() succeeds if any such
                // character appears anywhere in the key.
                String patternType = "[\\u4e00-\\u9fa5]";
                Pattern pattern = Pattern.compile(patternType);
                Matcher matcher = pattern.matcher(searchKey);
                // 如果是中文
                if (matcher.find()) {
                    url = "http://m.youdao.com/dict?le=chn&q=%s";
                } else {
                    // 如果是英文
                    url = "http://m.youdao.com/dict?le=eng&q=%s";
                }
            } catch (NullPointerException e) {
            }
            // Example: " hello " is trimmed to "hello", has no ideograph, and so fills the English
            // template with q=hello; an empty or null key skips this and returns the bare site
            // address.
            url = String.format(url, Uri.encode(searchKey.trim()));
        }

        return url;
    }

}
