/*
 * Takes over uncaught exceptions and saves a crash report before deciding what happens next. init
 * must run first: it stores the context, optionally keeps the previous default handler, installs
 * this singleton as the default handler, and points crash files at the log directory. On each
 * crash, the report is saved through CrashCollectKeys, then the code checks whether the crashing
 * process is the package's main process. A secondary process stops a fixed set of services and
 * kills itself. The main process notifies several collaborators of the crash and passes it on to
 * the saved handler.
 */
package com.torbedor.iReader.crashcollect;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.taobao.accs.ChannelService;
import com.umeng.message.UmengIntentService;
import com.umeng.message.UmengMessageIntentReceiverService;
import com.torbedor.ad.AdService;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.AppRunState;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.service.NotificationService;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.CrashNotifier;
import com.torbedor.nocket.keepalive.KeepAliveService;
import com.torbedor.nocket.service.AbsGrayService;
import com.torbedor.nocket.service.NocketService;

import io.yunba.android.core.YunBaService;

import java.util.ArrayList;
import java.util.List;

/**
 * UncaughtException
 * <p>
 * 当程序发生Uncaught异常的时候,由该类来接管程序,并记录错误信息.
 * @see Thread.UncaughtExceptionHandler
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Double-checked lazy singleton. The static throw methods use instance directly, so this must
     * have run before they are called.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    private CrashHandler() {
    }

    /**
     * 初始化
     */
    public void init(Context context, boolean isNeedIgnoreError) {
        this.context = context;
        // With isNeedIgnoreError true, no previous handler is kept. A main-process crash is then
        // only saved, and the bookkeeping and handoff below are skipped.
        if (!isNeedIgnoreError) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler(); //获取系统默认的UncaughtException处理器
        }
        Thread.setDefaultUncaughtExceptionHandler(this); // 设置该CrashHandler为程序的默认处理器
        CrashCollectKeys.CRASH_SAVE_ADDRESS = PATH.getLogDir();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Saved before the ignore check, so even ignored threads leave a report.
        saveCrashInfo(ex);
        if (thread != null) {
            // Registered threads stop here: the process is neither killed nor passed to the
            // default handler, so only that thread ends.
            if (ignoredThreadIds.contains(thread.getId())) {
                return;
            }
        }
        // Defaults to true, so a failing process lookup treats the crash as a main-process one.
        boolean isMainProcess = true;
        try {
            ActivityManager am = (ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> run = am.getRunningAppProcesses();
            String pkgName = IreaderApplication.getInstance().getPackageName();
            int pid = android.os.Process.myPid();
            ActivityManager.RunningAppProcessInfo ra;
            for (ActivityManager.RunningAppProcessInfo aRun : run) {
                ra = aRun;
                // A process whose pid matches but whose name differs from the package name counts
                // as a secondary process.
                if (ra.pid == pid && !ra.processName.equals(pkgName)) {
                    isMainProcess = false;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Not main process: stop the services and kill this process
        if (!isMainProcess) {
            try {
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), AdService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), YunBaService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), ChannelService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), UmengIntentService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), UmengMessageIntentReceiverService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), NotificationService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), NocketService.class));
                // AbsGrayInnerService is stopped only above API level 18, and KeepAliveService
                // only from API level 21.
                if (android.os.Build.VERSION.SDK_INT > 18) {
                    IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(),
                            AbsGrayService.AbsGrayInnerService.class));
                }
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), KeepAliveService.class));
                }
                // The kill sits inside the try, so a failing stopService call skips it. The
                // main-process branch below is skipped as well, leaving only the crashing thread
                // to end.
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Main process: record the crash, then hand it to the default handler
        if (isMainProcess && defaultHandler != null) {
            try {
                // Failures here are swallowed so that the remaining steps and the handoff still
                // run.
                AppRunState.setCurrentState(1);
            } catch (Throwable e) {
            }
            ReadDuration.eventOnCrach();
            BEvent.exit(1);
            PluginManager.onCrash(context);
            CrashNotifier.onCrash(context);

            // Handed off last, after every recording step, because the platform default handler
            // normally terminates the process.
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Saves a report wrapped in a marker Throwable and returns; nothing is terminated, and the
     * caller carries on.
     */
    public static void throwCustomCrash(Throwable throwable) {
        Throwable wrapThowable = new Throwable("DEBUGt_CRASH", throwable);
        instance.saveCrashInfo(wrapThowable);
    }

    /**
     * Saves the given Throwable as it is, without wrapping.
     */
    public static void throwNativeCrash(Throwable throwable) {
        instance.saveCrashInfo(throwable);
    }

    /**
     * Null is ignored, and collection errors are caught so that saving never throws back into the
     * crash path.
     */
    private void saveCrashInfo(Throwable ex) {
        if (ex == null) {
            return;
        }
        try {
            CrashCollectKeys.collectCrashInfo(context, ex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the thread id for the early return in uncaughtException and also sets this handler on
     * the thread itself, which takes precedence over the default handler.
     */
    public void wrapIgnoreThread(Thread thread) {
        if (thread != null) {
            ignoredThreadIds.add(thread.getId());
            thread.setUncaughtExceptionHandler(this);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private static CrashHandler instance;
    /**
     * 上下文环境
     */
    private Context context;
    /**
     * 系统默认的UncaughtException处理类
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Ids of threads whose crashes are saved but otherwise ignored.
     */
    private List<Long> ignoredThreadIds = new ArrayList<>();

}
