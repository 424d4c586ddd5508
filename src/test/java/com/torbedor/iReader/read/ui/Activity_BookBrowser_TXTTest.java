/*
 * Opens a TXT book from a two-book shelf through ShelfReader and records its first two pages. It
 * checks that each way of turning moves between exactly those two: side taps, swipes and volume
 * keys. Last, it checks that turning the volume-key setting off stops the key from turning.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.torbedor.iReader.read.Config.ConfigMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Activity_BookBrowser_TXTTest {

    /** A TXT book tapped on the shelf shows its first page; taps at the sides, swipes and the volume keys turn its pages. */
    @Test
    public void txtBookFromTheShelfShowsItsTextAndPagesTurn() throws Exception {
        ShelfReader r = ShelfReader.open(ShelfReader.txt("story.txt"), ShelfReader.txt("other.txt")).shown();
        String first = r.page.mCore.getPageContent();
        assertTrue(first, first.startsWith("第1章 The first part\nLine 0 of part 1"));
        r.screenshot("reader-txt");

        r.tapPage(0.9f);
        String second = r.page.mCore.getPageContent();
        // The second page must begin at the offset where the first page's text ends in the whole
        // book, so the pages join with no gap or overlap.
        assertTrue(second, first.length() > 0 && content(r).indexOf(second) == first.length());
        r.screenshot("reader-txt-next");
        r.tapPage(0.1f);
        assertEquals(first, r.page.mCore.getPageContent());
        // A swipe from 0.8 to 0.2 of the width goes right to left and turns forward; the reverse
        // swipe turns back.
        r.swipe(0.8f, 0.2f);
        assertEquals(second, r.page.mCore.getPageContent());
        r.swipe(0.2f, 0.8f);
        assertEquals(first, r.page.mCore.getPageContent());
        r.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(second, r.page.mCore.getPageContent());
        r.key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(first, r.page.mCore.getPageContent());

        ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey = false;
        r.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(first, r.page.mCore.getPageContent());
    }

    private static String content(ShelfReader r) {
        return r.page.mCore.readStringFromTxt(0, 100000, true);
    }
}
