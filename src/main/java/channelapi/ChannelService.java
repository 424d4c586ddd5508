package channelapi;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelListBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that builds, sends and parses channel navigation requests. Its instance lives in a
 * holder class.
 */
public class ChannelService {
    private ChannelService() {

    }

    /**
     * The holder class loads on first call, so the JVM creates the instance once and
     * thread-safely.
     */
    public static ChannelService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Starts a gzip GET whose result goes to listener. preferenceKey is appended as is after the
     * common params, so it must already be in query form.
     */
    public void getChannelData(HttpEventListener listener, String preferenceKey) {
        HttpChannel ch = new HttpChannel();
        ch.enableGZip();
        ch.setOnHttpEventListener(listener);
        String newUrl = URL.appendURLParam(URL.URL_CHANNEL_NAV);
        if (!TextUtils.isEmpty(preferenceKey)) {
            newUrl += preferenceKey;
        }
        ch.getUrlString(newUrl);
        LOG.I("channel", "fetch_url " + newUrl);
    }

    /**
     * Posts the ids of the user's channels in their stored order. A null bean sends an empty "[]"
     * list and the current time as timestamp.
     */
    public void postChannelList(ChannelListBean bean, HttpEventListener listener) {
        ArrayMap<String, String> param = new ArrayMap<>();
        ArrayList<Channel> mMyChannelList;
        // Ids "ch_readClub" and "2X2X" are filtered out during parsing, so they are never posted.
        mMyChannelList = bean == null ? null : parserChannelStrToArrayList(bean.myChannelStr, 0);
        final int size = mMyChannelList != null ? mMyChannelList.size() : 0;
        final JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < size; i++) {
            Channel channel = mMyChannelList.get(i);
            jsonArray.put(channel.id);
        }
        param.put(ChannelKeys.CHANNEL_LIST_KEY, jsonArray.toString());
        LOG.I("postChannelList", "idList:  " + jsonArray.toString());
        param.put(ChannelKeys.TIMESTAMP_KEY,
                String.valueOf((bean == null ?
                        System.currentTimeMillis() : bean.timestamp)));

        HttpChannel ch = new HttpChannel();
        ch.setOnHttpEventListener(listener);
        // Every Java platform supports UTF-8, so this catch is not reached in practice.
        try {
            ch.getUrlString(URL.appendURLParam(URL.URL_SAVE_USER_CHANNEL_NAV),
                    Util.getSortedParamStr(param).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when "code" is missing or not 0, or when the text is not a JSON object.
     */
    public ChannelListBean parserChannelListJsonBean(String jsString) {
        ChannelListBean result = null;
        try {
            JSONObject json = new JSONObject(jsString);
            int code = json.optInt("code", -1);
            if (code != 0) {
                return result;
            }
            result = new ChannelListBean();
            JSONObject body = json.optJSONObject("body");
            result.myChannelStr = body.optString("myChannel");
            result.moreChannelStr = body.optString("moreChannel");
            result.activityChannelStr = body.optString("activity");
            result.preferenceKey = body.optString("preferenceKey");
            result.timestamp = body.optLong("timestamp");
            result.time = body.optLong("time");
            result.lastSupportVersion = body.optLong("lastSupportVersion");
            // navList is read from the top-level object, not from body.
            result.navList = json.optString("navList");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    private static class SingletonHolder {
        private static final ChannelService INSTANCE = new ChannelService();
    }

    /**
     * Never returns null. Empty input gives an empty list, and a parse failure midway keeps the
     * entries already added.
     */
    public static ArrayList<Channel> parserChannelStrToArrayList(String jsString, int type) {
        ArrayList<Channel> mAllChannelList = new ArrayList<>();
        try {
            if (TextUtils.isEmpty(jsString)) return mAllChannelList;
            JSONArray arrs = new JSONArray(jsString);
            for (int i = 0; i < arrs.length(); i++) {
                JSONObject jsonObject = arrs.optJSONObject(i);
                Channel channel = parserChannel(jsonObject, type);
                if (channel != null && !"ch_readClub".equals(channel.id)
                        && !"2X2X".equals(channel.id)) {
                    mAllChannelList.add(channel);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mAllChannelList;
    }

    /**
     * Missing fields fall back to "", false or 0. sortIndex is read only for type 2, with default
     * -1.
     */
    public static Channel parserChannel(JSONObject obj, int type) {
        Channel channel = new Channel();
        channel.id = obj.optString("id");
        channel.name = obj.optString("name");
        channel.url = obj.optString("url");
        channel.isEditable = obj.optBoolean("isEdit");
        channel.showNewIcon = obj.optBoolean("showNewIcon", false);
        if (type == 2) {
            channel.sortIndex = obj.optInt("sortIndex", -1);
        }
        channel.preference = obj.optInt("preferenceKey");
        channel.isNative = obj.optBoolean("isNative");
        return channel;
    }

    /**
     * Returns an empty list for null, empty, "[]" or unparsable input. Any throwable from fastjson
     * is logged, not rethrown.
     */
    public static ArrayList<String> parserChannelIds(String navStr) {
        ArrayList<String> list = new ArrayList<>();
        if (TextUtils.isEmpty(navStr) || "[]".equals(navStr)) return list;
        ChannelListBean.NavList nav = null;
        try {
            nav = JSON.parseObject(navStr, ChannelListBean.NavList.class);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LOG.I("fetch_url", throwable.toString());
        }
        if (nav != null && nav.channelIds != null) {
            for (int i = 0; i < nav.channelIds.size(); i++) {
                list.add(nav.channelIds.get(i));
            }
        }
        return list;
    }


    /**
     * Writes the same keys parserChannel reads, so passing the same type round-trips. A
     * JSONException stops the loop and keeps the earlier channels.
     */
    public static String channelArrayListToJSON(ArrayList<Channel> channelArrayList, int type) {
        final JSONArray jsonArray = new JSONArray();
        final int size = channelArrayList == null ? 0 : channelArrayList.size();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject jsonObject = new JSONObject();
                Channel channel = channelArrayList.get(i);
                jsonObject.put("id", channel.id);
                jsonObject.put("isEdit", channel.isEditable);
                jsonObject.put("showNewIcon", channel.showNewIcon);
                jsonObject.put("url", channel.url);
                jsonObject.put("name", channel.name);
                if (type == 2) {
                    jsonObject.put("sortIndex", channel.sortIndex);
                }
                jsonObject.put("preferenceKey", channel.preference);
                jsonObject.put("isNative", channel.isNative);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return jsonArray.toString();
    }

    /**
     * Builds a JSON-like text with unquoted keys, and ids are not escaped. Example: ids a and b
     * give navList: {\nchannel_ids: ["a","b"]}.
     */
    public static String channelIdListToJSON(ArrayList<String> channelId) {
        StringBuilder sb = new StringBuilder();
        sb.append("navList: {\nchannel_ids: [");
        final int size = channelId == null ? 0 : channelId.size();
        for (int i = 0; i < size; i++) {
            String id = channelId.get(i);
            sb.append("\"").append(id).append("\"");
            if (i != size - 1) {
                sb.append(",");
            }
        }
        sb.append("]}");
        return sb.toString();
    }


    /**
     * Form field names used by postChannelList.
     */
    public class ChannelKeys {
        final static String CHANNEL_LIST_KEY = "channel_list";
        final static String TIMESTAMP_KEY = "timestamp";
    }
}
