/*
 * Opens the settings through SettingRun, taps the message notification entry and works on a Switch
 * in the screen that opens. It turns the switch off, opens the entry again from the same settings
 * screen and checks the new switch is off.
 */
package privacy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Switch;

import com.torbedor.iReader.local.LocalScreen;
import com.torbedor.iReader.setting.ui.SettingRun;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivacySettingsTest {

    /** Mine, settings, message and privacy: authors' letters start on; turned off, they are still off when the screen opens again. */
    @Test
    public void theAuthorLettersSettingIsKeptOff() throws Exception {
        Activity settings = SettingRun.openSettings();
        SettingRun.tap(settings, R.string.setting_message_notification);
        Switch letters = LocalScreen.find(SettingRun.next().getWindow().getDecorView(), Switch.class, null);
        // isChecked is read only once the switch is enabled, or after StartApp.WAIT_MS.
        StartApp.waitUntil(letters::isEnabled);
        assertTrue("on until the user turns it off", letters.isChecked());
        letters.performClick();
        LocalScreen.run(1000);

        // The second screen has a new Switch, so its state can only come from what the first one
        // stored.
        SettingRun.tap(settings, R.string.setting_message_notification);
        Activity again = SettingRun.next();
        Switch kept = LocalScreen.find(again.getWindow().getDecorView(), Switch.class, null);
        StartApp.waitUntil(kept::isEnabled);
        StartApp.screenshot(again, "target/author-letters.png");
        assertFalse(kept.isChecked());
    }
}
