/*
 * A broadcast receiver whose onReceive does nothing. It also provides getCurProcessName, which
 * finds the current process name by matching this process id against the running app processes
 * reported by ActivityManager.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.app.IreaderApplication;

public class PushYunbaReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    private boolean isValidTopic(String topic) {
        return false;
    }

    public static String getCurProcessName() {
        int pid = android.os.Process.myPid();

        ActivityManager mActivityManager = (ActivityManager) IreaderApplication.getInstance()
                .getSystemService(Context.ACTIVITY_SERVICE);

        // Scans in list order and returns the name of the first entry whose pid equals this
        // process's pid.
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {

            if (appProcess.pid == pid) {

                return appProcess.processName;
            }
        }
        // Reached when no running process entry has this process's pid.
        return null;
    }
}
