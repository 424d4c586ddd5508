/*
 * Shows a single centred text with the app's name and, on the next line, its update version. The
 * view is built in code, with no layout resource.
 */
package com.torbedor.iReader.ui.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * The settings' "about" page: the app's name and version.
 */
public class ActivityAbout extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        about.setGravity(Gravity.CENTER);
        about.setText(APP.getString(R.string.app_name) + "\n" + Device.APP_UPDATE_VERSION);
        setContentView(about);
    }
}
