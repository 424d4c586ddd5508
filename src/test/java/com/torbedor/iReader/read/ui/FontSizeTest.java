package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertTrue;

import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontSizeTest {

    /** A bigger font from the read menu's font window lays the pages out again: the page holds less of the text. */
    @Test
    public void biggerFontLaysThePagesOutAgain() throws Exception {
        ShelfReader r = ShelfReader.open(ShelfReader.txt("story.txt"), ShelfReader.txt("other.txt")).shown();
        String before = r.page.mCore.getPageContent();
        r.tapPage(0.5f);
        r.tapText(r.reader.getString(R.string.menu_read_font));
        r.tapText("A+");
        r.tapText("A+");
        ShelfReader.idle();

        String after = r.page.mCore.getPageContent();
        assertTrue(after, before.startsWith(after) && after.length() < before.length());
        r.screenshot("reader-font");
    }
}
