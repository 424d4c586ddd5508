package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.SettingRun;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivitySkinTest {

    static final String SKIN = "Forest";

    /**
     * The skin page lists the default skin and the stand-in's; a damaged skin file fails with the
     * app's message and is fetched again; then tapped, the skin colours the app and is kept.
     */
    @Test
    public void damagedSkinSaysSoAndADownloadedOneApplies() throws Exception {
        Activity settings = SettingRun.openSettings();
        SettingRun.tap(settings, R.string.setting_skin);
        final Activity skins = SettingRun.next();
        StartApp.waitUntil(() -> status(skins) != null);
        File skinFile = new File(FileDownloadConfig.getSkinUnzipDstPath(SKIN), "zy.skin");
        download(skins, skinFile);
        Files.write(skinFile.toPath(), "not a skin".getBytes("UTF-8"));
        status(skins).performClick();
        StartApp.waitUntil(() -> skins.getString(R.string.theme_apply_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(skins.getString(R.string.theme_apply_fail), ShadowToast.getTextOfLatestToast());
        assertFalse("the damaged skin is fetched again", skinFile.exists());

        download(skins, skinFile);
        status(skins).performClick();
        StartApp.waitUntil(() -> SKIN.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin));
        ConfigMgr.getInstance().load();
        assertEquals(SKIN, ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        assertEquals(0xFF2E7D32, ThemeManager.getInstance().getColor(R.color.theme_color));
        SettingRun.shot(skins, "skin_applied");
        SettingRun.shot(StartApp.launch(), "shelf_skin");
    }

    /** Taps the skin's download and waits until the download thread has unpacked the skin whole (a zip, as an APK is). */
    private static void download(Activity skins, File skinFile) throws InterruptedException {
        status(skins).performClick();
        StartApp.waitUntil(() -> {
            try (ZipFile unpacked = new ZipFile(skinFile)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        SettingRun.idle();
    }

    /** The status button of the skin's row. */
    private static View status(Activity skins) {
        TextView name = SettingRun.find(skins.getWindow().getDecorView(), TextView.class, SKIN);
        return name == null ? null : ((View) name.getParent()).findViewById(R.id.tv_download_item_Status);
    }
}
