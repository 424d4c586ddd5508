/*
 * Exercises the shelf's edit mode through the BookShelfSelection singleton, checking its mode and
 * selected count after each step. ShelfScreen.press with 800 ms acts as the long press that enters
 * edit mode, while 0 selects a book once edit mode is on. Deleting needs exactly one book
 * selected, because the delete button is found by its label with the count 1.
 */
package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.iReader.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class ShelfEditTest {

    /**
     * A long press enters edit mode with that book selected; a tap selects another, select all takes
     * every book, done leaves; delete removes the selected books, their files only when asked, the shelf stays in edit
     * mode, and the books stay gone after a restart.
     */
    @Test
    public void editModeSelectsAndDeletes() throws Exception {
        // The books are added before launch, so the shelf shows them when it first opens.
        ShelfScreen.addBooks("apple.txt", "banana.txt", "cherry.txt", "damson.txt");
        ActivityBookShelf shelf = (ActivityBookShelf) StartApp.launch();
        View root = shelf.getWindow().getDecorView();
        BookShelfSelection selection = BookShelfSelection.getInstance();
        ShelfScreen.press(shelf, ShelfScreen.cover(root, "apple"), 800);
        assertEquals(BookShelfFragment.ShelfMode.Edit_Normal, selection.getShelfMode());
        assertEquals(1, selection.getEditSize());
        ShelfScreen.press(shelf, ShelfScreen.cover(root, "banana"), 0);
        assertEquals(2, selection.getEditSize());
        StartApp.screenshot(shelf, "target/shelf-edit.png");
        ShelfScreen.tap(root, "全选");
        assertEquals(4, selection.getEditSize());
        ShelfScreen.tap(root, "完成");
        assertEquals(BookShelfFragment.ShelfMode.Normal, selection.getShelfMode());
        assertEquals(0, selection.getEditSize());

        // The order matters: after apple is deleted, the shelf stays in edit mode with nothing
        // selected, so the second delete selects banana with a plain press.
        delete(shelf, "apple", true);
        delete(shelf, "banana", false);
        assertEquals("damson,cherry", ShelfScreen.shelf());
        // Only the delete with the box checked removes the file: apple's file is gone, while
        // banana's file stays.
        assertFalse(new File(PATH.getBookDir() + "apple.txt").exists());
        assertTrue(new File(PATH.getBookDir() + "banana.txt").exists());

        shelf.finish();
        StartApp.launch();
        // After a fresh launch the deleted books stay off the shelf, and banana has no database
        // row even though its file remains.
        assertEquals("damson,cherry", ShelfScreen.shelf());
        assertNull(DBAdapter.getInstance().queryBook(PATH.getBookDir() + "banana.txt"));
    }

    /** A theme change while editing keeps hold of the edit title bar, so done takes it away with edit mode. */
    @Test
    public void themeChangeWhileEditingLeavesNoTitleBarAfterDone() throws Exception {
        ShelfScreen.addBooks("apple.txt", "banana.txt");
        ActivityBookShelf shelf = (ActivityBookShelf) StartApp.launch();
        View root = shelf.getWindow().getDecorView();
        ShelfScreen.press(shelf, ShelfScreen.cover(root, "apple"), 800);
        // The theme change is sent while the edit title bar is up, before done is tapped.
        ThemeManager.getInstance().notifySkinUpdate(true);
        ShelfScreen.run(500);
        ShelfScreen.tap(root, "完成");
        ShelfScreen.run(1000);
        assertEquals(BookShelfFragment.ShelfMode.Normal, BookShelfSelection.getInstance().getShelfMode());
        assertNull("no edit title bar is left", ShelfScreen.find(root, TextView.class, "全选"));
    }

    private static void delete(ActivityBookShelf shelf, String name, boolean withFile) throws Exception {
        View root = shelf.getWindow().getDecorView();
        // In edit mode a 0 ms press selects the book; otherwise an 800 ms press both enters edit
        // mode and selects it.
        boolean editing = BookShelfSelection.getInstance().getShelfMode() != BookShelfFragment.ShelfMode.Normal;
        ShelfScreen.press(shelf, ShelfScreen.cover(root, name), editing ? 0 : 800);
        ShelfScreen.tap(root, "删除(1)");
        Dialog ask = ShadowDialog.getLatestDialog();
        // The dialog's checkbox decides whether the file is deleted along with the shelf entry.
        ShelfScreen.find(ask.getWindow().getDecorView(), CheckBox.class, null).setChecked(withFile);
        ShelfScreen.tap(ask.getWindow().getDecorView(), "确定");
        ShelfScreen.run(1500);
    }
}
