/*
 * Sets up and launches an order request through AuthnHelper, then turns its reply into app
 * messages. initFormJson reads the app id, app key and Wabpsub from the fee JSON. exec posts the
 * request to the current handler, and authListener reports the result. initFormJson must run
 * before exec, because exec passes the fields it sets.
 */
package com.torbedor.iReader.core.fee;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.util.ArrayMap;

import cm.pass.sdk.auth.AuthnHelper;
import cm.pass.sdk.auth.TokenListener;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;

import org.json.JSONException;
import org.json.JSONObject;

public class CmccFeeTask extends Fee {
    public static final String FEE_MM_APPK_KEY = "FEE_MM_APPK_KEY";
    private String appId;
    private String appKey;
    private String wabpSub;

    /**
     * Returns false when AppID or Wabpsub is missing, since getString throws; AppKey is optional.
     * The key is taken from JSON first, then from the appKeys table by app id, then from SPHelper
     * under FEE_MM_APPK_KEY. A false return can still leave appId and appKey overwritten.
     */
    @Override
    public boolean initFormJson(JSONObject jsonObject) {
        try {
            appId = jsonObject.getString("AppID");

            appKey = jsonObject.optString("AppKey", "");

            boolean wrongKey = appKey == null || appKey.equals("");

            if (wrongKey)
                appKey = appKeys.get(appId);

            appKey = (appKey == null || appKey.equals("")) ? SPHelper.getInstance().getString(FEE_MM_APPK_KEY, "YOUR_DEFAULT_APP_KEY") : appKey;

            wabpSub = jsonObject.getString("Wabpsub");
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public void exec() {
        Handler handler = APP.getCurrHandler();
        // Without a handler no request is made, and 602 is sent with the fee purpose at once.
        if (handler == null) {
            APP.sendMessage(602, Integer.valueOf(mFeePurpose));
            return;
        }
        // The activity is read when the posted task runs, not when exec is called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Activity act = APP.getCurrActivity();
                AuthnHelper.init(act);
                AuthnHelper.getInstance(act).getAuthnOrder(act, appId, appKey, wabpSub, authListener);
            }
        });
    }

    /**
     * Sends 628 with the raw reply first. It then sends 601 only when resultcode equals "000"
     * ignoring case. A missing resultcode or any exception leaves 602.
     */
    private TokenListener authListener = new TokenListener() {

        @Override
        public void onGetTokenComplete(JSONObject jsonObj) {
            int msgID = 602;
            try {
                APP.sendMessage(628, jsonObj.toString());
                String resultcode = jsonObj.getString("resultcode");
                if (resultcode.equalsIgnoreCase("000"))
                    msgID = 601;
            } catch (Exception ex) {
            }
            APP.sendMessage(msgID, mFeePurpose, -1);
        }
    };

    /**
     * Filled by the instance initializer at construction, before initFormJson can look up keys in
     * it.
     */
    private final ArrayMap<String, String> appKeys = new ArrayMap<String, String>();

    {
        appKeys.put("YOUR_APP_ID_1", "YOUR_APP_KEY_1");
        appKeys.put("YOUR_APP_ID_2", "YOUR_APP_KEY_2");
        appKeys.put("YOUR_APP_ID_3", "YOUR_APP_KEY_3");
        appKeys.put("YOUR_APP_ID_4", "YOUR_APP_KEY_4");
        appKeys.put("YOUR_APP_ID_5", "YOUR_APP_KEY_5");
    }

}
