/*
 * Registers the config plugin name only: match always answers 0 and getPlugin returns null, so
 * getHolder never builds a holder.
 */
package app.webplugin;

import android.net.Uri;


public class ConfigPlugin extends WebPlugin {
    public static final String PLUGIN_CONFIG = "pluginwebdiff_config";

    public ConfigPlugin() {
    }

    @Override
    public int match(String url, Uri uri) {
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN_CONFIG;
    }

    @Override
    public String[] getPlugin(String url, Uri uri, int type) {
        return null;
    }
}
