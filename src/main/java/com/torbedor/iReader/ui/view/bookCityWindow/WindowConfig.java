/*
 * Parses a window's JSON description into plain fields: a height code, content given as a url or
 * as html, a title, a style, and flags for the mask, the close button, closing by touching the
 * mask and mask transparency.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;


import org.json.JSONException;
import org.json.JSONObject;

public class WindowConfig {
    /**
     * 窗口高度
     */
    public int windowSize;
    /**
     * 数据来源 URL
     */
    public String windowUrl;
    /**
     * 数据来源 HTML
     */
    public String windowHtml;
    /**
     * 窗口标题
     */
    public String windowTitle;

    /**
     * 窗口样式
     */
    public String windowStyle;

    /**
     * 是否显示遮罩层
     */
    public boolean isShowMask;

    /**
     * 窗口是否显示关闭按钮
     */
    public boolean isShowCloseBt;

    /**
     * 点击遮罩层是否能关闭窗口
     */
    public boolean isCloseByTouchMask = true;

    /**
     * 遮罩透明否
     */
    public boolean isPenetrateMask;

    public WindowConfig() {
    }

    /**
     * A string that is not valid JSON throws in the constructor and is only logged, leaving every
     * field at its previous value. For valid JSON, missing keys give size 3, empty strings, mask
     * false, is_close false, mask_close true and mask_transparent false.
     */
    public void json2Obj(String strJson) {
        try {
            JSONObject json = new JSONObject(strJson);
            windowSize = json.optInt("size", 3);
            windowUrl = json.optString("url", "");
            windowHtml = json.optString("html", "");
            windowTitle = json.optString("title", "");
            windowStyle = json.optString("style", "");
            isShowMask = json.optBoolean("mask", false);
            isShowCloseBt = json.optBoolean("is_close", false);
            isCloseByTouchMask = json.optBoolean("mask_close", true);
            isPenetrateMask = json.optBoolean("mask_transparent", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
