package app.cydania;

import android.net.Uri;

import com.android.internal.util.Predicate;

public class SearchPlugin extends CydaNiaPlugin {
    public static final String PLUGIN_SEARCH = "pluginweb_search";

    public SearchPlugin() {
        // Never runs; only keeps a reference to Predicate
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Always 0, and getPlugin is null. The name prefix "pluginweb_" differs from the other
     * plugins' "pluginwebdiff_".
     */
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
