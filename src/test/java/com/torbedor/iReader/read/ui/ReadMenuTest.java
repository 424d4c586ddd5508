/*
 * Opens a two-chapter TXT book, taps the middle of the page to bring up the read menu, and uses
 * its next and previous chapter buttons, checking the engine's chapter index after each.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadMenuTest {

    /** A tap in the middle of the page opens the read menu; its chapter buttons go to the next chapter and back. */
    @Test
    public void middleTapOpensTheReadMenuWhoseButtonsChangeChapter() throws Exception {
        ShelfReader r = ShelfReader.open(ShelfReader.txt("story.txt"), ShelfReader.txt("other.txt")).shown();
        // The contents label is absent before the tap, so the non-null check after it proves the
        // tap opened the menu.
        assertNull(r.text(r.reader.getString(R.string.menu_read_contents)));
        r.tapPage(0.5f);
        assertNotNull(r.text(r.reader.getString(R.string.menu_read_contents)));
        r.screenshot("reader-menu");

        r.tapText(r.reader.getString(R.string.win_chap_next));
        // Chapter indexes count from zero: the second chapter, headed 第2章, is index 1.
        assertEquals(1, r.page.mCore.getChapIndexCur());
        assertTrue(r.page.mCore.getPageContent().startsWith("第2章 The second part"));
        r.tapText(r.reader.getString(R.string.win_chap_prev));
        assertEquals(0, r.page.mCore.getChapIndexCur());
    }
}
