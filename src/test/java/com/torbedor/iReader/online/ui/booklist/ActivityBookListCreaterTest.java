/*
 * Walks one user through creating a book list: sign-in, a book put on the cloud shelf, then the
 * user page, my lists, the create screen, the add-books screen and the list's detail. Each screen
 * is taken with next from the screen before it, so the steps must run in this order. Rows and
 * buttons are found by their text, and each screen with a result is saved as a screenshot under
 * target.
 */
package com.torbedor.iReader.online.ui.booklist;

import static com.torbedor.iReader.online.ui.booklist.BookListScreens.next;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.row;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.tap;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.tapRow;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import stubs.server.CloudEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h960dp")
public class ActivityBookListCreaterTest {

    /**
     * My book lists (from the user's page) → create: an empty name gets the app's message; a named list opens
     * the add-books screen, where a book of the user's cloud shelf and one found through a search suggestion
     * are added; done opens the list's detail with both books, and my book lists show it.
     */
    @Test
    public void createdListGetsACloudBookAndAFoundOne() throws Exception {
        Activity shelf = BookListScreens.signIn("13800001801");
        // Puts book 30003 on this user's cloud shelf before any screen opens, so the add-books
        // screen can list it as a row.
        CloudEndpoints.putBook(Account.getInstance().getUserName(), 30003, "Letters from the Orchard", "Lin Qiao", 1, System.currentTimeMillis());
        Activity page = BookListScreens.userPage(shelf, "书友1801");
        BookListScreens.command(page, "My book lists", "MyBookList");
        Activity mine = next(page, ActivityMyBookList.class);
        tap(mine, "创建");
        Activity creater = next(mine, ActivityBookListCreater.class);
        tap(creater, "创建书单");
        // With an empty name the create screen stays open and shows the input-null toast; only the
        // tap after a name is set opens the add-books screen.
        assertEquals(creater.getString(R.string.book_list_general__input_null), ShadowToast.getTextOfLatestToast());
        LoginActivityTest.find(creater.getWindow().getDecorView(), EditText.class, "新建书单").setText("Rainy days");
        tap(creater, "创建书单");

        Activity add = next(creater, ActivityBookListAddBook.class);
        View root = add.getWindow().getDecorView();
        tapRow(root, "Letters from the Orchard");
        tap(add, "搜索");
        EditText search = (EditText) root.findViewById(R.id.book_list__search_book_result_view__input_view);
        search.requestFocus();
        // The partial word "clock" brings up the suggestion "Seven Clocks of Vell Street"; tapping
        // it shows that book's row, which is found by its author.
        search.setText("clock");
        tapRow(root, "Seven Clocks of Vell Street");
        // The row's button reads 添加 until the book is added and 删除 after, which shows the tap took
        // effect.
        waitFor(row(root, "Tobias Reed"), "添加");
        tapRow(root, "Tobias Reed");
        waitFor(row(root, "Tobias Reed"), "删除");
        StartApp.screenshot(add, "target/booklist-add.png");
        tap(add, "完成");

        // Done opens the list's detail, which must show both the searched book and the cloud one.
        Activity detail = next(add, ActivityOnline.class);
        waitFor(detail.getWindow().getDecorView(), "Seven Clocks of Vell Street");
        waitFor(detail.getWindow().getDecorView(), "Letters from the Orchard");
        StartApp.screenshot(detail, "target/booklist-detail.png");

        BookListScreens.command(page, "My book lists", "MyBookList");
        Activity again = next(page, ActivityMyBookList.class);
        // The list row counts its books: 2本 for the two added.
        waitFor(row(again.getWindow().getDecorView(), "Rainy days"), "2本");
        StartApp.screenshot(again, "target/booklist-mine.png");
    }
}
