package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

/**
 * Shows the text of a scanned code that is neither a link nor the app's own, selectable for
 * copying.
 */
public class ResultActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView content = new TextView(this);
        int pad = Util.dipToPixel2(16);
        content.setPadding(pad, pad, pad, pad);
        content.setTextSize(16);
        content.setTextIsSelectable(true);
        content.setText(getIntent().getStringExtra("content"));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
    }
}
