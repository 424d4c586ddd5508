/*
 * Base for URL-to-plugin routers: subclasses say whether a URL matches and describe the target
 * page as a four-element array, which getHolder turns into a PluginHolder with its bundle. The
 * defaults give version "0" below version code 700, pass the bundle through unchanged and allow
 * auto download.
 */
package app.webplugin;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.dync.PluginHolder;
import com.torbedor.iReader.plugin.dync.PluginUrlParser;

public abstract class WebPlugin {

    public WebPlugin() {
    }

    public abstract int match(String url, Uri uri);

    public abstract String getName();

    public String getVersion() {
        return PluginUrlParser.getVersionCode() < 700 ? String.valueOf(0) : String.valueOf(Integer.MAX_VALUE);
    }

    public abstract String[] getPlugin(String url, Uri uri, int type);

    public Bundle getBundle(String url, Uri uri, Bundle bundle, int type) {
        return bundle;
    }

    public PluginHolder getHolder(String url, Uri uri, Bundle bundle, int type) {
        PluginHolder ph = null;
        // Elements come in the order plugin id, version, page name, extra; a null array or any
        // other length gives a null holder.
        String[] plugin = getPlugin(url, uri, type);
        if (plugin != null) {
            if (plugin.length == 4) {
                ph = new PluginHolder();
                ph.mPluginId = plugin[0];
                // The version must be numeric text; Integer.MAX_VALUE as text parses to
                // 2.147483647E9.
                ph.mPluginVersion = Double.parseDouble(plugin[1]);
                ph.mPageName = plugin[2];
                ph.mExtra = plugin[3];
                // getBundle runs last and may replace the bundle passed in or return null.
                ph.bundle = getBundle(url, uri, bundle, type);
            }
        }
        return ph;
    }

    public boolean autoDownload() {
        return true;
    }
}
