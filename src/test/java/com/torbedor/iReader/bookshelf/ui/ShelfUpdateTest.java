package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.vellelor.iReader.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class ShelfUpdateTest {

    /**
     * A tap on the shelf's tab while the shelf shows checks the store books on it: the backend counts each
     * book's chapters in its catalog, and a book with more than the shelf holds gets the new-chapter mark;
     * the shelf's alarm runs the same check a quarter of an hour later.
     */
    @Test
    public void tabTapMarksStoreBooksWithNewChapters() throws Exception {
        storeBook(30001, "The Lighthouse at Gull Point", 2);
        storeBook(30003, "Letters from the Orchard", 2);
        ShadowAlarmManager.setAutoSchedule(true); // the device delivers the alarms that the app sets
        ActivityBookShelf shelf = (ActivityBookShelf) StartApp.launch();
        View root = shelf.getWindow().getDecorView();
        NightAnimateMainTabFrameLayout tabs = ShelfScreen.find(root, NightAnimateMainTabFrameLayout.class, null);
        tabs.getTabView(0).performClick();
        StartApp.waitUntil(() -> DBAdapter.getInstance().queryBookID(30001).mNewChapCount > 0);
        ShelfScreen.run(1000);
        StartApp.screenshot(shelf, "target/shelf-update-checked.png");
        ShelfScreen.run(2500);
        assertEquals(3, DBAdapter.getInstance().queryBookID(30001).mNewChapCount);
        assertEquals(0, DBAdapter.getInstance().queryBookID(30003).mNewChapCount);
        assertTrue(ShelfScreen.cover(root, "The Lighthouse at Gull Point").getChildHolderAt(0).mNewChapter);
        StartApp.screenshot(shelf, "target/shelf-new-chapter.png");

        BookItem seen = DBAdapter.getInstance().queryBookID(30001);
        seen.mNewChapCount = 0;
        DBAdapter.getInstance().updateBook(seen);
        ShadowLooper.idleMainLooper(16, TimeUnit.MINUTES);
        StartApp.waitUntil(() -> DBAdapter.getInstance().queryBookID(30001).mNewChapCount > 0);
        assertEquals(3, DBAdapter.getInstance().queryBookID(30001).mNewChapCount);
    }

    /** A serial store book as a download leaves it: its row, its file and the list of the chapters it holds. */
    private static void storeBook(int bookId, String name, int chapters) throws Exception {
        ShelfScreen.storeBook(bookId, name + ".ebk3", 10, true);
        StringBuilder list = new StringBuilder("<chaplist vs=\"1\" pvs=\"1\" completed=\"0\">");
        for (int id = 1; id <= chapters; id++) {
            list.append("<chap id=\"").append(id).append("\" name=\"").append(id).append("\"/>");
        }
        File file = new File(PATH.getChapListPathName_New(bookId));
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(list.append("</chaplist>").toString());
        }
    }
}
