package app.cloud.book;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.vellelor.iReader.StartApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.BackendServer;
import stubs.server.CloudEndpoints;

@RunWith(RobolectricTestRunner.class)
public class CloudBookManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        try {
            BackendServer.start(BackendServer.port());
        } catch (java.net.BindException e) {
            // served by another run: use a port of our own, for the URLs built from here on
            System.setProperty("ireader.server", "http://127.0.0.1:" + BackendServer.start(0));
        }
    }

    /** The cloud shelf loads the user's books into the local cloud store; a later load fetches only what changed since. */
    @Test
    public void loadingTheCloudShelfStoresTheUsersBooks() throws Exception {
        APP.initAPPData();
        String name = Account.getInstance().getUserName(), type = Account.getInstance().getUserType();
        Account.getInstance().updateAccount("cloudreader", "3");
        try {
            loadCloudShelf();
        } finally {
            Account.getInstance().updateAccount(name, type);
        }
    }

    private void loadCloudShelf() throws Exception {
        long now = System.currentTimeMillis();
        CloudEndpoints.putBook("cloudreader", 11001, "Cloud Book.epub", "Writer", 2, now - 60000);
        CloudEndpoints.putBook("someoneelse", 11002, "Not Mine.epub", "Writer", 2, now - 60000);
        final List<String> failures = new ArrayList<String>();
        CloudBookManager.BookShelfCallback listener = new CloudBookManager.BookShelfCallback() {
            public void onSuccess(Cursor cursor, List<String> ids) { }
            public void onFail() { failures.add("fail"); }
            public void onSuccess(List<CloudBook> list) { }
        };
        final CloudBookManager manager = new CloudBookManager();
        manager.loadCloudBook(null, listener);
        StartApp.waitUntil(() -> app.cloud.sync.CloudBookManager.getInstance().getCloudBookTotalCount() == 1);
        List<CloudBook> books = app.cloud.sync.CloudBookManager.getInstance().queryAllBookSortByName();
        assertEquals(1, books.size());
        assertEquals("Cloud Book", books.get(0).getBookName());
        assertEquals(11001, books.get(0).mBookId);

        CloudEndpoints.putBook("cloudreader", 11003, "Second Book.epub", "Writer", 2, now);
        manager.loadCloudBook(null, listener);
        StartApp.waitUntil(() -> app.cloud.sync.CloudBookManager.getInstance().getCloudBookTotalCount() == 2);
        assertEquals(2, app.cloud.sync.CloudBookManager.getInstance().queryAllBookSortByName().size());
        assertEquals(0, failures.size());
    }
}
