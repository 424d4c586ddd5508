package com.torbedor.iReader.plugin;

import android.text.TextUtils;

import com.torbedor.iReader.hotfix.Plug_Manifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * A plugin that comes as a zip: downloaded (PluginUtil.getZipPath), unpacked into a
 * folder named by its path info, and described by its manifest (plugin.meta), which lists its
 * files with their MD5 sums.
 */
public abstract class ZipPlugin extends AbsPlugin {

    private static final String LIB_DIR = "lib";

    /** The folder this instance installs into or was installed into */
    protected String pathInfo = "";

    public ZipPlugin(String pluginId) {
        super(pluginId);
    }

    /**
     * The common start of an install: the cached path is dropped, so the new one is read back.
     */
    @Override
    public boolean install() {
        cachedPathInfo = "";
        return true;
    }

    /** The apk of the plugin's current folder: this instance's path, else the installed one */
    public String getAPKPath(String id) {
        String path = TextUtils.isEmpty(pathInfo) ? PluginUtil.getPathInfo(id) : pathInfo;
        return com.torbedor.iReader.hotfix.PluginUtils.getAPKPath(id, path);
    }

    /** The text of the plugin's manifest, unpacked beside its folders; null without one */
    protected String readPluginMetaText(String id) {
        return PluginUtil.readText(new File(PluginUtil.getPlugDir(id) + "plugin.meta"));
    }

    public Plug_Manifest getPluginMeta() {
        String text = readPluginMetaText(pluginId);
        return TextUtils.isEmpty(text) ? null : new Plug_Manifest(text);
    }

    /**
     * Installed when its manifest is there, of at least the given version (0 for any), and, with
     * verifyMD5, its files match the manifest.
     */
    @Override
    public boolean isInstall(double version, boolean verifyMD5) {
        Plug_Manifest meta = getPluginMeta();
        if (meta == null || (version > NO_CHECK_VERSION && meta.getVersion() < version)) {
            return false;
        }
        return !verifyMD5 || verifyPlugin(pluginId, getPathInfo());
    }

    /**
     * Every file the manifest lists is in the plugin's folder with its MD5 sum.
     */
    protected boolean verifyPlugin(String id, String path) {
        Plug_Manifest meta = getPluginMeta();
        if (meta == null) {
            return false;
        }
        String dir = PluginUtil.getPlugDir(id) + path + File.separator;
        for (Plug_Manifest.FileInfo info : meta.fileList) {
            File file = new File(dir + info.fileName);
            if (!file.exists() || (!TextUtils.isEmpty(info.fileMD5) && !info.fileMD5.equalsIgnoreCase(md5(file)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A plugin with native libraries must have them for this device's ABI.
     */
    protected boolean checkArchitecture(String path, String cpuArchitecture) {
        File libs = new File(PluginUtil.getPlugDir(pluginId) + path + File.separator + LIB_DIR);
        String[] abis = libs.list();
        if (abis == null || abis.length == 0) {
            return true;
        }
        return new File(libs, cpuArchitecture).isDirectory();
    }

    /**
     * Copies the native libraries for this device's ABI to where the plugin's loader looks.
     */
    protected boolean installNativeLibs(String path, String cpuArchitecture) {
        if (!checkArchitecture(path, cpuArchitecture)) {
            return false;
        }
        File libs = new File(PluginUtil.getPlugDir(pluginId) + path + File.separator + LIB_DIR, cpuArchitecture);
        File[] files = libs.listFiles();
        if (files == null) {
            return true;
        }
        try {
            for (File lib : files) {
                PluginUtil.copy(lib, new File(PluginUtil.getLibFileInside(pluginId), lib.getName()));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean uninstall() {
        PluginManager.unInstalledPlugin(pluginId);
        return PluginUtil.deleteDirectory(new File(PluginUtil.getPlugDir(pluginId)));
    }

    /** Only an installed plugin has an update: one of a version above its own. */
    @Override
    public boolean hasUpdate(double currVersion) {
        return isInstall(NO_CHECK_VERSION, false) && currVersion > getCurrVersion();
    }

    @Override
    public String getPluginName() {
        Plug_Manifest meta = getPluginMeta();
        return meta == null ? pluginId : meta.name;
    }

    @Override
    public double getCurrVersion() {
        Plug_Manifest meta = getPluginMeta();
        return meta == null ? 0 : meta.getVersion();
    }

    private static String md5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    digest.update(buf, 0, len);
                }
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
