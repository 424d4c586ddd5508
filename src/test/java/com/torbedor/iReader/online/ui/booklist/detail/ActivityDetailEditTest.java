/*
 * Covers the owner's edit screen of a book list: renaming and describing the list, removing a
 * book, and a book suggested through the comments that then shows, and takes a like, on the
 * suggested-books screen. openEdit is the path in, and AbsActivityDetailTest uses it too. It signs
 * in, creates the list with the given book ids, and walks from the user's page through My book
 * lists and the list's detail to ActivityDetailEdit. The suggestion crosses three activities, and
 * the add-book screen's result is handed back to the comments screen by hand before the comment is
 * sent.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import static com.torbedor.iReader.online.ui.booklist.BookListScreens.next;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.row;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.tap;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.tapRow;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.online.ui.booklist.BookListScreens;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityComment;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The tall screen keeps more rows laid out, which matters because row() only finds rows that are
 * current children of a shown list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h960dp")
public class ActivityDetailEditTest {

    /**
     * The owner edits a list from its detail: a new name and description, a book removed; a book suggested
     * through the list's comments shows among its suggested books, where a like counts.
     */
    @Test
    public void ownerRenamesDescribesRemovesABookAndLikesASuggestedOne() throws Exception {
        Activity edit = openEdit("13800001804", "Night reading", "30001", "30003");
        View root = edit.getWindow().getDecorView();

        // Tapping the shown name opens an editable field that still holds the old name, so that
        // field is found by the old name.
        tap(edit, "Night reading");
        LoginActivityTest.find(root, EditText.class, "Night reading").setText("Night owls");
        LoginActivityTest.find(root, EditText.class, APP.getString(R.string.booklist_detail_add_description)).setText("Books for late hours");
        tap(edit, APP.getString(R.string.channel_editing_finish));
        // Finishing sends the update. The name and description views are read only after the
        // update-success toast shows.
        StartApp.waitUntil(() -> APP.getString(R.string.booklist_detail_update_sucess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Night owls", ((TextView) edit.findViewById(R.id.booklist_name_tv)).getText().toString());
        assertEquals("Books for late hours", ((TextView) edit.findViewById(R.id.booklist_intruduce_tv)).getText().toString());

        // On this screen, the click on the row's book_like_number view brings up the removal
        // question. After yes, the book's row must go.
        row(root, "Letters from the Orchard").findViewById(R.id.book_like_number).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.waitUntil(() -> LoginActivityTest.find(root, TextView.class, "Letters from the Orchard") == null);
        assertNull(LoginActivityTest.find(root, TextView.class, "Letters from the Orchard"));
        StartApp.screenshot(edit, "target/booklist-edit.png");

        // A book suggested in a comment: the comments' "suggest a book" finds it, and the comment is sent with it.
        tap(edit, APP.getString(R.string.booklist_detail_comment));
        Activity comments = next(edit, ActivityComment.class);
        tap(comments, APP.getString(R.string.booklist_detail_repenish));
        // The booklist_detail_repenish button starts the add-book screen for a result. The book is
        // found there by a search for Quiet.
        Activity add = next(comments, ActivityBookListAddBook.class);
        ((EditText) add.findViewById(R.id.book_list__search_book_result_view__input_view)).setText("Quiet");
        tap(add, "搜索");
        tapRow(add.getWindow().getDecorView(), "The Quiet Engine");
        // Robolectric does not pass results between activities by itself. The intent started for a
        // result is therefore answered with the add screen's result code and intent, and this
        // gives the comments screen the chosen book.
        Shadows.shadowOf(comments).receiveResult(Shadows.shadowOf(comments).getNextStartedActivityForResult().intent,
                Shadows.shadowOf(add).getResultCode(), Shadows.shadowOf(add).getResultIntent());
        tap(comments, "提交");
        // The sent comment carries the book's title on a new line with a trailing space, so that
        // exact text is waited for.
        waitFor(comments.getWindow().getDecorView(), "\nThe Quiet Engine ");
        comments.finish();

        edit.findViewById(R.id.replenish_more_tv).performClick();
        Activity suggested = next(edit, ActivityDetailReplenishMore.class);
        View book = row(suggested.getWindow().getDecorView(), "The Quiet Engine");
        // The suggested book's like count starts at 0. Clicking the 0 view likes the book, after
        // which the count must read 1 and the like-success toast must show.
        waitFor(book, "0").performClick();
        waitFor(book, "1");
        assertEquals(APP.getString(R.string.booklist_detail_do_like_sucess), ShadowToast.getTextOfLatestToast());
        StartApp.screenshot(suggested, "target/booklist-suggested.png");
    }

    /** The app from its start, signed in as the phone's user with a list of these books, and that list's edit screen opened from its detail. */
    static Activity openEdit(String phone, String name, String... books) throws Exception {
        Activity shelf = BookListScreens.signIn(phone);
        // The returned id is not used. The list is found by its name in My book lists, and the
        // first row showing that name is opened.
        BookListScreens.createList(name, books);
        // The nickname is 书友 followed by the phone's last four digits; for example, 13800001804
        // gives 书友1804.
        Activity page = BookListScreens.userPage(shelf, "书友" + phone.substring(phone.length() - 4));
        BookListScreens.command(page, "My book lists", "MyBookList");
        Activity mine = next(page, ActivityMyBookList.class);
        row(mine.getWindow().getDecorView(), name).performClick();
        Activity detail = next(mine, ActivityOnline.class);
        // 编辑书单 is the label of the detail's edit button, which starts ActivityDetailEdit.
        tap(detail, "编辑书单");
        return next(detail, ActivityDetailEdit.class);
    }
}
