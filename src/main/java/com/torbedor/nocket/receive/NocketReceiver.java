/*
 * Dispatches three broadcasts: connectivity changes go to NetworkHelper, and account or
 * push-switch changes are forwarded to NocketService as start intents carrying the new value.
 */
package com.torbedor.nocket.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.torbedor.nocket.core.NetworkHelper;
import com.torbedor.nocket.service.NocketService;

/**
 * Registered by the push service: network changes go to NetworkHelper (which restarts or stops
 * the connection); a changed account or push switch is handed to the service as a command.
 */
public class NocketReceiver extends BroadcastReceiver {

    private static final String ACTION_CHANGE_ACCOUNT = "com.torbedor.nocket.action.changeaccount";
    private static final String ACTION_CHANGE_SWITCH = "com.torbedor.nocket.action.changeswitch";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an intent or an action are ignored.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkHelper.getInstance().onConnChage(intent);
        } else if (ACTION_CHANGE_ACCOUNT.equals(action)) {
            Intent service = new Intent(context, NocketService.class);
            service.putExtra(NocketService.DO_COMMAND, NocketService.CHANGE_ACCOUNT);
            // The user name is passed on exactly as received and is null when the sender did not
            // include it.
            service.putExtra(NocketService.USER_NAME, intent.getStringExtra(NocketService.USER_NAME));
            context.startService(service);
        } else if (ACTION_CHANGE_SWITCH.equals(action)) {
            Intent service = new Intent(context, NocketService.class);
            // A switch broadcast without the extra counts as switched on (true).
            service.putExtra(NocketService.NOCKET_SWITCH, intent.getBooleanExtra(NocketService.NOCKET_SWITCH, true));
            context.startService(service);
        }
    }
}
