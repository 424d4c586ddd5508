package com.torbedor.iReader.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.vellelor.iReader.StartApp;

import app.jsbridge.JsBridge;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SignControllerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        try {
            BackendServer.start(BackendServer.port());
        } catch (java.net.BindException e) {
            // already served in this run
        }
    }

    /** Signing in on the sign page is stored for the user and today, and the shelf's controller shows today as signed. */
    @Test
    public void signingInTodayIsRecordedAndShownAsSigned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        APP.initAPPData();
        Account.getInstance().updateAccount("signer", "3");
        final String today = SignHelper.getFormatToday();
        final SignController controller = SignController.getInstance();
        controller.onCreate(app);
        StartApp.waitUntil(() -> DBAdapter.getInstance().querySignData("signer", today) != null);
        assertFalse(DBAdapter.getInstance().querySignData("signer", today).is_signed);
        assertFalse(controller.getSignData().is_signed);

        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        APP.setCurrActivity(shelf);
        controller.gotoSignPage();
        Intent page = Shadows.shadowOf(shelf).getNextStartedActivity();
        // The sign page loads as its web view would load it, and tells the app through the JS bridge.
        HttpURLConnection load = (HttpURLConnection) new java.net.URL(page.getStringExtra("url")).openConnection();
        assertEquals(200, load.getResponseCode());
        InputStream in = load.getInputStream();
        in.close();
        JsBridge.onClient(shelf, null, new JSONObject("{\"Enable\":\"Sign\",\"Signed\":true}"));

        StartApp.waitUntil(() -> controller.getSignData().is_signed);
        assertTrue(controller.getSignData().is_signed);
        assertTrue(DBAdapter.getInstance().querySignData("signer", today).is_signed);

        // The next start reads today's state from the database and shows it signed.
        controller.onDestory(app);
        SignController again = SignController.getInstance();
        again.onCreate(app);
        assertTrue(again.getSignData().is_signed);
        again.onDestory(app);
    }
}
