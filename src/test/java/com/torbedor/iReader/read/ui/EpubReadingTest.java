/*
 * Opens an EPUB book from a two-book shelf. It checks the first page's text, the catalog read from
 * the book, and the title and author stored in the book's database row.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpubReadingTest {

    /** An EPUB book tapped on the shelf shows the text of its spine's first page with text, under the package file's title. */
    @Test
    public void epubBookFromTheShelfShowsItsText() throws Exception {
        ShelfReader r = ShelfReader.open(ShelfReader.epub("tale.epub"), ShelfReader.txt("other.txt")).shown();
        assertTrue(r.page.mCore.getPageContent(), r.page.mCore.getPageContent().startsWith("The Start\nOnce upon a time & long ago"));
        // The catalog has two entries indexed from 0, so index 1 is the last one.
        assertEquals(2, r.page.mCore.getCatalogCount());
        assertEquals("The End", r.page.mCore.getCatalogItemByPositon(1).getName());
        // The row is looked up by the book's full path in the book directory.
        BookItem row = DBAdapter.getInstance().queryBook(PATH.getBookDir() + "tale.epub");
        assertEquals("A Tale", row.mName);
        assertEquals("An Author", row.mAuthor);
        r.screenshot("reader-epub");
    }
}
