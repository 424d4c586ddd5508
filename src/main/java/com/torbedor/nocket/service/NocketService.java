package com.torbedor.nocket.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.torbedor.nocket.core.NocketConnection;
import com.torbedor.nocket.core.NocketDelegate;
import com.torbedor.nocket.core.PushController;
import com.torbedor.nocket.core.SocketThreadManager;
import com.torbedor.nocket.keepalive.KeepAliveService;
import com.torbedor.nocket.keepalive.KeepAliveManager;
import com.torbedor.nocket.receive.NocketReceiver;

import app.push.AppNocketListener;
import app.push.NocketEnvironment;
import util.ComponentUtil;
import util.Logger;

public class NocketService extends Service {
    public static final String NOCKET_SWITCH = "nocket_switch";
    public static final String USER_NAME = "username";
    public static final String DO_COMMAND = "do_command";

    public final static int START_PUSH = 1;
    public final static int RESTART_PUSH = 2;
    public final static int STOP_PUSH = 3;
    public final static int CHANGE_ACCOUNT = 4;
    NocketReceiver receiver;
    Handler handler;
    @Override
    public void onCreate() {
        super.onCreate();
        NocketDelegate.getInstance().setFetchDataListener(new NocketEnvironment());
        NocketDelegate.getInstance().setNocketListener(new AppNocketListener());
        if (handler == null) {
            handler = new Handler();
        }
        if (receiver == null) {
            try {
                receiver = new NocketReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction("com.torbedor.nocket.action.changeaccount");
                filter.addAction("com.torbedor.nocket.action.changeswitch");
                registerReceiver(receiver, filter);
            } catch (Throwable e) {
                Logger.e(e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.e("NocketService doCommand " + "startId:" + startId + " intent:" + intent + " requestCode:" + (null != intent ? intent.getIntExtra(DO_COMMAND, -1) : -1) + " myPid:" + android.os.Process.myPid() + " getName:" + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId());
        if (null == intent) {
            PushController.getInstance().startPush();
        } else {
            Logger.e("DO_COMMAND:" + intent.getIntExtra(DO_COMMAND, START_PUSH));
            switch (intent.getIntExtra(DO_COMMAND, START_PUSH)) {
                case RESTART_PUSH:
                    SocketThreadManager.getInstance().stopThread(false);
                    PushController.getInstance().startPush();
                    break;
                case STOP_PUSH:
                    stopAll();
                    break;
                case CHANGE_ACCOUNT:
                    NocketDelegate.getInstance().mUserName = intent.getStringExtra(USER_NAME);
                    if (null != SocketThreadManager.getInstance().getWriteThread())
                        SocketThreadManager.getInstance().getWriteThread().sendAlias();
                    break;

                default:
                    NocketDelegate.getInstance().mNocketSwitch = intent.getBooleanExtra(NOCKET_SWITCH, NocketDelegate.getInstance().getNocketSwitch());
                    PushController.getInstance().startPush();
                    break;
            }
        }

        return Service.START_STICKY;
    }

    private void stopAll() {
        NocketConnection.getInstance().close();
        SocketThreadManager.getInstance().stopThread(true);
        KeepAliveManager.getInstance().stopKeepAlive();
        ComponentUtil.setComponentEnabledSetting(NocketDelegate.getInstance().getContext(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

        try {
            if (Build.VERSION.SDK_INT >= 21)
                stopService(new Intent(this, KeepAliveService.class));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        stopSelf();
        handler.post(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

}
