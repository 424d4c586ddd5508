/*
 * Checks, on a Robolectric screen of 400 by 720 dp, what a tap does on a shelf book whose file is
 * missing. The shelf is seeded through ShelfScreen before launch, then each cover is tapped in
 * turn and the outcome is read back from DBAdapter, the book file and the shelf's listed order.
 */
package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.vellelor.iReader.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class ShelfMissingFileTest {

    /**
     * A tap on a shelf book whose file is gone: a local one offers to leave the shelf and does; a store one
     * is downloaded again to its place, from the address that the backend gives for it.
     */
    @Test
    public void localBookIsOfferedForRemovalStoreBookDownloadsAgain() throws Exception {
        ShelfScreen.addBooks("apple.txt", "banana.txt");
        String store = ShelfScreen.storeBook(30005, "Small Essays on Rain.ebk3", 9, false);
        // Deleting the file after the import leaves apple's row on the shelf with no file behind
        // it.
        new File(PATH.getBookDir() + "apple.txt").delete();
        ActivityBookShelf shelf = (ActivityBookShelf) StartApp.launch();
        View root = shelf.getWindow().getDecorView();

        // A hold of 0 makes this a plain tap.
        ShelfScreen.press(shelf, ShelfScreen.cover(root, "apple"), 0);
        StartApp.screenshot(ShadowDialog.getLatestDialog().getWindow(), "target/shelf-file-gone.png");
        ShelfScreen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        assertEquals(null, DBAdapter.getInstance().queryBook(PATH.getBookDir() + "apple.txt"));

        ShelfScreen.press(shelf, ShelfScreen.cover(root, "Small Essays on Rain"), 0);
        // Waits for both a non-empty file and the row's mDownStatus of 0 before the file is read.
        StartApp.waitUntil(() -> new File(store).length() > 0 && DBAdapter.getInstance().queryBook(store).mDownStatus == 0);
        ShelfScreen.run(500);
        assertTrue(new String(Files.readAllBytes(new File(store).toPath()), "UTF-8").contains("\"bookId\":30005"));
        // After apple's removal, only banana and the downloaded store book remain.
        assertEquals("Small Essays on Rain,banana", ShelfScreen.shelf());
    }
}
