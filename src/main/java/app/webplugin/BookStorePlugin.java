/*
 * Decides which web pages open in the bookstore plugin and builds the JSON extra passed to it.
 * match consults a fixed table of page keys, the isNative query flag and the Book.GetList list
 * pages. getPlugin then returns the plugin name, a version string and an extra from makeExtra.
 * makeExtra reads the loaded plugin's version into the static cachedVersion and uses it to pick a
 * style number per key, and every instance shares both the cache and the key table.
 */
package app.webplugin;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.dync.PluginUrlParser;

import java.util.HashMap;

import org.json.JSONObject;

public class BookStorePlugin extends WebPlugin {
    public static final String PLUGIN_BOOKSTORE = "pluginwebdiff_bookstore";


    /**
     * Zero means "not read yet": makeExtra retries the lookup on each call while it stays zero and
     * stops once a nonzero version is stored.
     */
    private static Double cachedVersion = 0.0D;

    // Keys whose pages match this plugin
    private final static HashMap<String, Boolean> featureFlags;

    static {
        // A key matches only when its value is true; match treats a missing key and a false value
        // alike. Repeated puts such as PR504, PR109 and PR148 just store true again.
        featureFlags = new HashMap<String, Boolean>();
        featureFlags.put("ch_feature_feed", true);
        featureFlags.put("ch_feature", true);
        featureFlags.put("ch_male", true);
        featureFlags.put("ch_female", true);
        featureFlags.put("ch_publish", true);
        featureFlags.put("ch_cartoon", true);

        featureFlags.put("ch_femaleAncRoman", true);
        featureFlags.put("ch_femaleModRoman", true);
        featureFlags.put("ch_maleFant", true);
        featureFlags.put("ch_maleCity", true);
        featureFlags.put("ch_pubForLiter", true);

        // Evaluated once when the class loads, so ch_readClub matches only if the version code was
        // already 640 or higher at that moment.
        featureFlags.put("ch_readClub", PluginUrlParser.getVersionCode() >= 640 ? true : false);
        featureFlags.put("PR1300", true);
        featureFlags.put("PR1567", true);
        featureFlags.put("PR1568", true);
        featureFlags.put("PR1569", true);
        featureFlags.put("PR1570", true);
        featureFlags.put("TC9", true);
        featureFlags.put("TC8", true);
        featureFlags.put("TC5", true);

        featureFlags.put("TC6", true);
        featureFlags.put("TC11", true);

        featureFlags.put("ch_net", true);
        featureFlags.put("ceshi-hk", true);

        featureFlags.put("csbd-xys", true);
        featureFlags.put("cs_recser", true);

        featureFlags.put("ch_male_v2", true);
        featureFlags.put("ch_female_v2", true);
        featureFlags.put("ch_publish_v2", true);
        featureFlags.put("ch_cartoon_v2", true);


        featureFlags.put("ch_magezine", true);
        featureFlags.put("ch_free", true);
        featureFlags.put("PR109", true);


        featureFlags.put("ch_pub_xiaoshuo", true);

        featureFlags.put("PR504", true);
        featureFlags.put("ch_pub_duxinshu", true);

        featureFlags.put("ch_pub_yingxiao", true);
        featureFlags.put("ch_pub_zhuanqian", true);
        featureFlags.put("ch_pub_yuer", true);
        featureFlags.put("ch_pub_liangxing", true);
        featureFlags.put("ch_pub_junshi", true);
        featureFlags.put("ch_pubJingguan", true);


        featureFlags.put("ch_pubLizhi", true);

        featureFlags.put("PR105", true);
        featureFlags.put("ch_pub_lishi", true);


        featureFlags.put("PR504", true);
        featureFlags.put("ch_pub_zhichang", true);
        featureFlags.put("ch_pubKeji", true);
        featureFlags.put("ch_pubShenghuo", true);


        featureFlags.put("ch_pubWenxue", true);
        featureFlags.put("4B140", true);
        featureFlags.put("PR1500", true);
        featureFlags.put("PR983", true);
        featureFlags.put("0B211", true);
        featureFlags.put("0B111", true);
        featureFlags.put("ch_pubSale", true);
        featureFlags.put("4B143", true);

        featureFlags.put("ch_7.0qiwen", true);
        featureFlags.put("PR087", true);
        featureFlags.put("PR088", true);
        featureFlags.put("4B142", true);
        featureFlags.put("PR109", true);
        featureFlags.put("PR148", true);
        featureFlags.put("PR147", true);

        featureFlags.put("PR961", true);
        featureFlags.put("PR909", true);
        featureFlags.put("0B213", true);

        featureFlags.put("PR323", true);
        featureFlags.put("4B160", true);


        featureFlags.put("PR1443", true);
        featureFlags.put("PR265", true);
        featureFlags.put("PR183", true);

        featureFlags.put("PR148", true);

        featureFlags.put("PR1432", true);


        featureFlags.put("PR795", true);


        featureFlags.put("ch_femaleFree", true);
        featureFlags.put("PR121", true);
        featureFlags.put("PR1378", true);
        featureFlags.put("4B800", true);
        featureFlags.put("4B141", true);
        featureFlags.put("PR237", true);
        featureFlags.put("4B364", true);
        featureFlags.put("PR1275", true);

        featureFlags.put("PR1539", true);
        featureFlags.put("PR477", true);
        featureFlags.put("PR1527", true);
        featureFlags.put("PR1528", true);
        featureFlags.put("PR1529", true);
        featureFlags.put("PR1530", true);
        featureFlags.put("PR1535", true);
        featureFlags.put("PR1533", true);
        featureFlags.put("PR1537", true);

        featureFlags.put("ch_earclub", true);



    }

    public BookStorePlugin() {
    }

    @Override
    public int match(String url, Uri uri) {
        // HashMap accepts a null key, so a URL without key finds no entry and falls through to the
        // Book.GetList checks.
        String key = uri.getQueryParameter("key");
        String ca = uri.getQueryParameter("ca");
        String sectionId = uri.getQueryParameter("sectionId");

        String isNativeRoute = uri.getQueryParameter("isNative");
        // isNative=false rejects the page outright and isNative=true accepts it whatever its key,
        // ca or section; any other value, absent included, falls through to the table checks.
        if ("false".equals(isNativeRoute)) {
            return 0;
        } else if (!"true".equals(isNativeRoute)) {
            // Without an enabled key, only list pages qualify: ca=Book.GetList with a non-empty
            // sectionId that does not contain "bl-". For example sectionId=42 gives 1, while
            // sectionId=bl-42 or no sectionId gives 0.
            if (featureFlags.get(key) == null || !featureFlags.get(key)) {
                if (!"Book.GetList".equals(ca)) {
                    return 0;
                }
                if (TextUtils.isEmpty(sectionId)) {
                    return 0;
                } else if (sectionId.contains("bl-")) {
                    return 0;
                }
            }
        }

        return 1;
    }

    @Override
    public String getName() {
        return PLUGIN_BOOKSTORE;
    }

    @Override
    public String[] getPlugin(String url, Uri uri, int type) {
        // type is ignored: every matched page gets the same plugin name and an empty page name,
        // with an extra built from its key.
        String key = uri.getQueryParameter("key");
        return new String[]{PLUGIN_BOOKSTORE,
                getVersion(), "", makeExtra(key).toString()};
    }

    @Override
    public String getVersion() {
        // Below version code 700 this reports 25 instead of the base class's 0; from 700 on both
        // give Integer.MAX_VALUE as text.
        return PluginUrlParser.getVersionCode() < 700 ? String.valueOf(25) : String.valueOf(Integer.MAX_VALUE);
    }


    public static JSONObject makeExtra(String key) {
        JSONObject jsonObject = new JSONObject();
        try {
            // 获取旧版本webdiff最新版本号
            if (cachedVersion == 0.0 && PluginUrlParser.getVersionCode() < 700) {
                // Reached only while nothing is cached and the version code is below 700, so from
                // 700 on cachedVersion stays 0.0. The stored entry may be a Double or an object
                // whose text is JSON with a version field.
                Object version = PluginManager.getLoadedDiffPlugin().get(BookStorePlugin.PLUGIN_BOOKSTORE);

                if (version != null) {
                    if (version instanceof Double) {
                        cachedVersion = (Double) version;
                    } else {
                        // Otherwise read the version from its JSON string form
                        do {
                            // The surrounding do-while(false) lets break leave the parse without
                            // assigning, so a bad entry of any kind, Throwable included, leaves
                            // cachedVersion at 0.0 for a later retry.
                            Double tmp;
                            String string;
                            try {
                                string = version.toString();
                                // A missing version field gives an empty string, which
                                // Double.valueOf rejects, so the catch ends the parse.
                                String versionString = new JSONObject(string).optString("version");
                                if (versionString != null) {
                                    tmp = Double.valueOf(versionString);
                                } else {
                                    break;
                                }
                            } catch (Throwable e) {
                                break;
                            }
                            cachedVersion = tmp;
                        } while (false);
                    }
                }
            }

            int style;
            // Feature keys get style 0 while the cached version is below 25, the 0.0 default
            // included, and style 1 from 25 on; cachedVersion 24.0 gives 0 and 25.0 gives 1.
            if ("ch_feature".equals(key) || "ch_feature_feed".equals(key) || "PR1300".equals(key)) {
                if (cachedVersion < 25.0D) {
                    style = 0;
                } else {
                    style = 1;
                }
            } else if ("ch_readClub".equals(key)) {
                // The readClub keys get the fixed styles 3 and 4 whatever the version; every other
                // key, null included, gets style 1.
                style = 3;
            } else if ("ch_readClub_detail".equals(key)) {
                style = 4;
            } else {
                style = 1;
            }
            jsonObject.put("style", style);
            // put with a null value removes the key, so a null key leaves only style in the extra.
            jsonObject.put("key", key);
        } catch (Exception e) {
            // Errors are only printed, so the caller still gets the object with whatever fields
            // were set before the failure.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
