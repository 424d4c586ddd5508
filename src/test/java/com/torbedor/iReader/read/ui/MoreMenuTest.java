/*
 * Opens a store book online and works through its "more" menu: the circle, the reward and the
 * update notice. The circle count depends on IdeaTest.otherReadersIdea posting one idea first. The
 * circle and reward pages are read from the "url" extra of the activity the reader starts, then
 * loaded with StorePage. Sign-in happens only before the update-notice step, which needs a
 * signed-in reader.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.StorePage;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreMenuTest {

    /**
     * A store book read online, its "more" menu: its circle, counting the week's new posts, opens the circle's page with them; the reward
     * opens the book's reward page; the signed-in reader's update notice is turned on and kept by the server.
     */
    @Test
    public void storeBookCircleRewardAndUpdateNotice() throws Exception {
        android.app.Activity shelf = StoreBookTest.start();
        IdeaTest.otherReadersIdea("reader2", IdeaTest.OTHERS, 0.02);
        ShelfReader r = OnlineChapterTest.readOnline(shelf, 30001);
        // The count is loaded asynchronously, so the test waits until it reaches 1. The menu label
        // tapped next is formatted with that same 1, so an earlier tap would find no such text.
        StartApp.waitUntil(() -> ReadMenuMore.getCircleRecentCount(30001) == 1);
        r.tapPage(0.5f);
        r.tapText(r.reader.getString(R.string.menu_read_more));
        r.tapText(r.reader.getString(R.string.win_more_circle_count, 1));
        StorePage circle = StorePage.load(started(r));
        assertTrue(circle.html, circle.html.contains(IdeaTest.BOOK) && circle.html.contains("reader2: " + IdeaTest.OTHERS));

        r.tapText(r.reader.getString(R.string.menu_read_more));
        r.tapText(r.reader.getString(R.string.win_more_reward));
        StorePage reward = StorePage.load(started(r));
        assertTrue(reward.html, reward.html.contains("<h1>" + IdeaTest.BOOK + "</h1><p>Mara Ellison</p>"));

        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf)), "13800000012");
        r.tapText(r.reader.getString(R.string.menu_read_more));
        // The tapped label is the one shown while notices are off, and tapping it turns them on.
        r.tapText(r.reader.getString(R.string.win_more_update_off));
        StartApp.waitUntil(() -> r.reader.getString(R.string.toast_update_notify_on).equals(ShadowToast.getTextOfLatestToast()));
        r.tapText(r.reader.getString(R.string.menu_read_more));
        // Reopened, the menu must now show the "on" label.
        assertNotNull(r.text(r.reader.getString(R.string.win_more_update_on)));
        r.screenshot("reader-more");
        // Asks the server directly, so the state is checked where it is kept and not just in the
        // app.
        assertTrue(StorePage.load(URL.appendURLParam(URL.URL_GET_UPDATE_NOTIFY + "&bookId=30001")).html.contains("\"state\":true"));
    }

    /** The address of the online page that the reader opened. */
    private static String started(ShelfReader r) throws InterruptedException {
        // The page starts asynchronously after the tap, so the test waits for it.
        // getNextStartedActivity then consumes it, so the next call sees the next page opened.
        StartApp.waitUntil(() -> Shadows.shadowOf(r.reader).peekNextStartedActivity() != null);
        return Shadows.shadowOf(r.reader).getNextStartedActivity().getStringExtra("url");
    }
}
