package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.ReaderDbHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.BgThemeConfig;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreThreadTest {

    /** The backup page copies the reading and general settings out; after they change, a restore brings them back. */
    @Test
    public void restoreBringsBackTheBackedUpSettings() throws Exception {
        openTheDatabaseInThisTestsFolder();
        ConfigMgr mgr = ConfigMgr.getInstance();
        ConfigChanger changer = new ConfigChanger();
        changer.themeTo(BgThemeConfig.THEME_USER);
        mgr.getGeneralConfig().changeReaderSkinTo("backed_up_skin");
        run(true, "bak");
        assertTrue(new File(PATH.getBackupDir() + "ReadSetting.xml").exists());

        changer.themeTo(Config_Read.THEME_DEFAULT);
        mgr.getGeneralConfig().changeReaderSkinTo("later_skin");
        run(false, "restore");
        mgr.load(); // as the backup page does on the restore's message 2004
        assertEquals(BgThemeConfig.THEME_USER, mgr.getReadConfig().mUseTheme);
        assertEquals("backed_up_skin", mgr.getGeneralConfig().mReaderSkin);
        assertFalse(mgr.getReadConfig().isNightMode());
    }

    private static void run(boolean backUp, String type) throws InterruptedException {
        BackupRestoreThread thread = new BackupRestoreThread(backUp, PATH.getBackupDir(), type);
        thread.start();
        thread.join(20000);
    }

    /**
     * Robolectric gives each test a data folder of its own, while the database helper, a singleton, stays
     * where an earlier test of the run opened it; the backup copies iReader.db from this test's folder.
     */
    private static void openTheDatabaseInThisTestsFolder() throws Exception {
        DBAdapter.getInstance().close();
        Field helper = ReaderDbHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        DBAdapter.getInstance().open();
    }
}
