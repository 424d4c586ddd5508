package com.torbedor.iReader.read.Config;

import static org.junit.Assert.assertEquals;

import com.torbedor.iReader.setting.ui.SettingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigMgrTest {

    /** A custom background colour makes the custom theme current, and a restart reads it back. */
    @Test
    public void customBackgroundColourSurvivesRestart() throws Exception {
        new ConfigChanger().bgColorTo(0xFF336699);

        java.lang.reflect.Field instance = ConfigMgr.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Config_Read read = ConfigMgr.getInstance().getReadConfig();

        assertEquals(BgThemeConfig.THEME_USER, read.mUseTheme);
        assertEquals(0xFF336699, read.mRead_Theme.bgColor);
    }

    /** The settings screen sets the rest reminder; reading the settings again from storage gives it back. */
    @Test
    public void readingSettingPersistsAcrossReload() {
        ConfigMgr mgr = ConfigMgr.getInstance();
        new SettingHelper().setSleepValue(45);
        mgr.getReadConfig().mRestMindTime = -1;
        mgr.load();

        assertEquals(45, mgr.getReadConfig().mRestMindTime);
    }
}
