/*
 * Checks the cloud shelf against the stub cloud endpoints. After sign-in, books, an album, a
 * notebook and a reserved book are stored for the user, and each must show under its own tab while
 * another user's book must not. The search box then narrows the books tab by name. Reopening the
 * shelf after a newer book is stored must show that book beside the earlier ones.
 */
package app.cloud.book;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.cloud3.ui.CloudFragmentTest;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stubs.server.CloudEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudBookManagerTest {

    /**
     * The cloud shelf's tabs list the user's own books, albums, notebooks and reserved books, each from its route; the
     * search finds by name; a later visit fetches only the books changed since and still lists the earlier ones.
     */
    @Test
    public void tabsListTheUsersCloudItemsAndTheSearchFindsThem() throws Exception {
        Activity shelf = CloudFragmentTest.signIn("13800000019");
        String usr = Account.getInstance().getUserName();
        // Books start one minute in the past, so the book stored later with the current time is
        // newer than anything the first visit fetched. The album's time is passed as now / 1000,
        // in seconds where the books use milliseconds.
        long now = System.currentTimeMillis();
        CloudEndpoints.putBook(usr, 30001, CloudFragmentTest.BOOK + ".txt", "Mara Ellison", 0, now - 60000);
        CloudEndpoints.putBook(usr, 30005, "Small Essays on Rain.txt", "Tomas Hale", 0, now - 60000);
        CloudEndpoints.putBook("someoneelse", 30006, "Salt Roads.txt", "Ana Vey", 0, now - 60000);
        CloudEndpoints.putAlbum(usr, 50001, "Harbour Tales", "Ines Roe", 27, now / 1000);
        CloudEndpoints.putNotebook(usr, "9787300000015", CloudFragmentTest.BOOK, "Gull Point notes", new byte[64], now);
        CloudEndpoints.reserve(usr, "30002", "Seven Clocks of Vell Street", "Jonas Pike", "2024-05-01 10:00:00", true);
        View cloud = CloudFragmentTest.openCloudShelf(shelf);
        assertNotNull(shown(cloud, "Small Essays on Rain"));
        assertNull(shown(cloud, "Salt Roads"));
        assertNotNull(tab(cloud, "听书", "Harbour Tales"));
        assertNotNull(tab(cloud, "笔记", "Gull Point notes"));
        assertNotNull(tab(cloud, "预订", "Seven Clocks of Vell Street"));
        // Lets queued main-thread work run for up to one second so the reserved tab is drawn
        // before the screenshot.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        StartApp.screenshot(shelf, "target/cloud-reserved.png");

        LoginActivityTest.find(cloud, TextView.class, "书籍").performClick();
        LoginActivityTest.find(cloud, EditText.class, null).setText("Rain");
        // Waits until the search for "Rain" has removed the CloudFragmentTest.BOOK row, since the
        // list changes after the text is set, not at once.
        StartApp.waitUntil(() -> shown(cloud, CloudFragmentTest.BOOK) == null);
        assertNull(shown(cloud, CloudFragmentTest.BOOK));
        assertNotNull(shown(cloud, "Small Essays on Rain"));
        StartApp.screenshot(shelf, "target/cloud-search.png");

        shelf.onBackPressed();
        CloudEndpoints.putBook(usr, 30003, "Letters from the Orchard.txt", "Ada Brann", 0, now);
        View again = CloudFragmentTest.openCloudShelf(shelf);
        // The book stored after the first visit must appear, and the next assertion requires the
        // earlier book to stay listed beside it.
        StartApp.waitUntil(() -> shown(again, "Letters from the Orchard") != null);
        assertNotNull(shown(again, "Letters from the Orchard"));
        assertNotNull(shown(again, "Small Essays on Rain"));
    }

    /** Opens the tab and returns its row of this name, once it shows. */
    private static TextView tab(View cloud, String tab, String name) throws Exception {
        LoginActivityTest.find(cloud, TextView.class, tab).performClick();
        StartApp.waitUntil(() -> shown(cloud, name) != null);
        return shown(cloud, name);
    }

    /**
     * Looks up a TextView with this text in the shelf; callers treat null as the row not being
     * shown.
     */
    private static TextView shown(View cloud, String name) {
        return LoginActivityTest.find(cloud, TextView.class, name);
    }
}
