/*
 * Routes resources, assets, theme and the class loader of the whole application through a
 * swappable Resources object kept in a static field, so a call to setNowResources changes what
 * every later lookup sees. attachBaseContext runs first: it publishes the static instance and
 * initialises HotfixManager. onCreate then builds the context helper, records the UI thread and
 * creates the Handler that runOnUiThread depends on. The layout inflater is repointed at this
 * application. Service start, stop and bind calls are rewritten through ServiceProxyUtil, and each
 * startActivity overload broadcasts a "startActivity" action through ActionManager before it
 * launches.
 */
package com.torbedor.iReader.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.view.LayoutInflater;

import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.hotfix.HotfixManager;
import com.torbedor.iReader.hotfix.PluginUtils;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.service.ServiceProxyUtil;

import app.dns.DnsManager;

public class IreaderApplication extends MultiDexApplication {

    private AppContextHelper mAppContext = null;
    private Thread mUiThread;
    public Handler mHandler;

    /**
     * Assigned in attachBaseContext, so getInstance returns null until the base context has been
     * attached.
     */
    protected static IreaderApplication instance = null;

    /**
     * When non-null, getClassLoader returns this in place of the default loader, unless a caller
     * frame matches the loader prefix checked in isReturnBaseClassLoad.
     */
    public volatile ClassLoader mClassLoader = null;

    /**
     * Shared by every caller through the synchronized accessors; getResources, getAssets, getTheme
     * and onConfigurationChanged all read it.
     */
    private static volatile Resources mNowResources;

    /**
     * Supplies the configuration and display metrics that onConfigurationChanged copies into the
     * swapped resources.
     */
    public volatile Resources mOrgResources;

    /**
     * The Resources object the current theme was last built against; getTheme compares against it
     * to detect a swap.
     */
    public Resources mMyResources = null;

    public IreaderApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mAppContext = new AppContextHelper(this);
        // onCreate runs on the main thread, so this records the UI thread, and the no-argument
        // Handler binds to that thread's looper.
        mUiThread = Thread.currentThread();
        mHandler = new Handler();
        AppContextHelper.onApplicationCreated(this);
        // 备用域名配置（只在主进程拉取）
        DnsManager.getInstance().startDnsCheck();
    }

    @Override
    public ClassLoader getClassLoader() {
        // Any stack frame under the checked package prefix gets PluginManager.mBaseClassLoader,
        // whatever mClassLoader holds.
        if (isReturnBaseClassLoad())
            return PluginManager.mBaseClassLoader;
        return mClassLoader != null ? mClassLoader : super.getClassLoader();
    }

    public static IreaderApplication getInstance() {
        return instance;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public Resources getResources() {
        if (getNowResources() != null) {
            // Writes the swapped resources into the base context's mResources field, so calls that
            // go straight to the base context see the same object.
            if (super.getResources() != getNowResources()) {
                PluginUtils.setField(getBaseContext(), "mResources", getNowResources());
            }
            return getNowResources();
        } else {
            // With no swapped resources set, an exception is reported through CrashHandler and the
            // base resources are returned.
            CrashHandler.throwCustomCrash(new Exception("mNowResources is null"));
        }

        return super.getResources();
    }

    @Override
    public Object getSystemService(String name) {
        Object obj;
        // The inflater's mContext field is rewritten to this application, so inflation resolves
        // through the overridden getResources and getClassLoader.
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            obj = (LayoutInflater) super.getSystemService(name);
            ((LayoutInflater) obj).cloneInContext(this);
            PluginUtils.setField(obj, "mContext", this);
        } else {
            obj = null;
            // Any Throwable from the system lookup is swallowed, and the caller then receives
            // null.
            try {
                obj = super.getSystemService(name);
            } catch (Throwable e) {
            }
        }
        return obj;
    }

    public static synchronized void setNowResources(Resources resources) {
        mNowResources = resources;
    }

    public static synchronized Resources getNowResources() {
        return mNowResources;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only when swapped and original resources both exist and are distinct objects; it
        // pushes the original's new configuration into the swapped one.
        if (getNowResources() != null && mOrgResources != null && getNowResources() != mOrgResources) {
            getNowResources().updateConfiguration(mOrgResources.getConfiguration(), mOrgResources
                    .getDisplayMetrics());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        HotfixManager.init(this);
        AppContextHelper.onApplicationAttachBaseContext(this);
    }

    public final void runOnUiThread(Runnable runnable) {
        // Off the UI thread the runnable is posted and runs later. On the UI thread it runs
        // synchronously before this method returns.
        if (Thread.currentThread() != mUiThread) {
            mHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public Resources.Theme getTheme() {
        // The synchronized block keeps the field rewrites and the theme rebuild together. For
        // example, after setNowResources(B), the first call sees B != mMyResources, stores B,
        // writes it into mResources on both contexts and clears mTheme, so super.getTheme builds a
        // fresh theme; later calls skip the rewrite.
        synchronized (this) {
            Resources res = getResources();
            if (null != res && mMyResources != res) {
                mMyResources = res;
                AppContextHelper.setFieldAllClass(getBaseContext(), "mResources", res);
                AppContextHelper.setFieldAllClass(getBaseContext(), "mTheme", null);

                AppContextHelper.setFieldAllClass(this, "mResources", res);
                PluginUtils.setField(this, "mTheme", null);
            }
            return super.getTheme();
        }
    }

    @Override
    public AssetManager getAssets() {
        // Assets follow the swapped resources whenever they are set, so they stay consistent with
        // getResources.
        return getNowResources() != null ? getNowResources().getAssets() : super.getAssets();
    }

    @Override
    public ComponentName startService(Intent service) {
        ComponentName name;
        try {
            // A null intent returns null. If proxying or starting throws, the original intent's
            // component is returned instead.
            name = service == null ? null : super.startService(ServiceProxyUtil.getProxyIntent(this, service));
        } catch (Exception e) {
            name = service.getComponent();
        }
        return name;
    }

    @Override
    public boolean stopService(Intent name) {
        // Stopping and binding go through the same proxy mapping as startService, so they address
        // the same proxied service.
        return super.stopService(ServiceProxyUtil.getProxyIntent(this, name));
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return super.bindService(ServiceProxyUtil.getProxyIntent(this, service), conn, flags);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // The listener gets a copy carrying only the extras plus a flag telling whether the intent
        // named an explicit component; the broadcast goes out before the real launch.
        Intent value = new Intent();
        value.putExtras(intent);
        value.putExtra("hasComponent", intent.getComponent() != null);
        value.setAction("startActivity");
        ActionManager.sendBroadcast(value);
        super.startActivity(intent, options);
    }

    @Override
    public void startActivity(Intent value) {
        Intent intent = new Intent();
        intent.putExtras(value);
        intent.putExtra("hasComponent", value.getComponent() != null);
        intent.setAction("startActivity");
        ActionManager.sendBroadcast(intent);
        super.startActivity(value);
    }

    private boolean isReturnBaseClassLoad() {
        // Walks the current thread's stack on every call and returns true on the first frame whose
        // class name starts with the prefix.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        if (trace.length > 0) {
            for (StackTraceElement s : trace) {
                if (s.getClassName().startsWith("com.kuaiyou.loader")) {
                    return true;
                }
            }
        }
        return false;
    }

}
