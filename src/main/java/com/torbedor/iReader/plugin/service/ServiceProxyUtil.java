package com.torbedor.iReader.plugin.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Maps a service intent to the one the platform is given. A service the host declares is started
 * as it is; an intent naming a service class the host does not declare (a plugin's service) is
 * pointed at the host package, the only package that can run it.
 */
public class ServiceProxyUtil {

    public static Intent getProxyIntent(Context context, Intent intent) {
        if (intent == null || intent.getComponent() == null) {
            return intent;
        }
        ComponentName component = intent.getComponent();
        String hostPackage = context.getPackageName();
        if (hostPackage.equals(component.getPackageName())) {
            return intent;
        }
        try {
            context.getPackageManager().getServiceInfo(component, 0);
            return intent;
        } catch (PackageManager.NameNotFoundException e) {
            Intent proxy = new Intent(intent);
            proxy.setComponent(new ComponentName(hostPackage, component.getClassName()));
            return proxy;
        }
    }
}
