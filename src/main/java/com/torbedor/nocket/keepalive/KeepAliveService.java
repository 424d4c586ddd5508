package com.torbedor.nocket.keepalive;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.torbedor.nocket.service.NocketService;

/**
 * Job (API 21 and later) that keeps the push connection alive: each run starts NocketService
 * again if the system has stopped it. NocketService stops this job when push is switched off.
 */
public class KeepAliveService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            startService(new Intent(this, NocketService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
