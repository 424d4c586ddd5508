/*
 * Checks what the long connection delivers to a signed-in user: a push, and an internal notice
 * that leads to a new-message count. The test runs NocketService from the start the shelf queued
 * and waits for the stub server to show the user connected. It stores one community message with
 * the message stub, then sends a push and an internal notice over the connection. It waits for
 * both effects, since they arrive independently. Then it checks the notification title, a
 * community count of exactly 1 and the mine tab's red point, and takes a screenshot.
 */
package com.torbedor.nocket.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.local.LocalScreen;
import com.torbedor.iReader.thirdplatform.push.MessageScreens;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;
import push.nocket.MessageType;
import stubs.server.MessageEndpoints;
import stubs.server.NocketEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NocketServiceTest {

    /**
     * The shelf starts the long connection; a push it carries shows as a notification, and a notice of a new
     * message brings the new count and the mine tab's red point.
     */
    @Test
    public void messagesOverTheLongConnectionShowAsANotificationAndANewCount() throws Exception {
        Activity shelf = MessageScreens.signedIn("13800000029");
        String usr = Account.getInstance().getUserName();
        // The system's part: it runs the service that the shelf started.
        Intent started;
        do { // the start's other services first
            started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!NocketService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(NocketService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(NocketService.class, started).create().startCommand(0, 1);
        StartApp.waitUntil(() -> NocketEndpoints.isConnected(usr));
        assertTrue("the connection names the signed-in user", NocketEndpoints.isConnected(usr));

        // Serves as both the message's time and the start of the notice's expiry window, which
        // ends one minute later, so the notice is still valid when it arrives.
        long now = System.currentTimeMillis();
        // Stored before either connection message is sent, so it is already there whichever of
        // them arrives first.
        MessageEndpoints.send(usr, "message", "community", "Ann replied", "", now);
        NocketEndpoints.send(usr, MessageType.PUSH, "", "{\"id\":\"7\",\"title\":\"新回复\",\"content\":\"Ann replied\",\"action\":\"2\"}");
        NocketEndpoints.send(usr, MessageType.INTERN, "", NocketEndpoints.intern("{\"action\":1,\"body\":{\"type\":1,"
                + "\"data\":{\"source_type\":1,\"source\":{\"notify_url\":\"\"}}},\"expire\":{\"start_time\":" + now + ",\"end_time\":" + (now + 60000) + "}}"));

        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification and the count come from two separate messages, so the wait needs both.
        StartApp.waitUntil(() -> notifications.getNotification(7) != null && MsgCenterManager.getInstance().getMsgNum("community") > 0);
        assertEquals("新回复", notifications.getNotification(7).extras.getString(Notification.EXTRA_TITLE));
        // Exactly one, the message stored above.
        assertEquals(1, MsgCenterManager.getInstance().getMsgNum("community"));
        assertTrue(MsgCenterManager.getInstance().isShowMsgRedPoint());
        LocalScreen.run(1000);
        StartApp.screenshot(shelf, "target/nocket-red-point.png");
    }
}
