/*
 * Checks that the long connection drops a stored device id the push server rejects and then
 * connects with a new one. The test writes a device file into the app's external cache directory
 * before the service runs. It then runs NocketService from the start intent the app queued and
 * waits for the id to become empty. Finally it moves the main looper past the pause before the
 * next try and waits for the stub server to list the user as connected.
 */
package com.torbedor.nocket.core;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torbedor.iReader.account.Account;
import com.torbedor.nocket.service.NocketService;
import com.vellelor.iReader.StartApp;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.NocketEndpoints;

@RunWith(RobolectricTestRunner.class)
public class NocketConnectionTest {

    /** A device id that the push server never handed out is refused: the app drops it, and its next try gets a new id and connects. */
    @Test
    public void aDeviceIdTheServerDoesNotKnowIsReplaced() throws Exception {
        StartApp.launch();
        // Written after launch but before the service runs, so the connection starts out with id
        // 42.
        try (FileWriter kept = new FileWriter(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), NocketConnection.DEVICE_DEVICE_FILENAME))) {
            kept.write("{\"device_id\":42}");
        }
        Intent started;
        do { // the start's other services first
            started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!NocketService.class.getName().equals(started.getComponent().getClassName()));
        // Flags 0 and start id 1, as the system's first command to a new service.
        Robolectric.buildService(NocketService.class, started).create().startCommand(0, 1);
        NocketConnection connection = NocketConnection.getInstance();
        StartApp.waitUntil(() -> connection.getDeviceId().isEmpty());
        assertTrue("dropped", connection.getDeviceId().isEmpty());

        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS); // the pause before the next try
        String usr = Account.getInstance().getUserName();
        StartApp.waitUntil(() -> NocketEndpoints.isConnected(usr));
        assertTrue(NocketEndpoints.isConnected(usr));
        // The id from the new try must differ from the rejected 42.
        assertNotEquals("42", connection.getDeviceId());
    }
}
