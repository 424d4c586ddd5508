package com.torbedor.iReader.sign;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 书架头上轮播的一条：书摘（mDataType 0）或日历卡（mDataType 1，内容在 mCalendar）
 */
public class DigestData implements Serializable {

    public String mID;
    /** 0 book digest, 1 calendar card. */
    public int mDataType;
    public String mDigest;
    /** Name of the book the digest is from. */
    public String mName;
    public String mPic;
    /** Until when the digest is shown, "yyyy-MM-dd HH:mm:ss". */
    public String mEndTime;
    public CalendarBean mCalendar;
    /** A built-in entry shown while nothing came from the server. */
    public boolean isDefault;

    /**
     * Reads the digest list answer {"code":0,"body":[{"id","digest","name","pic","endTime"}...]}.
     * Returns null when the answer can't be read or reports an error.
     */
    public static List<DigestData> parseBookDigestList(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray body = obj.optJSONArray("body");
            if (obj.optInt("code", -1) != 0 || body == null) {
                return null;
            }
            List<DigestData> list = new ArrayList<DigestData>();
            for (int i = 0; i < body.length(); i++) {
                JSONObject item = body.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                DigestData data = new DigestData();
                data.mID = item.optString("id");
                data.mDigest = item.optString("digest");
                data.mName = item.optString("name");
                data.mPic = item.optString("pic");
                data.mEndTime = item.optString("endTime");
                list.add(data);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }
}
