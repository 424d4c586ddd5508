package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.StorageUtil;
import com.vellelor.iReader.StartApp;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreBookTest {

    /** A free catalog book from the store page: its download's status reaches the page, it lands on the shelf, and a tap there opens its text; the row keeps the store's id and type. */
    @Test
    public void aFreeBookDownloadsOntoTheShelfAndOpensWithItsText() throws Exception {
        Activity shelf = start();
        StorePage channel = StorePage.storeTab(shelf);
        View root = shelf.getWindow().getDecorView();
        CustomWebView web = channel.shownBy(root);
        JavascriptAction bridge = channel.bridge(root);
        bridge.do_command(channel.command("Add to shelf", "\"FileId\":30006"));
        String finished = "javascript:download_book_status(30006,'{\"status\":\"download_finish\"}')";
        StartApp.waitUntil(() -> finished.equals(Shadows.shadowOf(web).getLastLoadedUrl()));
        assertEquals(finished, Shadows.shadowOf(web).getLastLoadedUrl());
        BookItem row = DBAdapter.getInstance().queryBook(PATH.getBookPath("Salt Roads.ebk3"));
        assertEquals(0, row.mDownStatus);
        ShelfReader reader = openFromShelf(shelf, new File(row.mFile));
        assertTrue(reader.page.mCore.getPageContent(), reader.page.mCore.getPageContent().contains("Before refrigeration a town without salt"));
        BookItem opened = DBAdapter.getInstance().queryBook(row.mFile);
        assertEquals(30006 + ":9", opened.mBookID + ":" + opened.mType);
        reader.screenshot("store-book");
    }

    /** Back on the shelf tab, a tap on the book: the reader that opens it. */
    static ShelfReader openFromShelf(Activity shelf, File book) throws Exception {
        StorePage.views(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class, new ArrayList<>()).get(0).getTabView(0).performClick();
        // A user's pace: the shelf takes a tap soon after another click for none.
        Thread.sleep(500);
        return ShelfReader.tapOnShelf(shelf, book).shown();
    }

    /** The app from its launcher, with room for books on the device; what the start opened is passed by. */
    static Activity start() throws Exception {
        // A new process: no channel pages of the last test's shelf, no book being opened (the tests of a class share one JVM).
        ChannelManager.getInstance().resetData();
        APP.clearBookStatus();
        Activity shelf = StartApp.launch();
        // Robolectric's StatFs reports no free space unless told.
        ShadowStatFs.registerStats(StorageUtil.getStorageDir(), 1 << 20, 1 << 20, 1 << 20);
        while (Shadows.shadowOf(shelf).getNextStartedActivityForResult() != null) {
            // What the start opened before.
        }
        return shelf;
    }
}
