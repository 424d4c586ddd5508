/*
 * Registers the bookstore2 plugin name with auto download on but claims no URL: match always
 * answers 0 and getPlugin returns null, so getHolder never yields a holder.
 */
package app.webplugin;

import android.net.Uri;


public class BookStoreGroupPlugin extends WebPlugin {
    public static final String PLUGIN_GROUP = "pluginwebdiff_bookstore2";

    public BookStoreGroupPlugin() {
    }

    @Override
    public int match(String url, Uri uri) {
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN_GROUP;
    }

    @Override
    public String[] getPlugin(String url, Uri uri, int type) {

        return null;
    }

    @Override
    public boolean autoDownload() {
        return true;
    }
}
