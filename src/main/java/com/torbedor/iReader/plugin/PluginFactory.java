package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.torbedor.iReader.plugin.dync.UrlRouter;

import app.webplugin.SearchPlugin;

/**
 * Makes the object that installs and loads a plugin, by the plugin's id, and opens the pages of
 * the search plugin.
 */
public class PluginFactory {

    /** Where the search was opened from, as the search page reports it */
    private static final String KEY_JUMP_SOURCE = "jumpSource";
    private static final String KEY_KEYWORD = "keyWord";

    public static AbsPlugin createPlugin(String pluginId) {
        if ("plugin_dict2".equals(pluginId)) {
            return new DictPlugin(pluginId);
        } else if ("plugin_dict".equals(pluginId)) {
            return new NativePlugin(pluginId);
        } else if ("plugin_office".equals(pluginId)) {
            return new WpsPlugin(pluginId);
        } else if ("plugin_tts".equals(pluginId)) {
            return new PluginLoader(pluginId);
        }
        // Web, diff and hotfix plugins
        return new LocalPlugin(pluginId);
    }

    public static void launchSearchPlugin(Context context, int jumpSource) {
        launchSearchPlugin(context, new Bundle(), jumpSource);
    }

    public static void launchSearchPlugin(Context context, int jumpSource, String keyWord) {
        launchSearchPlugin(context, keyWord, jumpSource);
    }

    public static void launchSearchPlugin(Context context, String keyWord, int jumpSource) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_KEYWORD, keyWord);
        launchSearchPlugin(context, bundle, jumpSource);
    }

    /**
     * Opens the search plugin's page with the given arguments; nothing opens where the search
     * plugin is missing.
     */
    public static void launchSearchPlugin(Context context, Bundle bundle, int jumpSource) {
        if (!(context instanceof Activity)) {
            return;
        }
        Bundle args = bundle == null ? new Bundle() : bundle;
        args.putInt(KEY_JUMP_SOURCE, jumpSource);
        UrlRouter.startActivityOrFragment((Activity) context, UrlRouter.makePluginUrl(SearchPlugin.PLUGIN_SEARCH), args);
    }
}
