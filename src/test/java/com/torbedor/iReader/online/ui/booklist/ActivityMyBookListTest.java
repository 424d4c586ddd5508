/*
 * Checks the signed-in user's own book lists screen under Robolectric. Two lists are made through
 * the app's book list manager and one of them is collected through the detail request, all before
 * the screen opens, so both pages of the screen's ViewPager have rows. Each deletion goes through
 * deleteByLongPress, which long-presses a row, answers the app's dialog and waits for the app's
 * toast. The test then checks that the row has gone from the page it was on. Sign-in, navigation
 * and the waits for rows come from BookListScreens.
 */
package com.torbedor.iReader.online.ui.booklist;

import static com.torbedor.iReader.online.ui.booklist.BookListScreens.next;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.row;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.tap;
import static com.torbedor.iReader.online.ui.booklist.BookListScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailRequest;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMyBookListTest {

    /**
     * My book lists show the user's lists under "created" and the collected one under "collected"; a long press
     * deletes a created list, and another cancels the collect, each after the app's question.
     */
    @Test
    public void createdAndCollectedListsShowAndLongPressDeletesThem() throws Exception {
        // The user's page is found below by the nickname 书友1802, which is 书友 followed by the last
        // four digits of this phone number.
        Activity shelf = BookListScreens.signIn("13800001802");
        BookListScreens.createList("Summer reads", "30001");
        // Only the second list's id is kept, because that is the list collected below. Each list
        // is made with one book id, so each row shows 1本.
        String winter = BookListScreens.createList("Winter reads", "30003");
        AtomicBoolean collected = new AtomicBoolean();
        // The collect is sent through the request, not the UI. The flag turns true only when the
        // callback reports event 5, and the wait blocks until then, so the collected page already
        // has its row when the screen opens.
        new BookListDetailRequest().requestAddToCollect(winter, (event, data) -> collected.set(event == 5));
        StartApp.waitUntil(collected::get);

        Activity page = BookListScreens.userPage(shelf, "书友1802");
        BookListScreens.command(page, "My book lists", "MyBookList");
        Activity mine = next(page, ActivityMyBookList.class);
        // The pages are read by child index, so their order matters: child 0 is the created page
        // and child 1 is the collected page.
        ViewPager tabs = LoginActivityTest.find(mine.getWindow().getDecorView(), ViewPager.class, null);
        View created = tabs.getChildAt(0);
        View collectedTab = tabs.getChildAt(1);
        waitFor(row(created, "Summer reads"), "1本");
        waitFor(row(created, "Winter reads"), "1本");
        // Winter reads shows on both pages, since this user created it and also collected it.
        waitFor(row(collectedTab, "Winter reads"), "1本");
        StartApp.screenshot(mine, "target/booklist-mine-created.png");

        // Deleting a created list is confirmed by the booklist_delete_success toast. After it, no
        // TextView on the created page may still show the name.
        deleteByLongPress(row(created, "Summer reads"), mine.getString(R.string.booklist_delete_success));
        assertNull(LoginActivityTest.find(created, TextView.class, "Summer reads"));

        tabs.setCurrentItem(1, false); // a swipe to the "collected" tab
        // Idling the main looper lets the switched page settle and lay out before the screenshot
        // and the long press.
        ShadowLooper.idleMainLooper();
        StartApp.screenshot(mine, "target/booklist-mine-collected.png");
        // On the collected page the same long press cancels the collect, so the toast expected is
        // the collect-cancel one, not the delete one.
        deleteByLongPress(row(collectedTab, "Winter reads"), mine.getString(R.string.booklist_collect_cancel_success));
        assertNull(LoginActivityTest.find(collectedTab, TextView.class, "Winter reads"));
        // Cancelling the collect removes the list only from the collected page; the created page
        // must still show it.
        waitFor(created, "Winter reads");
    }

    /** A long press on the row, yes to the app's question, and the app's message that it is done. */
    private static void deleteByLongPress(View row, String done) throws Exception {
        row.performLongClick();
        // Idling runs the posted work, so the confirm dialog exists before it is fetched as the
        // latest AlertDialog.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast comes only after a request answers, so the wait polls until the latest toast
        // text equals done. The assertion then repeats the check, so a mismatch fails and shows
        // both texts.
        StartApp.waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(done, ShadowToast.getTextOfLatestToast());
        // A last idle lets the list refresh after the toast, before the caller looks for the row.
        ShadowLooper.idleMainLooper();
    }
}
