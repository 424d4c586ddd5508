/*
 * Parses a server JSON reply into a read-time record. It returns null for empty input, a non-zero
 * "code", a missing "body" object, an absent or null "activityId", or any parse failure.
 */
package com.torbedor.iReader.sign;

import android.text.TextUtils;

import org.json.JSONObject;

public class ReadTimeData {

    public String mActivityId; // 活动id
    public String mActivityUrl; // 跳转路径
    public int mReadTime = 0; // 阅读时长,单位为分
    public int mTotalTime = -1; // 总共时长，单位为分

    public static ReadTimeData parseReadTime(String jsonContent) {
        if (TextUtils.isEmpty(jsonContent)) {
            return null;
        }
        try {
            ReadTimeData data = new ReadTimeData();
            JSONObject jobj = new JSONObject(jsonContent);
            int code = jobj.getInt("code");
            JSONObject jsonData = jobj.optJSONObject("body");
            if ((code != 0) || (jsonData == null) || jsonData.isNull("activityId")) {
                return null;
            }
            data.mActivityId = jsonData.optString("activityId");
            data.mActivityUrl = jsonData.optString("jumpUrl");
            // A missing "readingTime" leaves 0 and a missing "totalTime" leaves -1, the same as
            // the field defaults.
            data.mReadTime = jsonData.optInt("readingTime", 0);
            data.mTotalTime = jsonData.optInt("totalTime", -1);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
