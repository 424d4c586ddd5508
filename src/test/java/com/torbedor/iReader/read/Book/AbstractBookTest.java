/*
 * Checks, against the app database, that deleting one book removes only that book's bookmarks and
 * highlight notes. Two books are written into the book directory, rows are added for both, one
 * book is deleted, and each book's lists are counted.
 */
package com.torbedor.iReader.read.Book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractBookTest {

    /** Deleting a book takes its bookmarks and highlight notes along, and leaves another book's, whatever their row ids. */
    @Test
    public void deletedBookTakesItsMarksAndNotesAlong() throws Exception {
        AbstractBook kept = open("kept.txt");
        AbstractBook gone = open("gone.txt");
        long goneId = gone.getBookItem().mID;
        int keptRows = 0;
        // Each pass adds one bookmark and one note to the kept book and adds one to keptRows. The
        // loop stops once both returned ids reach the deleted book's id, so some kept rows share
        // ids with that book. If ids start at 1 and goneId is 2, two passes run and keptRows is 2.
        // A goneId of 0 or less runs no pass.
        for (long markId = 0, noteId = 0; markId < goneId || noteId < goneId; keptRows++) {
            markId = mark(kept);
            noteId = note(kept);
        }
        mark(gone);
        note(gone);

        assertTrue(AbstractBook.deleteBookByBookItem(gone.getBookItem()));
        assertEquals(0, gone.getBookMarkList().size());
        assertEquals(0, gone.getBookHighLight().size());
        assertEquals(keptRows, kept.getBookMarkList().size());
        assertEquals(keptRows, kept.getBookHighLight().size());
    }

    private static long mark(AbstractBook book) {
        BookMark mark = new BookMark();
        mark.mBookID = book.getBookItem().mID;
        return DBAdapter.getInstance().insertBookMark(mark);
    }

    private static long note(AbstractBook book) {
        BookHighLight note = new BookHighLight();
        note.bookId = book.getBookItem().mID;
        return DBAdapter.getInstance().insertHighLight(note);
    }

    private static AbstractBook open(String name) throws Exception {
        File file = new File(PATH.getBookDir() + name);
        Files.write(file.toPath(), "A line to mark.".getBytes(StandardCharsets.UTF_8));
        return AbstractBook.createBookByPath(file.getPath());
    }
}
