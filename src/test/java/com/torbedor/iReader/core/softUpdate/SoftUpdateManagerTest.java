/*
 * Opens settings and runs the update check twice against published release info. The first time
 * the published version equals the app's own, and the test expects the up-to-date dialog with its
 * title. The second time the version is one higher, and the test expects the offer dialog to name
 * that release. shown() reads text only from the latest dialog, and only while it is showing.
 */
package com.torbedor.iReader.core.softUpdate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.setting.ui.SettingRun;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.SettingEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoftUpdateManagerTest {

    /** Check for updates says the app is up to date, under a title; once a newer release is out, it offers that one. */
    @Test
    public void checkSaysUpToDateThenOffersTheNewerRelease() throws Exception {
        Activity settings = SettingRun.openSettings();
        // Publishing exactly the app's own version makes the check report that the app is current.
        SettingEndpoints.publish(Integer.parseInt(Device.APP_UPDATE_VERSION), "now");
        SettingRun.tap(settings, R.string.setting_check_update);
        StartApp.waitUntil(() -> shown(settings.getString(R.string.updated)) != null);
        assertNotNull(shown(settings.getString(R.string.updated)));
        assertNotNull("the dialog's title", shown("温馨提示"));
        SettingRun.shot(settings, "up_to_date");

        // One above the app's version counts as newer: if the version string is "120", release 121
        // named 9.9 is published.
        SettingEndpoints.publish(Integer.parseInt(Device.APP_UPDATE_VERSION) + 1, "9.9", "Reads faster");
        SettingRun.tap(settings, R.string.setting_check_update);
        // The latest dialog is still the up-to-date one until the offer appears, so the test waits
        // for the offer's version view rather than for any dialog.
        StartApp.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.soft_update_title_version) != null);
        SettingRun.shot(settings, "update_offer");
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.soft_update_title_version);
        // The actual title is passed as the assertion message, so a failure shows what was
        // displayed.
        assertTrue(title.getText().toString(), title.getText().toString().contains("9.9"));
    }

    /** The text shown in the latest dialog, if it shows this one. */
    private static TextView shown(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null while no dialog is showing lets waitUntil poll on this check.
        return dialog == null || !dialog.isShowing() ? null : SettingRun.find(dialog.getWindow().getDecorView(), TextView.class, text);
    }
}
