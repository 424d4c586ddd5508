/*
 * Turns a TXT book forward two pages, leaves it, and checks that the progress stored in the
 * database reaches the shelf cover and that tapping the book again reopens the same page.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.iReader.StartApp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderResultTest {

    /** Leaving the book hands the reader's result and progress to the shelf; a tap on it again opens the page left. */
    @Test
    public void leftBookShowsItsProgressOnTheShelfAndReopensWhereItWasLeft() throws Exception {
        File story = ShelfReader.txt("story.txt");
        ShelfReader r = ShelfReader.open(story, ShelfReader.txt("other.txt")).shown();
        // Two taps at 0.9 of the page width turn forward twice, so the stored read percent ends
        // above zero.
        r.tapPage(0.9f);
        r.tapPage(0.9f);
        String left = r.page.mCore.getPageContent();
        r.leave();

        BookItem row = DBAdapter.getInstance().queryBook(story.getPath());
        assertTrue(row.mReadPercent > 0);
        // The cover holds its percent as a string that reads "0" until updated, hence the wait
        // before comparing it with the stored float within 0.0001.
        StartApp.waitUntil(() -> !"0".equals(ShelfReader.cover(r.shelf, story).getChildHolderAt(0).mReadPercent));
        assertEquals(row.mReadPercent, Float.parseFloat(ShelfReader.cover(r.shelf, story).getChildHolderAt(0).mReadPercent), 0.0001f);
        ShelfReader again = ShelfReader.tapOnShelf(r.shelf, story);
        assertEquals(left, again.shown().page.mCore.getPageContent());
    }
}
