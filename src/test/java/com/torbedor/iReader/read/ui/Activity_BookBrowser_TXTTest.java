package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.BookOpener;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.local.filelocal.LocalFileManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.iReader.StartApp;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Activity_BookBrowser_TXTTest {

    /** A TXT book on the shelf opens in the reader at the place where it was left, and leaving keeps that place. */
    @Test
    public void shelvedTxtBookOpensWhereItWasLeft() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; text.length() < 2500; i++) {
            text.append("Line ").append(i).append(" of the story.\n");
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "story.txt");
        FileWriter writer = new FileWriter(file);
        writer.write(text.toString());
        writer.close();
        addToShelf(file);
        // Where an earlier read left off: the second page.
        BookItem row = DBAdapter.getInstance().queryBook(file.getAbsolutePath());
        row.mReadPosition = core.createPosition(0, 1000, false);
        DBAdapter.getInstance().updateBook(row);

        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        BookOpener.openBook(shelf, file.getAbsolutePath());
        Intent open = Shadows.shadowOf(shelf).getNextStartedActivity();
        ActivityController<Activity_BookBrowser_TXT> reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, open).setup();
        final BookBrowserFragment page = (BookBrowserFragment) reader.get().getCoverFragmentManager().getTopFragment();
        StartApp.waitUntil(() -> text.substring(1000, 2000).equals(page.mCore.getPageContent()));
        assertEquals(text.substring(1000, 2000), page.mCore.getPageContent());

        reader.pause();
        BookItem saved = DBAdapter.getInstance().queryBook(file.getAbsolutePath());
        assertEquals(1000f / text.length(), saved.mReadPercent, 0.0001f);
    }

    private static void addToShelf(File file) throws InterruptedException {
        ArrayList<FileItem> items = new ArrayList<FileItem>();
        items.add(new FileItem(file));
        final CountDownLatch done = new CountDownLatch(1);
        LocalFileManager.getInstance().addFileLocal2Shelf(items, new LocalFileManager.AddCallback() {
            @Override
            public void startAdd() {
            }

            @Override
            public void successAdd(ArrayList<FileItem> result, int count) {
                done.countDown();
            }

            @Override
            public void addOne(FileItem item) {
            }
        }, true, false);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
