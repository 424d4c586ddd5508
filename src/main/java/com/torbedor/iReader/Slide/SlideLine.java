/*
 * Holds one side-menu line as the rows parsed from its JSON object; SlideManager builds these and
 * searches their rows for the plugin row.
 */
package com.torbedor.iReader.Slide;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A group of rows of the side menu.
 */
public class SlideLine implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<SlideRow> mArrayList = new ArrayList<>();

    static SlideLine parse(JSONObject json) {
        SlideLine line = new SlideLine();
        JSONArray rows = json.optJSONArray("rows");
        // A missing rows array gives an empty line, and entries that are not objects are skipped.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) {
                line.mArrayList.add(SlideRow.parse(row));
            }
        }
        return line;
    }
}
