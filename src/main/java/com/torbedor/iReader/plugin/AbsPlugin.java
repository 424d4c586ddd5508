/*
 * A base for plugins identified by a string id. Subclasses supply install state, install and
 * uninstall, the update check, the name and the version. This class finds the plugin's path and
 * caches it, and it maps known ids to a numeric type.
 */
package com.torbedor.iReader.plugin;

import android.text.TextUtils;


/**
 * 插件抽象
 * 本层为插件提供获取信息的能力，为插记提供动作执行的能力
 */
public abstract class AbsPlugin {

    /**
     * 不检测版本
     */
    public static final double NO_CHECK_VERSION = 0;

    /**
     * 插件Id
     */
    protected String pluginId;

    /**
     * 用来缓存插件路径
     */
    protected String cachedPathInfo = "";

    public AbsPlugin(String pluginId) {
        this.pluginId = pluginId;
    }

    /**
     * 获取插件路径
     */
    public String getPathInfo() {
        String ret;
        // A null or empty path is never treated as cached. The PluginUtil lookup is repeated on
        // each call until it returns a non-empty path, and until then its result is returned as it
        // is.
        if (!TextUtils.isEmpty(cachedPathInfo)) {
            ret = cachedPathInfo;
        } else {
            cachedPathInfo = PluginUtil.getPathInfo(pluginId);
            ret = cachedPathInfo;
        }
        return ret;
    }

    /**
     * 是否已经安装插件
     *
     * @param version
     */
    public abstract boolean isInstall(double version, boolean isFPInstall);

    /**
     * 执行插件安装
     */
    protected abstract boolean install();

    /**
     * 执行插件卸载
     */
    public abstract boolean uninstall();

    /**
     * 插件是否可更新
     *
     * @param currVersion
     */
    public abstract boolean hasUpdate(double currVersion);

    /**
     * 获取插件名称
     */
    public abstract String getPluginName();

    /**
     * 获取当前版本
     */
    public abstract double getCurrVersion();


    public int getType() {
        int type = -1;
        // Exact ids are checked before the prefix rule, so "pluginwebdiff_pdf" gives 1 even though
        // it also starts with "pluginweb". Any other id starting with "pluginweb" gives 5.
        // Unknown, empty and null ids give -1.
        if ("pluginwebdiff_pdf".equals(pluginId)) {
            type = 1;
        } else if ("plugin_tts".equals(pluginId)) {
            type = 2;
        } else if ("plugin_dict2".equals(pluginId)) {
            type = 3;
        } else if ("plugin_office".equals(pluginId)) {
            type = 4;
        } else if (!TextUtils.isEmpty(pluginId) && pluginId.startsWith("pluginweb")) {
            type = 5;
        }
        return type;
    }
}
