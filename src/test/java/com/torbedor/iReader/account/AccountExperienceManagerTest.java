package com.torbedor.iReader.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.task.TaskMgrTest;
import com.vellelor.iReader.StartApp;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.AccountEndpoints;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountExperienceManagerTest {

    /**
     * Ten minutes read in a book send the read time; closing the book sends the reading session, and the
     * experience that the app fetches back counts the book, for the device's own account.
     */
    @Test
    public void readingUploadsTheReadTimeAndTheExperience() throws Exception {
        Activity shelf = StartApp.launch();
        final Account account = Account.getInstance();
        StartApp.waitUntil(account::hasAccount);
        final String usr = account.getUserName();
        ActivityController<Activity_BookBrowser_TXT> reader = TaskMgrTest.openInReader(shelf, "story.txt", "A story.\n");
        final String book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "story.txt").getAbsolutePath();
        tick(10);
        // The read time goes up within a minute of reaching ten minutes.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        reader.pause().stop().destroy();

        StartApp.waitUntil(() -> AccountEndpoints.readTimeOf(usr, book) == 10 && "1".equals(experience().mReadNum));
        assertEquals(10, AccountEndpoints.readTimeOf(usr, book));
        AccountExperienceResp experience = experience();
        assertEquals(usr, experience.mUserName);
        assertEquals("1", experience.mReadNum);
        assertEquals("1", experience.mDayNum);
    }

    /** Minutes read while the read time goes up are kept, and go up with the next ones. */
    @Test
    public void minutesReadWhileTheReadTimeGoesUpGoUpLater() throws Exception {
        Activity shelf = StartApp.launch();
        final Account account = Account.getInstance();
        StartApp.waitUntil(account::hasAccount);
        final String usr = account.getUserName();
        TaskMgrTest.openInReader(shelf, "later.txt", "A story.\n");
        final String book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "later.txt").getAbsolutePath();
        // The stand-in answers one request at a time: while it holds this one, the read time's upload waits.
        CountDownLatch held = new CountDownLatch(1);
        BackendServer.register("/hold", request -> {
            held.await(20, TimeUnit.SECONDS);
            return BackendServer.Response.json("{}");
        });
        new Thread(() -> {
            try {
                new java.net.URL("http://127.0.0.1:" + BackendServer.port() + "/hold").openStream().close();
            } catch (java.io.IOException e) {
            }
        }).start();
        tick(10);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Thread.sleep(1000);
        tick(10);
        held.countDown();
        StartApp.waitUntil(() -> AccountEndpoints.readTimeOf(usr, book) == 10);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        tick(1);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        StartApp.waitUntil(() -> AccountEndpoints.readTimeOf(usr, book) == 21);
        assertEquals(21, AccountEndpoints.readTimeOf(usr, book));
    }

    /** A minute of the clock at each tick, as the system gives it. */
    private static void tick(int minutes) {
        for (int minute = 0; minute < minutes; minute++) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            ShadowLooper.idleMainLooper();
        }
    }

    private static AccountExperienceResp experience() {
        AccountExperienceResp experience = new AccountExperienceResp();
        experience.init();
        return experience;
    }
}
