/*
 * Looks up the ad module afresh from ModuleManager under PluginManager.PLUGIN_ID_AD on every
 * public call, so nothing is cached and a module registered later is used on the next call.
 * Without the module, queries return null or false and commands are dropped.
 */
package com.torbedor.iReader.module.proxy;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.torbedor.iReader.module.ModuleManager;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.IModule;
import com.torbedor.iReader.module.idriver.ad.IAdBinder;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.plugin.PluginManager;

/**
 * The host's side of the ad plugin: each call goes to the ad module's binder. Until that module
 * is registered (PluginManager.installAdPlugin) nothing is shown: no view, no ad.
 */
public class AdProxy {

    private IAdBinder getBinder() {
        IModule module = ModuleManager.instance().getModule(PluginManager.PLUGIN_ID_AD);
        // The registered module's binder must be an IAdBinder, or this cast throws
        // ClassCastException.
        return module == null ? null : (IAdBinder) module.getBinder();
    }

    public IAdView getAdView(Context context, Handler handler, String positionId) {
        IAdBinder binder = getBinder();
        return binder == null ? null : binder.getAdView(context, handler, positionId);
    }

    public boolean isShowAd(Bundle param) {
        IAdBinder binder = getBinder();
        // The short-circuit gives false when no module is present, so callers see a missing plugin
        // as "no ad".
        return binder != null && binder.isShowAd(param);
    }

    public void loadAdStrategy(String userName, String adType) {
        IAdBinder binder = getBinder();
        if (binder != null) {
            binder.loadAdStrategy(userName, adType);
        }
    }

    public void onEventMsg(int msg, String data) {
        IAdBinder binder = getBinder();
        if (binder != null) {
            binder.onEventMsg(msg, data);
        }
    }

    /**
     * A null result can mean either that no module is registered or that the binder itself
     * returned null.
     */
    public Bundle transact(Bundle data, Callback callback) {
        IAdBinder binder = getBinder();
        return binder == null ? null : binder.transact(data, callback);
    }
}
