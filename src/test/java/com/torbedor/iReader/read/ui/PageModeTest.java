package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.vellelor.xincao.midu.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageModeTest {

    /**
     * The font window's reading types: a page-turn effect reaches the engine and the read mode;
     * auto-scroll turns the pages by itself, a tap opens its window, which speeds it up and stops
     * it; the screen button turns the page on its side and back.
     */
    @Test
    public void turnEffectAutoScrollAndScreenDirection() throws Exception {
        ShelfReader r = ShelfReader.open(ShelfReader.txt("story.txt"), ShelfReader.txt("other.txt")).shown();
        r.tapPage(0.5f);
        r.tapText(r.reader.getString(R.string.menu_read_font));
        r.tapText(r.reader.getString(R.string.win_effect_3));
        assertEquals(3, r.page.mCore.getcurrentEffectMode());
        assertEquals(Config_Read.ReadMode.Scroll, ConfigMgr.getInstance().getReadConfig().mReadMode);
        r.tapText(r.reader.getString(R.string.win_effect_1));
        assertEquals(1, r.page.mCore.getcurrentEffectMode());

        String first = r.page.mCore.getPageContent();
        r.tapText(r.reader.getString(R.string.win_auto_scroll));
        ShadowLooper.idleMainLooper(ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed * 100 + 100, TimeUnit.MILLISECONDS);
        String second = r.page.mCore.getPageContent();
        assertFalse(first.equals(second));

        r.tapPage(0.5f);
        r.screenshot("reader-auto-scroll");
        int speed = ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed;
        r.tapText(r.reader.getString(R.string.win_speed_up));
        assertEquals(speed - 1, ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed);
        r.tapText(r.reader.getString(R.string.win_scroll_exit));
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(second, r.page.mCore.getPageContent());

        // The menu is open once the auto-scroll window closes.
        r.tapText(r.reader.getString(R.string.menu_read_font));
        r.tapText(r.reader.getString(R.string.dialog_menu_read_screen_H));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, r.reader.getRequestedOrientation());
        // The menu stays open under the font window.
        r.tapText(r.reader.getString(R.string.menu_read_font));
        r.screenshot("reader-landscape");
        // The device here doesn't turn, so the button still names the turn it makes from upright.
        r.tapText(r.reader.getString(R.string.dialog_menu_read_screen_H));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, r.reader.getRequestedOrientation());
    }
}
