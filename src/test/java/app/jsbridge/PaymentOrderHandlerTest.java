package app.jsbridge;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.tools.StorageUtil;
import com.vellelor.iReader.StartApp;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentOrderHandlerTest {

    private StorePage channel;
    private JavascriptAction bridge;

    /** The app from its start, on the store tab, whose page's bridge takes the orders. */
    @Before
    public void openTheStoreTab() throws Exception {
        ChannelManager.getInstance().resetData(); // a new process holds no channel pages of the last test's shelf
        Activity shelf = StartApp.launch();
        // Robolectric's StatFs reports no free space unless told.
        ShadowStatFs.registerStats(StorageUtil.getStorageDir(), 1 << 20, 1 << 20, 1 << 20);
        channel = StorePage.storeTab(shelf);
        bridge = channel.bridge(shelf.getWindow().getDecorView());
    }

    /** An audio chapter's order asks the fee server off the UI thread, which Android keeps free of network: the command returns while the server still works. */
    @Test
    public void voiceOrderAsksTheServerOffTheUiThread() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        AtomicBoolean asked = new AtomicBoolean();
        BackendServer.register("/zybook3/app/app.php?ca=Voice.BatchFee", request -> {
            asked.set(true);
            answer.await(5, TimeUnit.SECONDS);
            return BackendServer.Response.json("{}");
        });
        long start = System.currentTimeMillis();
        bridge.do_command("{\"Action\":\"orderVoice\",\"Data\":{\"albumId\":9001,\"audioId\":\"7\",\"reqType\":26,\"fromType\":\"page\",\"action\":\"listen_7\"}}");
        long took = System.currentTimeMillis() - start;
        StartApp.waitUntil(asked::get);
        answer.countDown();
        assertTrue(asked.get());
        assertTrue("the command came back while the server worked, after " + took + " ms", took < 3000);
    }

    /** An online book's order that turns on auto-buying records it for the order's book (its FileId). */
    @Test
    public void autoBuyIsRecordedForTheOrdersBook() throws Exception {
        bridge.do_command(channel.command("Add to shelf", "\"FileId\":30006"));
        StorePage.shelved("Salt Roads.ebk3");
        bridge.do_command("{\"Action\":\"order\",\"Data\":{\"bookCatalog\":{\"bookType\":1,\"bookId\":30006},"
                + "\"DownloadInfo\":{\"Type\":2,\"FileId\":30006,\"ChapterId\":2,\"FileName\":\"Salt Roads.epub\",\"FeeUnit\":1,"
                + "\"DownloadUrl\":\"" + channel.url + "\",\"Ebk3DownloadUrl\":\"\"},\"Charging\":{\"FeeType\":\"-1\",\"IsWarn\":true}}}");
        StartApp.waitUntil(() -> FeeManager.isAutoOrder(30006));
        assertTrue(FeeManager.isAutoOrder(30006));
    }
}
