package com.torbedor.iReader.Slide;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A row of the side menu as the server configures it; the row of type "plugin" lists the
 * plugins that can be downloaded.
 */
public class SlideRow implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String TYPE_PLUGIN = "plugin";

    public String mType;
    public String mName;
    public ArrayList<SlideRowChildren> mArrayList = new ArrayList<>();

    public boolean isPlugin() {
        return TYPE_PLUGIN.equalsIgnoreCase(mType);
    }

    static SlideRow parse(JSONObject json) {
        SlideRow row = new SlideRow();
        row.mType = json.optString("type");
        row.mName = json.optString("name");
        JSONArray children = json.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            if (child != null) {
                row.mArrayList.add(SlideRowChildren.parse(child));
            }
        }
        return row;
    }
}
