/*
 * Registers the search plugin name only: match always answers 0 and getPlugin returns null, so
 * getHolder never yields a holder.
 */
package app.webplugin;

import android.net.Uri;


public class SearchPlugin extends WebPlugin {
    public static final String PLUGIN_SEARCH = "pluginweb_search";

    public SearchPlugin() {
    }

    @Override
    public int match(String url, Uri uri) {
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN_SEARCH;
    }

    @Override
    public String[] getPlugin(String url, Uri uri, int type) {
        return null;
    }
}
