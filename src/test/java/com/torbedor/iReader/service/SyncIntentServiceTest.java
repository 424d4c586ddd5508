/*
 * Checks that launching the app starts the sync service and that, for a signed-in user, handling
 * that start creates the extra table and records today's date as the last book-extra sync. It
 * first drains services queued by earlier starts, then launches. It keeps only intents aimed at
 * SyncIntentService and runs the one it finds through a Robolectric-built intent service, so the
 * sync's work happens on the test thread.
 */
package com.torbedor.iReader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.cloud3.ui.CloudFragmentTest;
import com.torbedor.iReader.tools.DATE;
import com.vellelor.iReader.StartApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SyncIntentServiceTest {

    /** Each start of the app starts the sync service; for a signed-in user it runs the day's sync of the shelf's extra book data. */
    @Test
    public void theStartRunsTheDailySyncForASignedInUser() throws Exception {
        CloudFragmentTest.signIn("13800000021");
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // Empties the queue so that only services started by the launch below are counted.
        while (app.getNextStartedService() != null) {
            // what the first start started
        }
        StartApp.launch();
        List<Intent> started = new ArrayList<Intent>();
        StartApp.waitUntil(() -> {
            for (Intent service; (service = app.getNextStartedService()) != null; ) {
                if (service.getComponent() != null && SyncIntentService.class.getName().equals(service.getComponent().getClassName())) {
                    started.add(service);
                }
            }
            return !started.isEmpty();
        });
        // The wait ends as soon as any sync intent is seen, so this counts the sync starts queued
        // by then.
        assertEquals(1, started.size());

        Robolectric.buildIntentService(SyncIntentService.class, started.get(0)).create().handleIntent();
        assertTrue(DBAdapter.getInstance().tableIsExist("extra"));
        // The empty default makes this fail if the key was never written; a written key must hold
        // today's date in the form DATE.getDateYMD gives.
        assertEquals(DATE.getDateYMD(), SPHelper.getInstance().getString("book_extra_time", ""));
    }
}
