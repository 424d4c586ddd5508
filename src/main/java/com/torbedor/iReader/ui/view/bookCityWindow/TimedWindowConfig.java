/*
 * Holds a window definition with an id, a url, a size code and a start and end time, filled from a
 * JSONObject by json2Obj.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;


import org.json.JSONObject;

public class TimedWindowConfig {
    /**
     * 页面id
     */
    public int id;

    /**
     * 有效窗口的起始时间
     */
    public long startTime;

    /**
     * 有效窗口的结束时间
     */
    public long endTime;

    /**
     * 窗口高度
     */
    public int windowSize = 3;

    /**
     * webview加载的url
     */
    public String windowUrl;

    public TimedWindowConfig() {
    }

    /**
     * Each opt call returns its default when the key is missing or cannot be converted. Missing
     * keys give id -1, both times 0, an empty url, and windowSize -1, which replaces the initial
     * 3. The size is read from the key windSize.
     */
    public void json2Obj(JSONObject json) {

        try {
            id = json.optInt("id", -1);
            startTime = json.optLong("startTime", 0);
            endTime = json.optLong("endTime", 0);
            windowUrl = json.optString("url", "");
            windowSize = json.optInt("windSize", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
