/*
 * Holds one behavior record. The id and message are fixed at construction and the time is taken
 * then, not when the record is written. obj2Json adds the session id that the caller passes.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条行为记录，由 BehaviorUploader 收集后逐行写入行为文件
 */
public class Behavior {

    public final String mEventId;
    public final String mEventMsg;
    public final long mTime;

    public Behavior(String eventId, String eventMsg) {
        mEventId = eventId;
        mEventMsg = eventMsg;
        mTime = System.currentTimeMillis();
    }

    /** 一行 JSON：会话、事件、内容与时间 */
    public String obj2Json(String sessionId) {
        JSONObject json = new JSONObject();
        try {
            json.put("session", sessionId);
            json.put("event", mEventId);
            json.put("msg", mEventMsg);
            json.put("time", mTime);
        } catch (JSONException e) {
            // The fields put before the failure are kept, and the partial object is still
            // returned.
            e.printStackTrace();
        }
        return json.toString();
    }
}
