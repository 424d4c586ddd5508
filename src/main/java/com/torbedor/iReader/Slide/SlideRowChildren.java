package com.torbedor.iReader.Slide;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One entry of a side-menu row: for the plugin row, a plugin with its file name, shown name,
 * version, address, icon, the lowest app version it runs on and its CRC.
 */
public class SlideRowChildren implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mName;
    public String mShowName;
    public String mVersion;
    public String mURL;
    public String mIconURL;
    public String mApplyVersion;
    public String mCRC;

    static SlideRowChildren parse(JSONObject json) {
        SlideRowChildren child = new SlideRowChildren();
        child.mName = json.optString("name");
        child.mShowName = json.optString("showName");
        child.mVersion = json.optString("version");
        child.mURL = json.optString("url");
        child.mIconURL = json.optString("iconUrl");
        child.mApplyVersion = json.optString("applyVersion");
        child.mCRC = json.optString("crc");
        return child;
    }
}
