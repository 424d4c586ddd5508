/*
 * Checks that a login while the long connection runs moves the connection to the new user. The
 * test launches the shelf and runs NocketService from the shelf's queued start. It waits for the
 * stub server to show the current user connected, then logs in through the login screens and gives
 * the next queued command to the same service instance. Once the new user is connected and the old
 * one is gone, a push sent to the new user must show as notification 8. nextNocketCommand is
 * public so other tests can take the long connection's starts the same way.
 */
package com.torbedor.nocket.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.nocket.service.NocketService;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import push.nocket.MessageType;
import stubs.server.NocketEndpoints;

@RunWith(RobolectricTestRunner.class)
public class NocketReceiverTest {

    /** A login after the shelf started the long connection moves the connection to the new user, whose push then arrives. */
    @Test
    public void aLoginReachesTheRunningConnection() throws Exception {
        Activity shelf = StartApp.launch();
        // The user name from before the login, which the connection reports first.
        String device = Account.getInstance().getUserName();
        // The system's part: it runs the service that the shelf started, and later the command it is sent.
        ServiceController<NocketService> service = Robolectric.buildService(NocketService.class, nextNocketCommand()).create().startCommand(0, 1);
        StartApp.waitUntil(() -> NocketEndpoints.isConnected(device));
        assertTrue("the connection names the device's user", NocketEndpoints.isConnected(device));

        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf)), "13800000025");
        String usr = Account.getInstance().getUserName();
        // The same controller gets start id 2, so the existing service instance handles a second
        // command instead of being created again.
        service.withIntent(nextNocketCommand()).startCommand(0, 2);
        StartApp.waitUntil(() -> NocketEndpoints.isConnected(usr));
        assertFalse("the old user is gone from the connection", NocketEndpoints.isConnected(device));

        // The push's id of 8 is the notification id that the wait below looks up.
        NocketEndpoints.send(usr, MessageType.PUSH, "", "{\"id\":\"8\",\"title\":\"欢迎回来\",\"content\":\"新书上架\",\"action\":\"2\"}");
        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        StartApp.waitUntil(() -> notifications.getNotification(8) != null);
        assertEquals("欢迎回来", notifications.getNotification(8).extras.getString(Notification.EXTRA_TITLE));
    }

    /** The next start of the long connection's service that the app asked for (other services' starts are passed over). */
    public static Intent nextNocketCommand() throws Exception {
        // A one-element array, because the lambda can only capture an effectively final variable,
        // and the result has to outlive each poll.
        Intent[] found = new Intent[1];
        StartApp.waitUntil(() -> {
            Intent next;
            // Each poll drains queued starts until the first one for the long connection; checking
            // found first stops it there, so later starts stay queued, while starts of other
            // services taken on the way are dropped.
            while (found[0] == null && (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (NocketService.class.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        // Fails with a clear message if the wait returned without finding a start.
        assertTrue("a command for the long connection", found[0] != null);
        return found[0];
    }
}
