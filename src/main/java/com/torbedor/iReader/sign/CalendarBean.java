package com.torbedor.iReader.sign;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 日历卡：服务器给的当天日历内容（body 原样保存，由展示日历卡的页面读取）
 */
public class CalendarBean implements Serializable {

    /** The "body" object of the calendar answer, as JSON text. */
    public String mBody;

    /** Reads {"code":0,"body":{...}}; null when the answer can't be read or reports an error. */
    public static CalendarBean parseCalendarBean(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONObject body = obj.optJSONObject("body");
            if (obj.optInt("code", -1) != 0 || body == null) {
                return null;
            }
            CalendarBean bean = new CalendarBean();
            bean.mBody = body.toString();
            return bean;
        } catch (Exception e) {
            return null;
        }
    }
}
