// Stand-in for the Payeco pay plugin (no pay service here): every payment answers unpaid.
package com.payeco.android.plugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class PayecoPluginPayIn {

    /** Error code of a payment the plugin could not make. */
    public static final String ERR_NOT_AVAILABLE = "9999";

    /** The answer comes as the plugin's does, after the call has returned. */
    public static void doPay(Activity activity, Map<String, Object> params, final PayecoPluginPayCallBack callBack) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.callBack(null, ERR_NOT_AVAILABLE, "pay plugin not available");
            }
        });
    }
}
