/*
 * Checks that a minute of reading by a signed-in user is recorded, then reported when the mine tab
 * opens. The test signs in by code through the LoginActivityTest helpers and goes back to the
 * shelf tab. It opens a TXT book in the reader, runs the main looper for 61 seconds, and ends the
 * reader's lifecycle. It then waits for TaskDatabase to hold read time for the user, opens the
 * mine tab, and waits for that record to be cleared. Finally it asks the server for the week's
 * read time.
 */
package com.torbedor.iReader.task;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torbedor.iReader.DB.TaskDatabase;
import com.torbedor.iReader.Entrance.BookOpener;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.ui.view.mine.MineHeadView;
import com.vellelor.iReader.StartApp;

import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TaskMgrTest {

    /**
     * From the start: a signed-in user reads a book for a minute; back on the mine tab the reading task is
     * reported, the app clears what it sent, and the server counts the minute in the week's read time.
     */
    @Test
    public void aMinuteReadIsReportedFromTheMineTab() throws Exception {
        final Activity shelf = StartApp.launch();
        MineHeadView head = LoginActivityTest.openMineTab(shelf);
        // The user name is read only after login, since the read-time records are kept per user.
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, head), "13800000023");
        final String user = Account.getInstance().getUserName();
        // Tab 0 brings the shelf back before the book is opened from it.
        tabs(shelf).getTabView(0).performClick();

        ActivityController<Activity_BookBrowser_TXT> reader = openInReader(shelf, "minute.txt", "A page to read for a minute.\n");
        // Advancing the main looper clock 61 seconds passes a whole minute while the reader is in
        // front.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // Pausing, stopping and destroying the reader runs the end of its lifecycle, after which
        // its reading time is stored.
        reader.pause().stop().destroy();
        StartApp.waitUntil(() -> !TaskDatabase.getInstance().getReadTimeMap(user).isEmpty());
        assertTrue(!TaskDatabase.getInstance().getReadTimeMap(user).isEmpty());

        LoginActivityTest.openMineTab(shelf);
        // Opening the mine tab sends the report, and the records are removed once they are sent.
        StartApp.waitUntil(() -> TaskDatabase.getInstance().getReadTimeMap(user).isEmpty());
        assertTrue(TaskDatabase.getInstance().getReadTimeMap(user).isEmpty());
        // The delimiter "\A" matches only at the start of input, so next() returns the whole
        // response as one token.
        Scanner readTime = new Scanner(new java.net.URL(URL.URL_BOOKSHELF_DIGEST_READTIME + "&usr=" + user).openStream(), "UTF-8");
        // The 61 seconds read count as 1 minute on the server.
        assertTrue(readTime.useDelimiter("\\A").next().contains("\"readingTime\":1,"));
    }

    /** Writes a TXT book and opens it in the reader from the shelf, as the shelf's tap does. */
    public static ActivityController<Activity_BookBrowser_TXT> openInReader(Activity shelf, String name, String text) throws Exception {
        File book = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // The book's text is written to the app's files directory so the reader can open it by
        // path.
        FileWriter writer = new FileWriter(book);
        writer.write(text);
        writer.close();
        BookOpener.openBook(shelf, book.getAbsolutePath());
        // setup() runs create, start and resume on the reader that the shelf's open call asked
        // for.
        return Robolectric.buildActivity(Activity_BookBrowser_TXT.class, Shadows.shadowOf(shelf).getNextStartedActivity()).setup();
    }

    private static NightAnimateMainTabFrameLayout tabs(Activity shelf) {
        // Reuses the depth-first find from SignControllerTest to reach the tab bar.
        return com.torbedor.iReader.sign.SignControllerTest.find(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class);
    }
}
