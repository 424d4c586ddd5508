/*
 * Static entry points that open the personal settings screen, or the reader settings screen with
 * its type passed as "setting_type" and started for result with request code 17.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.app.APP;

public class SettingLauncher {

    public static void startMySetting(Activity act) {
        Intent intent = new Intent(act, ActivityMySetting.class);
        act.startActivity(intent);
    }
    
    public static void startReaderSetting(Activity act, String type) {
    	Intent intent = new Intent(act, ActivityReaderSetting.class);
        intent.putExtra("setting_type", type);
        APP.startActivityForResult(intent, 17);
    }
}
