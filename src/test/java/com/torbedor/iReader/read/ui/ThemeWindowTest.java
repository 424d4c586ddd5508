package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeWindowTest {

    /**
     * The font window's themes colour the page; a looser style spaces its lines so that it holds
     * less; the custom theme's colour swatch becomes the page's background; the menu's night
     * item darkens it.
     */
    @Test
    public void themeStyleCustomColourAndNightChangeThePage() throws Exception {
        ShelfReader r = ShelfReader.open(ShelfReader.txt("story.txt"), ShelfReader.txt("other.txt")).shown();
        r.tapPage(0.5f);
        r.tapText(r.reader.getString(R.string.menu_read_font));
        r.tapText("淡蓝");
        assertEquals(ConfigMgr.getInstance().getReadConfig().mRead_Theme.bgColor, r.pageShown().getPixel(1, 1));

        String standard = r.page.mCore.getPageContent();
        r.tapText("宽松");
        String loose = r.page.mCore.getPageContent();
        assertTrue(loose, standard.startsWith(loose) && loose.length() < standard.length());

        r.tapText("自定义");
        View swatch = r.text(r.reader.getString(R.string.win_bg_color));
        View green = ((ViewGroup) swatch.getParent()).getChildAt(4);
        ShelfReader.tap(r.reader, green, 0.5f, 0.5f);
        assertEquals(0xFFCCE8CF, r.pageShown().getPixel(1, 1));
        r.screenshot("reader-custom-theme");

        // Back closes the colour window, then the font window; the menu's night item is left.
        r.key(android.view.KeyEvent.KEYCODE_BACK);
        r.key(android.view.KeyEvent.KEYCODE_BACK);
        r.tapText(r.reader.getString(R.string.menu_night));
        assertTrue(ConfigMgr.getInstance().getReadConfig().isNightMode());
        assertEquals(ConfigMgr.getInstance().getReadConfig().mRead_Theme.bgColor, r.pageShown().getPixel(1, 1));
        r.screenshot("reader-night");
    }
}
