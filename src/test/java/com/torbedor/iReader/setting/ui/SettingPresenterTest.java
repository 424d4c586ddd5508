/*
 * Checks that the settings presenter's night switch stores both the general night flag and the
 * reader's night mode, and that switching it off brings back the day theme chosen before.
 */
package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.read.Config.BgThemeConfig;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingPresenterTest {

    /** The settings' night switch turns the reader to its night theme and back to the day theme used before, across reloads. */
    @Test
    public void nightSwitchPersistsAndGoesBackToTheDayTheme() {
        ConfigMgr mgr = ConfigMgr.getInstance();
        // The user theme is chosen first so there is a known day theme to come back to, which the
        // last assert checks.
        new ConfigChanger().themeTo(BgThemeConfig.THEME_USER);
        SettingPresenter presenter = new SettingPresenter(null);

        presenter.checkNightMode(true);
        // load() reads the stored config again, so the asserts see what was saved and not only
        // fields left in memory.
        mgr.load();
        assertTrue(mgr.getGeneralConfig().mEnableNight);
        assertTrue(mgr.getReadConfig().isNightMode());

        presenter.checkNightMode(false);
        mgr.load();
        assertFalse(mgr.getGeneralConfig().mEnableNight);
        assertFalse(mgr.getReadConfig().isNightMode());
        assertEquals(BgThemeConfig.THEME_USER, mgr.getReadConfig().mUseTheme);
    }
}
