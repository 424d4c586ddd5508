/*
 * Drives the read menu's font window on a Chinese TXT book. The traditional characters button
 * converts the page, and the vertical and horizontal layout buttons change the page and restore
 * it. The more-fonts button opens the font list, where a font is downloaded and then chosen. The
 * font list's result is handed back to the reader by hand, and the drawn page is compared as a
 * bitmap before and after.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.UI.ActivityAllFont;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontWindowTest {

    /**
     * The font window: traditional characters show on the page, the vertical layout sets the
     * page in columns, and a font from the font list (downloaded there) draws the page.
     */
    @Test
    public void fontWindowShowsTraditionalVerticalAndTheChosenFont() throws Exception {
        // Thirty lines of simplified Chinese under one chapter heading give the converter
        // characters to change, which the check for 這是書 depends on.
        StringBuilder text = new StringBuilder("第1章 开始\n");
        for (int i = 0; i < 30; i++) {
            text.append("这是书里的第").append(i).append("句话，说的是读书的乐趣。 Reading line ").append(i).append(".\n");
        }
        ShelfReader r = ShelfReader.open(ShelfReader.file("chinese.txt", text.toString()), ShelfReader.txt("other.txt")).shown();
        r.tapPage(0.5f);
        r.tapText(r.reader.getString(R.string.menu_read_font));
        r.tapText(r.reader.getString(R.string.win_lang_big));
        assertTrue(r.page.mCore.getPageContent(), r.page.mCore.getPageContent().contains("這是書"));
        assertTrue(ConfigMgr.getInstance().getReadConfig().mLanguage);

        // The horizontal page is recorded after conversion, so the layout round trip is compared
        // within traditional text.
        String horizontal = r.page.mCore.getPageContent();
        r.tapText(r.reader.getString(R.string.win_layout_v));
        assertFalse(horizontal.equals(r.page.mCore.getPageContent()));
        r.screenshot("reader-vertical");
        r.tapText(r.reader.getString(R.string.win_layout_h));
        assertEquals(horizontal, r.page.mCore.getPageContent());

        Bitmap before = r.pageShown();
        r.tapText(r.reader.getString(R.string.win_font_more));
        ShelfReader.idle();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(r.reader).getNextStartedActivityForResult();
        assertEquals(ActivityAllFont.class.getName(), started.intent.getComponent().getClassName());
        Activity fonts = Robolectric.buildActivity(ActivityAllFont.class, started.intent).setup().get();
        StartApp.waitUntil(() -> fontRow(fonts) != null);
        // The first click on the row's status button starts the download, which is waited for
        // through the unzipped font file. The second click, once that file exists, chooses the
        // font.
        fontRow(fonts).performClick();
        File font = new File(FileDownloadConfig.getFontUnzipDstPath(FONT));
        StartApp.waitUntil(font::exists);
        fontRow(fonts).performClick();
        fonts.finish();
        Shadows.shadowOf(r.reader).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        // Pixels are compared because a new font need not change the page text, only how it is
        // drawn.
        assertFalse(before.sameAs(r.pageShown()));
        r.screenshot("reader-font-family");
    }

    /**
     * The font's name as the font list shows it, also used to find where its download is unzipped.
     */
    static final String FONT = "DejaVu Serif";

    /** The status button of the font's row on the font page. */
    private static View fontRow(Activity fonts) {
        // Returns the status view beside the row whose text equals FONT, or null while no such row
        // is shown, which the wait before the first click relies on.
        for (TextView name : ShelfReader.findAll(fonts.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (FONT.equals(String.valueOf(name.getText()))) {
                return ((View) name.getParent()).findViewById(R.id.tv_download_item_Status);
            }
        }
        return null;
    }
}
