/*
 * Tests that a TXT file goes onto the shelf once and leaves the database when it is deleted. The
 * test writes a small TXT file in the app's files folder and imports it twice through
 * LocalFileManager. It then deletes the file and checks the database's rows after each step. Every
 * count is compared with the number of books taken at the start, so books already shelved
 * elsewhere do not affect it. The manager reports through callbacks, which the test waits on with
 * latches.
 */
package com.torbedor.iReader.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.local.filelocal.LocalFileManager;
import com.torbedor.iReader.read.Book.BookItem;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    /** The local-file screen puts a TXT file on the shelf and deletes it again through the app's database. */
    @Test
    public void localFileGoesOnTheShelfOnceAndLeavesWithItsFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "story.txt");
        FileWriter writer = new FileWriter(file);
        writer.write("Chapter 1\nOnce upon a time.");
        writer.close();
        ArrayList<FileItem> items = new ArrayList<FileItem>();
        items.add(new FileItem(file));
        DBAdapter db = DBAdapter.getInstance();
        // The baseline count makes every later count relative: after the first add it must be one
        // more, and after the delete it must match again.
        int shelved = db.queryALLBook().size();

        assertEquals(1, add(items));
        BookItem book = db.queryBook(file.getAbsolutePath());
        assertNotNull(book);
        // The test expects type 1 for a book imported from a TXT file.
        assertEquals(1, book.mType);
        assertEquals(shelved + 1, db.queryALLBook().size());

        // Importing the same file again counts as done for a single file and adds no second row.
        assertEquals(1, add(items));
        assertEquals(shelved + 1, db.queryALLBook().size());

        // Holds the test until successDelete arrives; await gives up after 10 seconds and fails
        // the test instead of hanging.
        final CountDownLatch deleted = new CountDownLatch(1);
        LocalFileManager.getInstance().deleteLocalFile(items, new LocalFileManager.DeleteCallback() {
            @Override
            public void startDelete() {
            }

            @Override
            public void successDelete(ArrayList<FileItem> result, int count) {
                deleted.countDown();
            }
        }, true);
        assertTrue(deleted.await(10, TimeUnit.SECONDS));
        // The callback only signals that it is done, so the test checks both effects itself: the
        // file is gone from disk and its row is gone from the database.
        assertFalse(file.exists());
        assertNull(db.queryBook(file.getAbsolutePath()));
        assertEquals(shelved, db.queryALLBook().size());
    }

    /**
     * Runs addFileLocal2Shelf and blocks until successAdd arrives, then returns the count it
     * reported. The one-element array lets the anonymous callback write that count back to this
     * method.
     */
    private static int add(ArrayList<FileItem> items) throws InterruptedException {
        final int[] added = {-1};
        final CountDownLatch done = new CountDownLatch(1);
        LocalFileManager.getInstance().addFileLocal2Shelf(items, new LocalFileManager.AddCallback() {
            @Override
            public void startAdd() {
            }

            @Override
            public void successAdd(ArrayList<FileItem> result, int count) {
                added[0] = count;
                done.countDown();
            }

            @Override
            public void addOne(FileItem item) {
            }
        }, true, false);
        // Fails the test if successAdd does not come within 10 seconds; the startAdd and addOne
        // callbacks are ignored.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return added[0];
    }
}
