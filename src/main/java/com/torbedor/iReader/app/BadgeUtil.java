/*
 * Saves a launcher badge count and broadcasts it with the launch activity's package and class
 * names, so a launcher listening for that action can draw the badge.
 */
package com.torbedor.iReader.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelper;

/**
 * 桌面图标角标。The count is kept under "app_badge_count", where the push code reads it back.
 */
public class BadgeUtil {

    public static void setBadgeCount(Context context, int count) {
        // The count is saved before the launch-intent check, so it is stored even when no
        // broadcast is sent.
        SPHelper.getInstance().setInt("app_badge_count", count);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch == null ? null : launch.getComponent();
        if (component == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", component.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        context.sendBroadcast(intent);
    }
}
