package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.iReader.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class ShelfDetailTest {

    /**
     * The bottom bar's more, then book detail, shows the selected book and its progress as the reader shows
     * it; its change-cover opens the cover screen, where a built-in cover is drawn with the book's name,
     * stored, and shown on the shelf when it comes back; the detail's location opens the book's folder in
     * local import.
     */
    @Test
    public void detailWindowChangesTheCoverAndShowsTheLocation() throws Exception {
        ShelfScreen.addBooks("apple.txt", "banana.txt");
        BookItem apple = DBAdapter.getInstance().queryBook(PATH.getBookDir() + "apple.txt");
        apple.mReadPercent = 0.359763f;
        DBAdapter.getInstance().updateBook(apple);
        ActivityBookShelf shelf = (ActivityBookShelf) StartApp.launch();
        View root = shelf.getWindow().getDecorView();
        Dialog detail = openDetail(shelf, "apple");
        assertNotNull(ShelfScreen.find(detail.getWindow().getDecorView(), TextView.class, "apple"));
        assertNotNull(ShelfScreen.find(detail.getWindow().getDecorView(), TextView.class, "阅读进度 35.98%"));
        StartApp.screenshot(detail.getWindow(), "target/shelf-detail.png");
        ShelfScreen.tap(detail.getWindow().getDecorView(), "更换封面");

        // The shelf goes to the background as the cover screen opens, and comes back when it closes.
        @SuppressWarnings("unchecked")
        ActivityController<ActivityBookShelf> behind = ReflectionHelpers.callConstructor(ActivityController.class,
                ClassParameter.from(Activity.class, shelf), ClassParameter.from(Intent.class, shelf.getIntent()));
        behind.pause().stop();
        Intent change = Shadows.shadowOf(shelf).getNextStartedActivity();
        Activity covers = Robolectric.buildActivity(ActivityUpdateCover.class, change).setup().get();
        ShelfScreen.run(500);
        ShelfScreen.press(covers, ShelfScreen.find(covers.getWindow().getDecorView(), TextView.class, "微尘"), 0);
        StartApp.screenshot(covers, "target/shelf-cover-choice.png");
        String cover = DBAdapter.getInstance().queryBook(PATH.getBookDir() + "apple.txt").mCoverPath;
        assertTrue(cover, cover.startsWith(PATH.getCoverDir()) && cover.endsWith("apple"));
        covers.finish();
        behind.restart().start().resume();
        ShelfScreen.run(1000);
        assertEquals(cover, ShelfScreen.cover(root, "apple").getChildHolderAt(0).mCoverPath);
        StartApp.screenshot(shelf, "target/shelf-cover-changed.png");

        ShelfScreen.tap(openDetail(shelf, "apple").getWindow().getDecorView(), "查看位置");
        assertTrue(shelf.getCoverFragmentManager().getTopFragment() instanceof LocalBookFragment);
    }

    /** In edit mode (a long press first when not), the book selected alone, then more and book detail. */
    private static Dialog openDetail(ActivityBookShelf shelf, String name) throws Exception {
        View root = shelf.getWindow().getDecorView();
        if (BookShelfSelection.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Normal) {
            ShelfScreen.press(shelf, ShelfScreen.cover(root, name), 800);
        }
        ShelfScreen.tap(root, "更多");
        ShelfScreen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "书籍详情");
        return ShadowDialog.getLatestDialog();
    }
}
