package com.torbedor.nocket.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import util.Logger;

abstract public class AbsGrayService extends Service {
    private static final String TAG = AbsGrayService.class.getSimpleName();
    protected static final int DEFAULT_FOREGROUND_ID = -9526;
    private static int foregroundId = -1001;

    @Override
    public void onCreate() {
        Logger.e(TAG + this + "->onCreate");
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        foregroundId = getForegroundId();
        Logger.e(TAG + this + "->onStartCommand" + foregroundId);
        if (Build.VERSION.SDK_INT < 18) {
            startForeground(foregroundId, new Notification());
        } else if (Build.VERSION.SDK_INT > 18) {
            try {
                Intent innerIntent = new Intent(this, AbsGrayInnerService.class);
                startService(innerIntent);
                startForeground(foregroundId, new Notification());

            } catch (Throwable e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
        }
        handleCommand(intent, flags, startId);
        return Service.START_STICKY;
    }

    protected abstract void handleCommand(Intent intent, int flags, int startId);

    protected abstract int getForegroundId();

    protected void shutdown() {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        Logger.e(TAG + this + "->onDestroy");
        super.onDestroy();
    }

    public static class AbsGrayInnerService extends Service {

        @Override
        public void onCreate() {
            Logger.e(TAG + this + " -> onCreate");
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Logger.e(TAG + this + " -> onStartCommand" + foregroundId);
            try {
                startForeground(foregroundId, new Notification());
            } catch (Throwable e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public void onDestroy() {
            Logger.e(TAG + this + " -> onDestroy");
            super.onDestroy();
        }
    }
}
