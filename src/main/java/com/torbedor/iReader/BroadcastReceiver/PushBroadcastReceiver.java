/*
 * Handles the message-center count broadcast. The two notifyRepullMsgNum overloads send it, and
 * onReceive either refreshes the red point when a "num" extra is present or asks MsgCenterManager
 * to fetch the unread count from a URL.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;

public class PushBroadcastReceiver extends BroadcastReceiver {

    public PushBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The action is the package name plus "pull_msgcenter_num", matching what both
        // notifyRepullMsgNum overloads set.
        if ((APP.getPackageName() + "pull_msgcenter_num").equals(action)) {
            // The int overload always puts "num", so its broadcasts take this branch; the URL
            // overload never does.
            if (intent.hasExtra("num")) {
                int num = intent.getIntExtra("num", 0);
                MsgCenterManager.getInstance().notifyShowMsgPoint();
            } else {
                String url = intent.getStringExtra("url");
                // A null or empty URL falls back to the default unread-count URL.
                if (TextUtils.isEmpty(url)) {
                    url = URL.URL_GET_MSG_NUM_NEW;
                }
                MsgCenterManager.getInstance().requestNewMsgNum(url);
            }
        }
    }

    /**
     * 通知重新拉取系统消息未读数量
     */
    public static void notifyRepullMsgNum(Context context, String url, String module_type) {
        // A null context sends nothing.
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(APP.getPackageName() + "pull_msgcenter_num");
            intent.putExtra("url", url);
            intent.putExtra("module_type", module_type);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Triggers only a red-point refresh; no request is made on this path.
     */
    public static void notifyRepullMsgNum(Context context, int num) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(APP.getPackageName() + "pull_msgcenter_num");
            intent.putExtra("num", num);
            context.sendBroadcast(intent);
        }
    }
}
