/*
 * Names the bookshelfcard plugin. match never claims a URL, yet getPlugin describes DigestFragment
 * with the default version and an empty extra for any type, so a direct getHolder call still
 * yields a holder.
 */
package app.webplugin;

import android.net.Uri;


public class BookshelfCardPlugin extends WebPlugin {
    public static final String PLUGIN_BOOKSHELFCARD = "pluginwebdiff_bookshelfcard";

    public BookshelfCardPlugin() {
    }

    @Override
    public int match(String url, Uri uri) {
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN_BOOKSHELFCARD;
    }

    @Override
    public String[] getPlugin(String url, Uri uri, int type) {
        String[] value = {PLUGIN_BOOKSHELFCARD, getVersion(), "DigestFragment", ""};
        return value;
    }
}
