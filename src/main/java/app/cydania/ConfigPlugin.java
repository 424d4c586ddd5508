package app.cydania;

import android.net.Uri;

import com.android.internal.util.Predicate;

public class ConfigPlugin extends CydaNiaPlugin {
    public static final String PLUGIN_CONFIG = "pluginwebdiff_config";

    public ConfigPlugin() {
        // Never runs; only keeps a reference to Predicate
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Always 0, and getPlugin returns null, so getHolder gives null for every type.
     */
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
