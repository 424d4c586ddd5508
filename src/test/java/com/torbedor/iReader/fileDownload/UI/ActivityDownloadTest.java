/*
 * The first test drives an app download from the in-app market: it opens the market from the
 * account page, pauses and resumes the download in the download list, checks the installer
 * request, and then removes the download by a long press. The backend's APK response is held on a
 * latch, so the download stays in progress while it is paused. The second test swaps in the
 * CardOut shadow for Environment and checks that with the card removed, every storage query
 * reports no room.
 */
package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.ui.presenter.MinePresenterTest;
import com.vellelor.iReader.MountedStorage;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityDownloadTest {

    /**
     * The app market (mine tab, account, 应用推荐): an app's Download opens the download list, whose
     * row's button pauses the download and starts it again; the package goes to the system's
     * installer, and a long press on its row removes it with its file.
     */
    @Test
    public void anAppFromTheMarketDownloadsInTheListPausedAndResumedAndIsRemoved() throws Exception {
        Activity shelf = StartApp.launch();
        // Registering 1 << 20 (1,048,576) blocks total, free and available for the storage
        // directory gives the download's free-space checks room.
        ShadowStatFs.registerStats(StorageUtil.getStorageDir(), 1 << 20, 1 << 20, 1 << 20);
        byte[] apk;
        // The real APK bytes are fetched once from the server named by the ireader.server
        // property, so the held handler below can return the same package.
        try (InputStream in = new URL(System.getProperty("ireader.server") + "/apk?id=50001").openStream()) {
            apk = in.readAllBytes();
        }
        CountDownLatch held = new CountDownLatch(1);
        // Every /apk request now waits up to 20 seconds for the latch. The download therefore
        // stays in progress until it is released, or until the timeout passes and the response
        // goes anyway.
        BackendServer.register("/apk", request -> {
            held.await(20, TimeUnit.SECONDS);
            return new BackendServer.Response(200, "application/vnd.android.package-archive", apk);
        });
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf)), "13800000125");
        Thread.sleep(300);
        shelf.findViewById(R.id.me_list_item_account).performClick();
        CustomWebView account = MinePresenterTest.web(shelf, "ca=User.Assets");
        // The page's command is built from the URL the account page last loaded and sent through
        // its JavaScript bridge, as a tap in the page would.
        MinePresenterTest.bridge(account).do_command(StorePage.load(Shadows.shadowOf(account).getLastLoadedUrl()).command("应用推荐", "soft"));
        CustomWebView market = MinePresenterTest.web(shelf, "ca=Market.Index");
        MinePresenterTest.bridge(market).do_command(StorePage.load(Shadows.shadowOf(market).getLastLoadedUrl()).command("Download", "atlas.nightsky"));

        // The market page's context is the activity that starts the download list.
        Activity from = (Activity) market.getContext();
        StartApp.waitUntil(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(ActivityDownload.class.getName(), next.getComponent().getClassName());
        // Robolectric only records started activities, so the list is built from the captured
        // intent and set up by hand.
        Activity list = Robolectric.buildActivity(ActivityDownload.class, next).setup().get();
        ListView rows = StorePage.views(list.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
        // The app's download record is the first entry of that list.
        FileDownloadInfor app = FileDownloadManager.getInstance().getFilePropertys(6).get(0);
        // The pause tap only follows once the status has reached 1.
        StartApp.waitUntil(() -> app.mDownload_INFO.downloadStatus == 1);
        // The ListView's rows exist only after populateItems, so getChildAt(0) would otherwise
        // return null.
        Shadows.shadowOf(rows).populateItems();
        rows.getChildAt(0).findViewById(R.id.tv_download_item_Status).performClick();
        // The tap changes the status at once: it must read 2 with no wait.
        assertEquals(2, app.mDownload_INFO.downloadStatus);
        // Releasing the latch lets the held request answer, and the next tap resumes the download.
        held.countDown();
        rows.getChildAt(0).findViewById(R.id.tv_download_item_Status).performClick();

        // The installer request is started from the application, not from the list activity.
        StartApp.waitUntil(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(4, app.mDownload_INFO.downloadStatus);
        // Parsing the saved file as an APK and finding the expected package shows that the whole
        // package arrived.
        assertEquals("atlas.nightsky", list.getPackageManager().getPackageArchiveInfo(app.getFilePath(), 0).packageName);
        StartApp.screenshot(list, "target/app-download.png");

        // The rows are populated again because the status change may have rebuilt the adapter's
        // views.
        Shadows.shadowOf(rows).populateItems();
        rows.getChildAt(0).performLongClick();
        StartApp.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        LoginActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "删除").performClick();
        // Once its last entry is removed, the list lookup returns null rather than an empty list.
        StartApp.waitUntil(() -> FileDownloadManager.getInstance().getFilePropertys(6) == null);
        assertEquals(null, FileDownloadManager.getInstance().getFilePropertys(6));
        assertFalse(FILE.isExist(app.getFilePath()));
    }

    /** With the card taken out, no room is reported (not the root's), so no app download fits. */
    @Test
    @Config(shadows = CardOut.class)
    public void withNoCardNoRoomIsReported() {
        // The root gets plenty of free space, so a zero below cannot come from the root.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        CardOut.out = true;
        // out is static, so the finally block clears it even when an assertion fails; otherwise
        // later tests would see a removed card.
        try {
            assertFalse(StorageUtil.hasSdcard(false));
            assertEquals(0, StorageUtil.getStorageFreeSpace());
            assertEquals(0L, StorageUtil.getStorageFreeSpaceSize());
            // Even an app of size 1 must not fit when no room is reported.
            assertFalse(StorageUtil.canDownloadApk(1));
        } finally {
            CardOut.out = false;
            StorageUtil.hasSdcard(false);
        }
    }

    /** The mounted storage of the tests, taken out while out is set. */
    @Implements(Environment.class)
    public static class CardOut extends MountedStorage {
        /**
         * Static, because the shadowed method is static; it is shared by every test that enables
         * this shadow.
         */
        static boolean out;

        @Implementation
        protected static String getExternalStorageState() {
            // Any caller that checks the state sees a removed card while out is set and a mounted
            // one otherwise.
            return out ? Environment.MEDIA_REMOVED : Environment.MEDIA_MOUNTED;
        }
    }
}
