package com.torbedor.iReader.thirdplatform.push;

import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers of the push notifications: reading a push and its links, when and how often pushes may
 * show, and the push alias (cid) this device is known by.
 */
public class PushHelper {

    private static final String KEY_CID = "push_yunba_cid";
    private static final String KEY_SUBSCRIBE = "push_yunba_subscribe";
    private static final String KEY_UNSUBSCRIBE = "push_yunba_unsubscribe";
    private static final String KEY_SHOWN_DAY = "push_shown_day";
    private static final String KEY_SHOWN_COUNT = "push_shown_count";

    /** Most pushes shown a day. */
    private static final int MAX_PUSH_A_DAY = 5;
    /** Quiet hours, when a push comes without sound: from 22:00 to 8:00. */
    private static final int QUIET_FROM_HOUR = 22;
    private static final int QUIET_TO_HOUR = 8;

    /**
     * A push from JSON: {"id", "title", "content", "action", "icon", "invalidTime" (ms),
     * "data", "extra", "net", "styleType", "style"}. pushId, when given, is the id the push was
     * asked for; checkValid drops a push whose time has passed. Null when it can't be read.
     */
    public static PushItem parserData(String json, String pushId, boolean checkValid) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            PushItem item = new PushItem(pushId != null ? pushId : obj.optString("id"), obj.optString("title"),
                    obj.optString("content"), obj.optString("action"));
            item.mPushIconURL = obj.optString("icon");
            item.mPushInvaidTime = obj.optString("invalidTime");
            Object data = obj.opt("data");
            item.mPushData = data == null ? "" : data.toString();
            item.mPushExtralStr = obj.optString("extra");
            item.mPushNet = obj.optInt("net", PushItem.NET_ALL);
            item.setStyle(obj.optString("styleType"), obj.optJSONObject("style"));
            if (checkValid && !TextUtils.isEmpty(item.mPushInvaidTime)
                    && Long.parseLong(item.mPushInvaidTime) < System.currentTimeMillis()) {
                return null;
            }
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    private static String url(String pushData) {
        try {
            return new JSONObject(pushData).optString("url");
        } catch (Exception e) {
            return "";
        }
    }

    /** The address to fetch the whole push from. */
    public static String parserFromServer(String pushData) {
        return url(pushData);
    }

    /** The outside link a push opens. */
    public static String parserLinKOutSide(String pushData) {
        return url(pushData);
    }

    /** Whether the system lets the app post notifications, so that a push may show now. */
    public static boolean isSilentTime() {
        return NotificationManagerCompat.from(APP.getAppContext()).areNotificationsEnabled();
    }

    /** Whether a push may ring now: outside the quiet hours. */
    public static boolean slientTime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= QUIET_TO_HOUR && hour < QUIET_FROM_HOUR;
    }

    /** Counts a push to show today; false once today's number is reached. */
    public static boolean isShowPushNumMax() {
        SPHelper sp = SPHelper.getInstance();
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        int count = today.equals(sp.getString(KEY_SHOWN_DAY, "")) ? sp.getInt(KEY_SHOWN_COUNT, 0) : 0;
        if (count >= MAX_PUSH_A_DAY) {
            return false;
        }
        sp.setString(KEY_SHOWN_DAY, today);
        sp.setInt(KEY_SHOWN_COUNT, count + 1);
        return true;
    }

    /** The time shown on a push, as 21:05. */
    public static String pushChangeTime(long time) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
    }

    public static String getYunbaCid() {
        return SPHelper.getInstance().getString(KEY_CID, "");
    }

    public static void saveYunbaCid(String cid) {
        SPHelper.getInstance().setString(KEY_CID, cid);
    }

    /** Forgets the alias, so that it is asked of the server again. */
    public static void clearLocalPushAlias() {
        SPHelper.getInstance().setString(KEY_CID, "");
    }

    /** Topics to subscribe to, stored as [{"key", "value"}]. */
    public static ArrayList<PushPayload> getYunbaSubscribeInfo() {
        ArrayList<PushPayload> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(SPHelper.getInstance().getString(KEY_SUBSCRIBE, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                PushPayload payload = new PushPayload();
                payload.key = obj.optString("key");
                payload.yunvalue = obj.optString("value");
                list.add(payload);
            }
        } catch (Exception e) {
            // nothing stored
        }
        return list;
    }

    /** Topics to leave, stored as a JSON array of names. */
    public static ArrayList<String> getYunbaUnSubscribeInfo() {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(SPHelper.getInstance().getString(KEY_UNSUBSCRIBE, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
            // nothing stored
        }
        return list;
    }
}
