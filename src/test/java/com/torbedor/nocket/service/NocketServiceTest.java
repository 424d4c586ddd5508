package com.torbedor.nocket.service;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;
import push.nocket.MessageType;
import stubs.server.MessageEndpoints;
import stubs.server.NocketEndpoints;

@RunWith(RobolectricTestRunner.class)
public class NocketServiceTest {

    /** The shelf starts the long connection; a push it carries shows as a notification, a notice of a new message brings the new count. */
    @Test
    public void messagesOverTheLongConnectionShowAsANotificationAndANewCount() throws Exception {
        Account.getInstance().updateAccount("pushreader", "1");
        StartApp.launch();
        // The system's part: it runs the service that the shelf started.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NocketService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(NocketService.class, started).create().startCommand(0, 1);
        StartApp.waitUntil(() -> NocketEndpoints.isConnected("pushreader"));

        long now = System.currentTimeMillis();
        MessageEndpoints.send("pushreader", "message", "community", "Ann replied", "", now);
        NocketEndpoints.send("pushreader", MessageType.PUSH, "", "{\"id\":\"7\",\"title\":\"新回复\",\"content\":\"Ann replied\",\"action\":\"2\"}");
        NocketEndpoints.send("pushreader", MessageType.INTERN, "", NocketEndpoints.intern("{\"action\":1,\"body\":{\"type\":1,"
                + "\"data\":{\"source_type\":1,\"source\":{\"notify_url\":\"\"}}},\"expire\":{\"start_time\":" + now + ",\"end_time\":" + (now + 60000) + "}}"));

        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        StartApp.waitUntil(() -> notifications.size() > 0 && MsgCenterManager.getInstance().getMsgNum("community") > 0);
        System.out.println("N " + notifications.size() + " " + notifications.getAllNotifications() + " c=" + MsgCenterManager.getInstance().getMsgNum("community"));
        Notification shown = notifications.getNotification(7);
        assertEquals("新回复", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, MsgCenterManager.getInstance().getMsgNum("community"));
    }
}
