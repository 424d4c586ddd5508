package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelperTemp;

/**
 * Registered by the bookshelf for ACTION_CLOSE_SYSTEM_DIALOGS. A press of the home key records
 * its time as "sp_home_key", which MainTabFragment compares with the launch interval to decide
 * whether a later start returns to the store tab.
 */
public class HomeKeyEventReceiver extends BroadcastReceiver {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY))) {
            SPHelperTemp.getInstance().setLong("sp_home_key", System.currentTimeMillis());
        }
    }
}
