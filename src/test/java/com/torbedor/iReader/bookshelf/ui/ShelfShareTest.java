package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

import app.booklist.service.BookListManager;
import app.booklist.service.ValueResult;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class ShelfShareTest {

    /**
     * A selected store book is shared from the bottom bar: the share panel offers the services, and the
     * chosen one refuses with the app's message; add to a book list asks for a login, then lists the user's
     * book lists and adds the book to the one picked.
     */
    @Test
    public void shareIsRefusedAndAddToBookListFollowsTheLogin() throws Exception {
        ShelfScreen.addBooks("apple.txt");
        ShelfScreen.storeBook(30006, "Salt Roads.txt", 1, true);
        ActivityBookShelf shelf = (ActivityBookShelf) StartApp.launch();
        View root = shelf.getWindow().getDecorView();
        ShelfScreen.press(shelf, ShelfScreen.cover(root, "Salt Roads"), 800);
        ShelfScreen.tap(root, "分享");
        Dialog services = ShadowDialog.getLatestDialog();
        StartApp.screenshot(services.getWindow(), "target/shelf-share.png");
        ShelfScreen.tap(services.getWindow().getDecorView(), "微信");
        assertEquals(shelf.getString(R.string.WXAppInstalled_noSpace), ShadowToast.getTextOfLatestToast());

        ShelfScreen.tap(root, "加入书单");
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.next(shelf, LoginActivity.class), "13800000061");
        ShelfScreen.run(1000);
        // The user made a book list on the book lists' page.
        final AtomicBoolean made = new AtomicBoolean();
        BookListManager.getInstance().createBookList(2, "Sea stories", "", new String[0], new BookListManager.CreateBookListCallback() {
            public void onCreateSuccess(ValueResult<Integer> result) {
                made.set(true);
            }

            public void onCreateError(int code, String msg) {
            }
        });
        StartApp.waitUntil(made::get);
        ShelfScreen.tap(root, "加入书单");
        ShelfScreen.run(1000);
        Dialog lists = ShadowDialog.getLatestDialog();
        StartApp.screenshot(lists.getWindow(), "target/shelf-booklist-choice.png");
        ShelfScreen.tap(lists.getWindow().getDecorView(), "Sea stories");
        StartApp.waitUntil(() -> "已加入书单".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已加入书单", ShadowToast.getTextOfLatestToast());
    }
}
