/*
 * Schedules and cancels one periodic JobScheduler job that runs KeepAliveService, using the
 * context held by NocketDelegate. Both calls do nothing when there is no context or the device is
 * below Android 5, and startKeepAlive also does nothing when the keep-alive switch is off.
 */
package com.torbedor.nocket.keepalive;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.torbedor.nocket.core.NocketDelegate;

import push.nocket.NocketConstants;
import util.Logger;

/**
 * Schedules the keep-alive job (KeepAliveService) while push runs, from Android 5 on: the system
 * runs it every NocketConstants.JOB_SCHEDULER_INTERVAL, and it starts the push service again.
 */
public class KeepAliveManager {

    /**
     * A fixed job id lets stopKeepAlive cancel the job, and scheduling again with the same id
     * replaces the earlier job instead of adding a second one.
     */
    private static final int JOB_ID = 0x6e6b;
    private static final KeepAliveManager INSTANCE = new KeepAliveManager();

    public static KeepAliveManager getInstance() {
        return INSTANCE;
    }

    public void startKeepAlive() {
        JobScheduler scheduler = getScheduler();
        if (scheduler == null || !NocketConstants.KEEP_ALIVE_SWITCH) {
            return;
        }
        Context context = NocketDelegate.getInstance().getContext();
        // NETWORK_TYPE_ANY makes the system run the job only while some network is connected.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, KeepAliveService.class))
                .setPeriodic(NocketConstants.JOB_SCHEDULER_INTERVAL)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        // Failures from schedule are logged and not thrown, so callers never see them.
        try {
            scheduler.schedule(job);
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    public void stopKeepAlive() {
        JobScheduler scheduler = getScheduler();
        if (scheduler != null) {
            scheduler.cancel(JOB_ID);
        }
    }

    private JobScheduler getScheduler() {
        Context context = NocketDelegate.getInstance().getContext();
        // JobScheduler exists from API 21 (LOLLIPOP) on, so older devices get null.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
