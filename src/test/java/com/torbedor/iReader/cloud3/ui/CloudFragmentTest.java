package com.torbedor.iReader.cloud3.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.ui.ShelfReader;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import stubs.server.CloudEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudFragmentTest {

    public static final String BOOK = "The Lighthouse at Gull Point";
    static final String PRICED = "Seven Clocks of Vell Street";

    /**
     * The book that a signed-in user took from the store shows on the cloud shelf (mine tab, my books), downloads back and
     * opens; once read it is still the store's book, which the cloud shelf, opened again, offers to open. A priced book that
     * a backed-up shelf put there, never bought, is refused by the store: its download fails, no file lands, and its row
     * offers the download again.
     */
    @Test
    public void signedInUsersBookDownloadsFromTheCloudShelfAndOpens() throws Exception {
        Activity shelf = signIn("13800000016");
        String usr = Account.getInstance().getUserName();
        CloudEndpoints.putBook(usr, 30001, BOOK + ".ebk3", "Mara Ellison", 0, System.currentTimeMillis());
        View cloud = openCloudShelf(shelf);
        StartApp.screenshot(shelf, "target/cloud-book.png");
        ShelfReader reader = downloadAndOpen(shelf, cloud);
        assertTrue(reader.page.mCore.getPageContent().startsWith("The wind came over Gull Point"));
        reader.screenshot("cloud-book-opened");
        reader.leave();
        shelf.onBackPressed();

        CloudEndpoints.putBook(usr, 30002, PRICED + ".ebk3", "Tobias Reed", 0, System.currentTimeMillis());
        View again = openCloudShelf(shelf, PRICED);
        assertNotNull("the book read is still the store's", LoginActivityTest.find(again, TextView.class, "打开"));
        LoginActivityTest.find(again, TextView.class, "加入书架").performClick();
        String path = PATH.getBookPath(PRICED + ".ebk3");
        StartApp.waitUntil(() -> FILE.isExist(path) || Shadows.shadowOf(shelf.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.torbedor.iReader.download.Error".equals(sent.getAction())));
        assertFalse("a refusal is no book", FILE.isExist(path));
        StartApp.waitUntil(() -> LoginActivityTest.find(again, TextView.class, "下载") != null);
        assertNotNull(LoginActivityTest.find(again, TextView.class, "下载"));
        StartApp.screenshot(shelf, "target/cloud-book-refused.png");
    }

    /** Starts the app and logs the phone's user in from the mine tab; returns the shelf, in front again. */
    public static Activity signIn(String phone) throws Exception {
        return signIn(StartApp.launch(), phone);
    }

    /** Logs the phone's user in from the mine tab of this shelf; returns the shelf, in front again. */
    public static Activity signIn(Activity shelf, String phone) throws Exception {
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf)), phone);
        resume(shelf);
        return shelf;
    }

    /** The login screen has closed: the shelf is in front again, as the system brings it back. */
    public static void resume(Activity shelf) {
        ReflectionHelpers.callInstanceMethod(Activity.class, shelf, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "login"));
    }

    /** Opens the cloud shelf from the mine tab's my books; returns the cloud shelf's view once its books are listed. */
    public static View openCloudShelf(Activity shelf) throws Exception {
        return openCloudShelf(shelf, BOOK);
    }

    /** Opens the cloud shelf from the mine tab's my books; returns the cloud shelf's view once it lists the book of that name. */
    static View openCloudShelf(Activity shelf, String book) throws Exception {
        shelf.findViewById(R.id.me_list_item_mybooks).performClick();
        ActivityBase base = (ActivityBase) shelf;
        StartApp.waitUntil(() -> base.getCoverFragmentManager().getTopFragment() instanceof CloudFragment);
        View cloud = base.getCoverFragmentManager().getTopFragment().getView();
        StartApp.waitUntil(() -> LoginActivityTest.find(cloud, TextView.class, book) != null);
        assertNotNull(LoginActivityTest.find(cloud, TextView.class, book));
        return cloud;
    }

    /** Downloads the book back from its row and opens it there; returns the reader, showing the book's page. */
    public static ShelfReader downloadAndOpen(Activity shelf, View cloud) throws Exception {
        LoginActivityTest.find(cloud, TextView.class, "加入书架").performClick();
        StartApp.waitUntil(() -> LoginActivityTest.find(cloud, TextView.class, "打开") != null);
        StartApp.screenshot(shelf, "target/cloud-book-downloaded.png");
        while (Shadows.shadowOf(shelf).getNextStartedActivityForResult() != null) {
            // What was opened before.
        }
        LoginActivityTest.find(cloud, TextView.class, "打开").performClick();
        return ShelfReader.started(shelf).shown();
    }

    /** The screen of this type that the activity starts next, once it starts it. */
    public static Activity started(Activity from, Class<? extends Activity> type) throws Exception {
        StartApp.waitUntil(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return LoginActivityTest.next(from, type);
    }
}
