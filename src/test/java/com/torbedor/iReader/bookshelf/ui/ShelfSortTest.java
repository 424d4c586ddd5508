/*
 * Checks that the shelf's sort menu reorders books by name and keeps the choice. Books are
 * imported out of alphabetical order before launch, so the final order can only come from the
 * sort; ShelfScreen.shelf reads the order from ShelfSyncManager, and ConfigMgr holds the saved
 * mode.
 */
package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.iReader.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfSortTest {

    /** The toolbar's sort item offers the four orders; sorting by name reorders the shelf and the choice is kept. */
    @Test
    public void sortByNameReordersTheShelf() throws Exception {
        // The import order cherry, apple, banana means a name sort must change the order.
        ShelfScreen.addBooks("cherry.txt", "apple.txt", "banana.txt");
        ActivityBookShelf shelf = (ActivityBookShelf) StartApp.launch();
        ShelfScreen.tap(shelf.getWindow().getDecorView(), "排序");
        Dialog sort = ShadowDialog.getLatestDialog();
        StartApp.screenshot(sort.getWindow(), "target/shelf-sort-menu.png");
        ShelfScreen.tap(sort.getWindow().getDecorView(), "按书名");
        // Gives the reorder 1.5 s of looper time and drawn frames before the order is read.
        ShelfScreen.run(1500);
        assertEquals("apple,banana,cherry", ShelfScreen.shelf());
        assertEquals(1, ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode);
        StartApp.screenshot(shelf, "target/shelf-sorted-by-name.png");
    }
}
