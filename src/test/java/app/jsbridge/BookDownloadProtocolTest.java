/*
 * Checks that a download order whose file name leaves the book folder is refused before anything
 * happens. A local backend server starts once per class, serves fixed bytes at /test/book and
 * counts each request. Before each test, Robolectric's StatFs is given room on the storage folder.
 * The test sends the order through the bridge's book protocol, then checks that no file appears
 * beside the book folder, no shelf row exists and the server counted no new hit.
 */
package app.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BookDownloadProtocolTest {

    private static final byte[] BOOK = "The whole book, served by the test.".getBytes();
    /**
     * Shared by every test in the class and never reset, so a test compares the count before and
     * after its own order instead of checking for zero.
     */
    private static final AtomicInteger sHits = new AtomicInteger();
    private static String sBase;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the stub server pick a free port, and the port it returns builds the base
        // address that the order's download URL points at.
        sBase = "http://127.0.0.1:" + BackendServer.start(0);
        BackendServer.register("/test/book", request -> {
            sHits.incrementAndGet();
            return new BackendServer.Response(200, "application/octet-stream", BOOK);
        });
    }

    @AfterClass
    public static void stopServer() {
        BackendServer.stop();
    }

    @Before
    public void deviceHasRoom() {
        // Robolectric's StatFs reports no free space unless told.
        ShadowStatFs.registerStats(StorageUtil.getStorageDir(), 1 << 20, 1 << 20, 1 << 20);
    }

    /** A file name that leaves the book folder is refused before anything is fetched, written or shelved. */
    @Test
    public void fileNameOutsideTheBookFolderIsRefused() throws Exception {
        // Taken before the order, so any fetch the order makes shows up as a difference in the
        // final assertion.
        int hits = sHits.get();
        JsBridge.mJSBookProtocol.sendBook(order("../Escaped.epub", 4712));
        // The sleep gives background work time to run, and idling the main looper then runs
        // anything it posted, so a late write or shelving would happen before the asserts.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // "../Escaped.epub" resolved against the book folder lands in its parent, so this is where
        // an escaped write would end up.
        String escaped = new File(PATH.getBookDir()).getParent() + "/Escaped.epub";
        assertFalse(FILE.isExist(escaped));
        assertEquals(null, DBAdapter.getInstance().queryBook(PATH.getBookPath("../Escaped.epub")));
        assertEquals(hits, sHits.get());
    }

    /**
     * Builds the JSON order with the file name inserted as is. For example,
     * order("../Escaped.epub", 4712) gives FileName "../Escaped.epub", FileId 4712, Type 1, Price
     * "0" and DownloadUrl sBase + "/test/book?bid=4712".
     */
    private static JSONObject order(String fileName, int bookId) throws Exception {
        return new JSONObject("{\"Action\":\"download\",\"Data\":{"
                + "\"DownloadInfo\":{\"Type\":1,\"FileName\":\"" + fileName + "\",\"FileId\":" + bookId + ","
                + "\"DownloadUrl\":\"" + sBase + "/test/book?bid=" + bookId + "\"},"
                + "\"Charging\":{\"Price\":\"0\"}}}");
    }
}
