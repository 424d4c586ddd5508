/*
 * Fetches the activity entry for the “mine” screen, keeps its version, description and link in
 * SPHelperTemp, and hands them to the UI as a Bundle. fetch issues the request, and its listener
 * runs parseActData on a finished response before forwarding every event to the caller.
 * parseActData compares the incoming focus id with the stored version to decide whether the
 * description is reset and message 910031 sent. clearMineActNew empties the description, which
 * turns the bundle's hasNew off while keeping the version and link.
 */
package mine;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.discover.DiscoverItems;
import com.torbedor.iReader.discover.DiscoverUrls;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

/**
 * “我的”界面，活动入口
 */

public class MineActManager {
    /* 活动版本 */
    private static final String VERSION_KEY = "mineActVersion";
    /* 本地保存活动描述，为空表明已点击，非空表明未点击 */
    private static final String DESC_KEY = "mineActDesc";
    /* 活动网页地址 */
    private static final String URL_KEY = "mineActUrl";

    //是否有更新
    private static final String RED_POINT_KEY = "sp_key_act_menu_red_point_config";

    private static boolean fetching = false;

    /**
     * The caller's listener, when non-null, receives every event type together with the original
     * args, including errors and event types this method otherwise ignores.
     */
    public static void fetch(final PluginRely.IPluginHttpListener httpListener, final Object... args) {
        if (!fetching) {
            HttpChannel channel = new HttpChannel();
            channel.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object data) {
                    switch (eventType) {
                        case HttpConstants.EVENT_ON_ERROR: {
                            fetching = false;
                        }
                        break;
                        case HttpConstants.EVENT_ON_FINISH_STRING: {
                            fetching = false;
                            // EVENT_ON_FINISH_STRING carries the response text. It is parsed
                            // before the caller's listener runs, so the listener sees the updated
                            // stored values.
                            parseActData((String) data, false);
                        }
                        break;
                        default:
                            break;
                    }
                    if (httpListener != null) {
                        httpListener.onHttpEvent(eventType, data, args);
                    }
                }
            });

            channel.getUrlString(buildRequestUrl(), 2, 1);
        }
    }

    private static String buildRequestUrl() {
        return URL.appendURLParamNoSign(DiscoverUrls.URL_DATA + "&type=2");
    }

    /**
     * Returns true whenever the JSON parses, even when no item matches. A JSONCodeException shows
     * its message as a toast only for non-cache input; other failures are only logged.
     */
    private static boolean parseActData(String json, boolean isCache) {
        boolean ret = false;
        try {
            DiscoverItems data = new DiscoverItems(json);
            // An empty list wipes all three values, and version -1 makes getMineActBundle return
            // null.
            if (data.mList.size() == 0) {
                SPHelperTemp.getInstance().setInt(VERSION_KEY, -1);
                SPHelperTemp.getInstance().setString(URL_KEY, "");
                SPHelperTemp.getInstance().setString(DESC_KEY, "");
                notifyMineActChanged();
            }else {
                for (int i = 0; i < data.mList.size(); i++) {
                    LineItemData sData = data.mList.get(i);
                    // The loop does not stop at the first match, so when several items match, the
                    // last one's values stay stored.
                    if (sData != null && !TextUtils.isEmpty(sData.title) && sData.title.equals("活动") && sData.focus != null) {
                        // For example, with stored version 5 and focus id 7 the item is new, so
                        // the description becomes focus.paper (or empty) and the message is sent.
                        if (isNewVersion(sData)) {
                            if (!TextUtils.isEmpty(sData.focus.paper)) {
                                SPHelperTemp.getInstance().setString(DESC_KEY, sData.focus.paper);
                            } else {
                                SPHelperTemp.getInstance().setString(DESC_KEY, "");
                            }
                            notifyMineActChanged();
                        } else if (!TextUtils.isEmpty(SPHelperTemp.getInstance().getString(DESC_KEY, "")) && !TextUtils.isEmpty(sData.focus.paper)) {
                            SPHelperTemp.getInstance().setString(DESC_KEY, sData.focus.paper);
                        }
                        // The version is stored after isNewVersion ran, so the comparison above
                        // used the previous value; an older id, e.g. 3 after 7, still overwrites
                        // it.
                        SPHelperTemp.getInstance().setInt(VERSION_KEY, sData.focus.id);
                        // An empty url keeps the link from an earlier response.
                        if (!TextUtils.isEmpty(sData.url)) {
                            SPHelperTemp.getInstance().setString(URL_KEY, sData.url);
                        }
                    }
                }
            }
            ret = true;
        } catch (JSONCodeException e) {
            e.printStackTrace();
            if (!isCache) {
                APP.showToast(e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    private static boolean isNewVersion(LineItemData sData) {
        // Id 0 always counts as new, as does a stored version of -1; e.g. stored 7 with incoming 7
        // is not new.
        int savedVersion = SPHelperTemp.getInstance().getInt(VERSION_KEY, -1);
        return sData.focus.id == 0 || savedVersion == -1 || sData.focus.id > savedVersion;
    }

    private static void notifyMineActChanged() {
        APP.sendMessage(910031, null);
    }

    /**
     * 是否有更新
     */
    public static boolean hasNew() {
        // Reads a flag that no method shown here writes, and returns false when it is absent.
        return SPHelperTemp.getInstance().getBoolean(RED_POINT_KEY, false);
    }

    /**
     * 清除更新状态
     */
    public static void clearMineActNew() {
        // The version and link remain, so getMineActBundle still returns a bundle, now with hasNew
        // false.
        clearDesc();
        APP.sendMessage(910031, null);
    }

    private static void clearDesc() {
        SPHelperTemp.getInstance().setString(DESC_KEY, "");
    }

    /**
     * 没有版本为空
     */
    public static Bundle getMineActBundle() {
        Bundle bundle = null;
        int savedVersion = SPHelperTemp.getInstance().getInt(VERSION_KEY, -1);
        String desc = SPHelperTemp.getInstance().getString(DESC_KEY, "");
        String url = SPHelperTemp.getInstance().getString(URL_KEY, "");
        // hasNew is true exactly when the stored description is non-empty.
        if (savedVersion != -1) {
            bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("desc", desc);
            bundle.putBoolean("hasNew", !TextUtils.isEmpty(desc));
        }
        return bundle;
    }
}
