/*
 * Sends one text message at a time through the system SMS service and passes the send result to a
 * single caller callback. sendSMS checks permission and input, drops any earlier pending send,
 * keeps the callback and tag in static fields, registers a receiver for an app-private broadcast
 * and hands SmsManager a pending intent carrying a new send id. When the system fires that intent,
 * the receiver checks the id, and deliver takes and clears the callback and tag under the class
 * lock, unregisters the receiver and calls the callback outside the lock. A new send or
 * smsCancelResult clears the pending state, so only the latest send can report.
 */
package com.torbedor.iReader.app;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;

/**
 * 发送短信（短信登录、绑定手机、短信计费）。The result comes back once the system has sent the
 * message: {@link SmsResultCallback#onResult} with 1 and the caller's tag on success, 0 on failure.
 */
public class SmsSender {

    public interface SmsResultCallback {
        void onResult(int result, Object tag);
    }

    private static final String ACTION_SMS_SENT = "com.torbedor.iReader.action.SMS_SENT";
    private static final String EXTRA_SEND_ID = "send_id";
    /**
     * Raised on each send; it serves as both the PendingIntent request code and the id the
     * receiver checks, so a late broadcast from an earlier send is ignored.
     */
    private static int sSendId;

    private static SmsResultCallback sCallback;
    private static Object sTag;
    private static BroadcastReceiver sReceiver;

    /**
     * @param onFail run when the message can't be handed to the system at all, e.g. without the
     *               permission to send
     */
    public static synchronized void sendSMS(String number, String content, SmsResultCallback callback, Object tag,
                                            Runnable onFail) {
        Context context = APP.getAppContext();
        if (context.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                || number == null || content == null) {
            if (onFail != null) {
                onFail.run();
            }
            return;
        }
        // Replacing the receiver first means an earlier send still in flight never reports.
        unregister(context);
        sCallback = callback;
        sTag = tag;
        final int sendId = ++sSendId;
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A broadcast without the extra reads as -1, which no send uses, so it is ignored.
                if (intent.getIntExtra(EXTRA_SEND_ID, -1) != sendId) {
                    return;
                }
                // The system sets the result code when sending; RESULT_OK gives 1 and any error
                // code gives 0.
                deliver(getResultCode() == Activity.RESULT_OK ? 1 : 0);
            }
        };
        // Android 13 and later require the exported flag at registration.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(sReceiver, new IntentFilter(ACTION_SMS_SENT), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(sReceiver, new IntentFilter(ACTION_SMS_SENT));
        }
        try {
            // setPackage keeps the broadcast inside this app, and FLAG_IMMUTABLE stops the system
            // from changing the send id it carries.
            Intent sent = new Intent(ACTION_SMS_SENT).setPackage(context.getPackageName())
                    .putExtra(EXTRA_SEND_ID, sendId);
            PendingIntent sentIntent = PendingIntent.getBroadcast(context, sendId, sent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Only a sent intent is given, so the result reflects the hand-off to the network, not
            // delivery.
            SmsManager.getDefault().sendTextMessage(number, null, content, sentIntent, null);
        } catch (Exception e) {
            // A failed hand-off undoes the registration and callback, so only onFail runs.
            unregister(context);
            sCallback = null;
            if (onFail != null) {
                onFail.run();
            }
        }
    }

    private static void deliver(int result) {
        SmsResultCallback callback;
        Object tag;
        synchronized (SmsSender.class) {
            callback = sCallback;
            tag = sTag;
            sCallback = null;
            sTag = null;
            // The receiver registered without a handler, so onReceive and the callback below run
            // on the main thread.
            unregister(APP.getAppContext());
        }
        if (callback != null) {
            callback.onResult(result, tag);
        }
    }

    private static void unregister(Context context) {
        if (sReceiver != null) {
            try {
                context.unregisterReceiver(sReceiver);
            } catch (Exception e) {
                // already gone
            }
            sReceiver = null;
        }
    }

    /** The user gave up waiting: the result of the message in flight is no longer delivered. */
    public static synchronized void smsCancelResult() {
        sCallback = null;
        sTag = null;
        unregister(APP.getAppContext());
    }

    /** Opens the system's messaging app with the number and text filled in. */
    public static void openSystem(String number, String content) {
        // The number goes into the URI as given.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", content);
        APP.startActivity(intent);
    }
}
