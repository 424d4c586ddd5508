package com.torbedor.iReader.read.Config;

import static org.junit.Assert.assertEquals;

import com.torbedor.iReader.setting.ui.SettingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigMgrTest {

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
