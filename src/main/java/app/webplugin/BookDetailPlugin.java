/*
 * Routes book detail and user space web URLs to fragments of the bookdetail plugin. match
 * classifies a URL as 1 for a book detail page, 2 for a user space page or 0 for neither.
 * getPlugin switches on the same values 1 and 2 to pick BookDetailFragment or PersonalFragment,
 * and any other type gives null.
 */
package app.webplugin;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.dync.PluginUrlParser;

import org.json.JSONObject;

public class BookDetailPlugin extends WebPlugin {
    public static final String PLUGIN_BOOKDETAIL = "pluginwebdiff_bookdetail";

    public BookDetailPlugin() {
    }

    @Override
    public int match(String url, Uri uri) {
        // Book detail is tested first, so a URL that passes both checks gets 1.
        if (isBookDetailUrl(url, uri)) {
            return 1;
        }
        if (isUserSpaceUrl(url, uri)) {
            return 2;
        }
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN_BOOKDETAIL;
    }

    @Override
    public String[] getPlugin(String url, Uri uri, int type) {
        String[] value = null;
        switch (type) {
            case 1:
                String key = uri.getQueryParameter("key");
                // Takes everything after the first "17B" in the key parameter; for key=17B12345
                // the id is "12345".
                String bookid = key.substring(key.indexOf("17B") + 3);
                // An empty or "NULL" id (any case) gives null, so getHolder builds no holder for
                // the page.
                if (TextUtils.isEmpty(bookid) || "NULL".equalsIgnoreCase(bookid)) {
                    value = null;
                } else {
                    value = new String[]{PLUGIN_BOOKDETAIL, getVersion(), "BookDetailFragment", ""};
                }
                break;
            case 2:
                JSONObject jsonObject = new JSONObject();
                try {
                    String userName = uri.getQueryParameter("un");
                    // JSONObject.put with a null value removes the key, so a missing un parameter
                    // gives the extra "{}".
                    jsonObject.put("userName", userName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                value = new String[]{PLUGIN_BOOKDETAIL, getVersion(), "PersonalFragment", jsonObject.toString()};
                break;
        }

        return value;
    }

    private boolean isBookDetailUrl(String url, Uri uri) {
        // Plain substring tests run on the whole URL, so book.php and key=17B may appear anywhere
        // in it.
        if (url.contains("book.php") && url.contains("key=17B")) {
            return true;
        }
        return false;
    }

    private boolean isUserSpaceUrl(String url, Uri uri) {
        String value = uri.getQueryParameter("un");
        if (!url.contains("ca=User_Space.Index")) return false;
        if (TextUtils.isEmpty(value)) return false;

        // Needs version code 630 or higher, even when the URL and the un parameter both qualify.
        if (PluginUrlParser.getVersionCode() >= 630) {
            return true;
        }
        return false;
    }
}
