/*
 * Opens the font page from settings and taps the row of one font to download it. The test waits
 * until the download's status reaches 4 and the unpacked font file exists. A second tap on the
 * same button makes it the reader's font, and the test checks this in the configuration after
 * reloading it. row() finds the row's status button, and info() finds the download record.
 */
package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.SettingRun;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityAllFontTest {

    /**
     * One name serves as the row's text, the unpack target, the download file name with .ttf
     * added, and the value expected in the read config.
     */
    static final String FONT = "DejaVu Serif";

    /** The font page lists the stand-in's fonts; one downloaded and tapped becomes the reader's font, kept. */
    @Test
    public void downloadedFontBecomesTheReadersFont() throws Exception {
        Activity settings = SettingRun.openSettings();
        SettingRun.tap(settings, R.string.setting_font);
        final Activity fonts = SettingRun.next();
        // The list fills asynchronously, and row() returns null until the font is listed.
        StartApp.waitUntil(() -> row(fonts) != null);
        row(fonts).performClick();
        File font = new File(FileDownloadConfig.getFontUnzipDstPath(FONT));
        // The wait needs both the recorded status and the unpacked file on disk.
        StartApp.waitUntil(() -> info().mDownload_INFO.downloadStatus == 4 && font.exists());
        assertEquals(4, info().mDownload_INFO.downloadStatus);
        // More than 1000 bytes rules out an empty or truncated file standing in for the font.
        assertTrue(Files.readAllBytes(font.toPath()).length > 1000);

        row(fonts).performClick();
        SettingRun.shot(fonts, "fonts");
        // Reloading the configuration makes the check read the saved value, not the one held in
        // memory.
        ConfigMgr.getInstance().load();
        assertEquals(FONT, ConfigMgr.getInstance().getReadConfig().mFontEnFamily);
    }

    private static FileDownloadInfor info() {
        // The record is keyed by the full download path of the font's .ttf file.
        return FileDownloadManager.getInstance().getProperty(FileDownloadConfig.getDownloadFullPath(FONT + ".ttf"));
    }

    /** The status button of the font's row. */
    private static View row(Activity fonts) {
        TextView name = SettingRun.find(fonts.getWindow().getDecorView(), TextView.class, FONT);
        // The status button sits beside the name in the same parent; null while the name is absent
        // keeps polling possible.
        return name == null ? null : ((View) name.getParent()).findViewById(R.id.tv_download_item_Status);
    }
}
