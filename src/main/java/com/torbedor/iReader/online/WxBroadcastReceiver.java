/*
 * Maps six fixed broadcast actions to app messages: each OK action sends an empty message with its
 * code, and each FAIL action sends its code with the pay result JSON taken from the intent's
 * extra.
 */
package com.torbedor.iReader.online;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.app.APP;

/**
 * Turns the pay results that the payment screens broadcast (WeChat, QQ wallet, PayEco) into the
 * store page's messages: 624/625, 629/630 and 633/634 for success/failure, a failure carrying
 * the result JSON (OnlineHelper.KEY_PAY_RESULT_JSON).
 */
public class WxBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or one without an action is ignored.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return;
        }
        // Read for every action, though only the failure cases use it; null when the sender left
        // it out.
        String resultJson = intent.getStringExtra(OnlineHelper.KEY_PAY_RESULT_JSON);
        // String switch compares with equals, so case matters; any other action falls to default
        // and sends nothing.
        switch (action) {
            case "com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK":
                APP.sendEmptyMessage(624);
                break;
            case "com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL":
                APP.sendMessage(625, resultJson);
                break;
            case "com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK":
                APP.sendEmptyMessage(629);
                break;
            case "com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL":
                APP.sendMessage(630, resultJson);
                break;
            case "com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK":
                APP.sendEmptyMessage(633);
                break;
            case "com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL":
                APP.sendMessage(634, resultJson);
                break;
            default:
                break;
        }
    }
}
