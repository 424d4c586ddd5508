/*
 * Opens the read menu's contents for a TXT book whose chapters come from its heading lines. It
 * waits for the list, taps the third chapter and checks that the reader shows it.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChapterListTest {

    /** The menu's contents show the TXT book's chapters from its heading lines; a tap on one goes there. */
    @Test
    public void chapterListShowsTheChaptersAndJumpsToOne() throws Exception {
        ShelfReader r = ShelfReader.open(ShelfReader.txt("story.txt"), ShelfReader.txt("other.txt")).shown();
        r.tapPage(0.5f);
        r.tapText(r.reader.getString(R.string.menu_read_contents));
        // The wait is needed because the tap below looks for the chapter row among the views on
        // screen.
        StartApp.waitUntil(() -> r.text("第2章 The second part") != null);
        r.screenshot("reader-chapters");
        r.tapText("第3章 The third part");

        // Chapter indexes count from 0, so the third chapter is 2.
        assertEquals(2, r.page.mCore.getChapIndexCur());
        assertTrue(r.page.mCore.getPageContent().startsWith("第3章 The third part\nLine 0 of part 3"));
    }
}
