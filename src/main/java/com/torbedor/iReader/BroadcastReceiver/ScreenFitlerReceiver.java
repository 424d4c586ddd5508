/*
 * Reacts to screen broadcasts to drive the app lock. It sets the lock flag and, when this app owns
 * the top task, schedules the lock on screen-off or cancels it when the user unlocks.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.app.APP;

import java.util.List;

/**
 * 监听开屏或熄屏 用于锁屏
 */
public class ScreenFitlerReceiver extends BroadcastReceiver {

    public ScreenFitlerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without an intent or context nothing is changed, not even the lock flag.
        if (intent == null || context == null) {
            return;
        }
        // The flag is set for every received intent, before checking which app is in front or
        // which action arrived.
        APP.appIsLock = true;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is fetched, and its base activity's package decides whether this app
        // is in front.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
            ActivityManager.RunningTaskInfo taskInfo = runningTaskInfos.get(0);
            ComponentName componentInfo = taskInfo.baseActivity;
            if (componentInfo != null) {
                String packageName = componentInfo.getPackageName(); // 找到在最前台activity 所属的包名
                if (packageName != null && packageName.equals(context.getPackageName())) { //如果包名跟我们包名一致
                    // Screen-off schedules the lock runnable, and user-present removes it; other
                    // actions change nothing beyond the flag.
                    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                        APP.addAppLockScreenRunnable();
                    } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                        APP.removeAppLockRunnable();
                    }
                }
            }
        }
    }
}
