// Stand-in for the Payeco pay plugin (no pay service here): every payment answers unpaid.
package com.payeco.android.plugin;

import android.app.Activity;

import java.util.Map;

public class PayecoPluginPayIn {

    /** Error code of a payment the plugin could not make. */
    public static final String ERR_NOT_AVAILABLE = "9999";

    public static void doPay(Activity activity, Map<String, Object> params, PayecoPluginPayCallBack callBack) {
        callBack.callBack(null, ERR_NOT_AVAILABLE, "pay plugin not available");
    }
}
