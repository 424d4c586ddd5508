/*
 * Walks the bookmark flow through the reader's menus. A right tap turns to a second page, and the
 * centre tap opens the menu, whose mark button stores a bookmark there. The contents' marks list
 * then goes to the mark, and the more window deletes it.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.read.Book.BookMark;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarkTest {

    /** The mark button marks the page; the contents list the bookmark and go to it; "more" deletes the bookmarks of the page. */
    @Test
    public void bookmarkAddedOnAPageIsListedAndDeleted() throws Exception {
        ShelfReader r = ShelfReader.open(ShelfReader.txt("story.txt"), ShelfReader.txt("other.txt")).shown();
        r.tapPage(0.9f);
        // The marked page's text is kept so the jump from the marks list can be compared with it
        // later.
        String marked = r.page.mCore.getPageContent();
        r.tapPage(0.5f);
        r.tapText(r.reader.getString(R.string.win_mark));
        BookMark mark = r.page.mBook.getBookMarkList().get(0);
        assertEquals(r.page.mCore.getPosition(), mark.mPositon);

        r.tapPage(0.1f);
        r.tapText(r.reader.getString(R.string.menu_read_marks));
        r.tapText(mark.mSummary);
        assertEquals(marked, r.page.mCore.getPageContent());

        r.tapText(r.reader.getString(R.string.menu_read_more));
        r.tapText(r.reader.getString(R.string.win_more_mark_delete));
        assertTrue(r.page.mBook.getBookMarkList().isEmpty());
    }
}
