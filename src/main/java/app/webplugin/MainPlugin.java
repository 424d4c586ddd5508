/*
 * Describes a page of the host app as a plugin named "main": type 1 maps to the WebFragment class,
 * with a bundle that holds a fixed url and a hidden title. match answers 0 for every URI.
 */
package app.webplugin;

import android.net.Uri;
import android.os.Bundle;


public class MainPlugin extends WebPlugin {
    public MainPlugin() {
    }

    @Override
    public int match(String url, Uri uri) {
        String str = uri.getPath();
        // Drops the first character of the path, normally the leading slash, so "/a.b" becomes
        // "a.b".
        if (str.length() > 0)
            str = str.substring(1, str.length());
        if (str.equals("com.torbedor.iReader.ui.fragment.DiscoverFragment")) {

        }
        return 0;
    }

    @Override
    public String getName() {
        return "main";
    }

    @Override
    public String[] getPlugin(String s, Uri uri, int type) {
        String[] v = null;
        switch (type) {
            case 1:
                String name = "com.torbedor.iReader.ui.fragment.WebFragment";
                v = new String[]{"main", getVersion(), name, ""};
                break;
            default:
                break;
        }
        return v;
    }

    @Override
    public Bundle getBundle(String s, Uri uri, Bundle bundle, int type) {
        // A null bundle is replaced, so type 1 always has one to fill.
        if (bundle == null)
            bundle = new Bundle();
        switch (type) {
            case 1:
                bundle.putString("url", "http://www.baidu.com");
                bundle.putBoolean("isShowTitle", false);
                break;
            default:
                // Any other type returns null even when a bundle was passed in, so the holder's
                // bundle is then null.
                bundle = null;
                break;
        }
        return bundle;
    }

}
