package com.torbedor.iReader.ad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Map;

/**
 * Ad settings from the server's config, and the periodic ad tasks: each task is an action that is
 * broadcast again once its interval has passed, checked whenever the shelf comes to the front.
 */
public class AdScheduleConfig {

    private static final String PREFS_NAME = "ad_schedule_config";
    private static final String KEY_COLD_LAUNCH_AD = "coldLaunchAd";
    private static final String TASK_INTERVAL_PREFIX = "task_interval_";
    private static final String TASK_LAST_PREFIX = "task_last_";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Whether the splash ad may show on a cold start; on unless the config switched it off.
     */
    public static boolean isColdLaunchAdEnable() {
        Context context = com.torbedor.iReader.app.IreaderApplication.getInstance();
        return prefs(context).getBoolean(KEY_COLD_LAUNCH_AD, true);
    }

    public static void updateAdConfig(JSONObject config) {
        Context context = com.torbedor.iReader.app.IreaderApplication.getInstance();
        boolean coldLaunch = "Y".equalsIgnoreCase(config.optString(KEY_COLD_LAUNCH_AD, "Y"));
        prefs(context).edit().putBoolean(KEY_COLD_LAUNCH_AD, coldLaunch).apply();
    }

    /**
     * Sets how often, in minutes, the task's action is broadcast.
     */
    public static void updateTaskTime(Context context, String action, int intervalMinutes) {
        prefs(context).edit().putInt(TASK_INTERVAL_PREFIX + action, intervalMinutes).apply();
    }

    /**
     * Broadcasts, inside the app, every task action whose interval has passed since it last ran.
     */
    public static void taskTrigger(Context context) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(TASK_INTERVAL_PREFIX) || !(entry.getValue() instanceof Integer)) {
                continue;
            }
            String action = entry.getKey().substring(TASK_INTERVAL_PREFIX.length());
            long interval = (Integer) entry.getValue() * 60L * 1000L;
            long last = prefs.getLong(TASK_LAST_PREFIX + action, 0);
            if (now - last >= interval) {
                context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
                editor.putLong(TASK_LAST_PREFIX + action, now);
            }
        }
        editor.apply();
    }
}
