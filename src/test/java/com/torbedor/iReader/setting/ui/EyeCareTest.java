/*
 * Turns on eye care through the settings screens and checks that the switch starts
 * ScreenFilterService. It then reloads the saved config to see that the setting was kept, launches
 * the app again and checks that this launch starts the filter service too. That intent is run
 * through a Robolectric-built service so the filter is actually laid, and a book opened from the
 * shelf is drawn to a screenshot with it.
 */
package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;

import com.torbedor.iReader.Entrance.BookOpener;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EyeCareTest {

    /**
     * Eye care turned on in the settings lays its filter over the screen (the overlay allowed),
     * is kept, and the next start lays it again, over the reader too.
     */
    @Test
    public void eyeCareIsKeptAndFiltersTheNextStart() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Activity settings = SettingRun.openSettings();
        SettingRun.tap(settings, R.string.win_eye_protect_mode);
        Activity eyeCare = SettingRun.next();
        SettingRun.find(eyeCare.getWindow().getDecorView(), Switch.class, null).performClick();
        assertEquals(ScreenFilterService.class.getName(), startedService().getComponent().getClassName());

        // Reloading from storage shows that the switch's value was saved, not only held in memory.
        ConfigMgr.getInstance().load();
        assertTrue(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        Activity shelf = StartApp.launch();
        Intent filter = startedService();
        assertEquals(ScreenFilterService.class.getName(), filter.getComponent().getClassName());
        Robolectric.buildService(ScreenFilterService.class, filter).create().startCommand(0, 1);

        Activity reader = SettingRun.openBook(shelf, "Eyes");
        SettingRun.shot(reader, "reader_eye_care");
    }

    /**
     * Drains the started-service queue and returns its last entry, or null if nothing was queued.
     * Earlier entries are discarded, so each call sees only what was started since the previous
     * call.
     */
    private static Intent startedService() {
        Intent last = null;
        for (Intent next; (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }
}
