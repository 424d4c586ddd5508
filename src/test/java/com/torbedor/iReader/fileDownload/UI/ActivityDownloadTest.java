package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.tools.StorageUtil;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityDownloadTest {

    /** The store's apps page: an app's Download opens the download list, its package downloads and goes to the system's installer. */
    @Test
    public void anAppFromTheStoreDownloadsInTheListAndGoesToTheInstaller() throws Exception {
        Activity shelf = StartApp.launch();
        ShadowStatFs.registerStats(StorageUtil.getStorageDir(), 1 << 20, 1 << 20, 1 << 20);
        StorePage channel = StorePage.storeTab(shelf);
        channel.bridge(shelf.getWindow().getDecorView()).do_command(channel.command("Apps", "soft"));
        Activity market = next(shelf);
        View page = market.getWindow().getDecorView();
        StartApp.waitUntil(() -> shown(page) != null);
        StorePage apps = shown(page);
        apps.bridge(page).do_command(apps.command("Download", "atlas.nightsky"));
        Activity list = next(market);
        assertEquals(ActivityDownload.class, list.getClass());

        StartApp.waitUntil(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        FileDownloadInfor app = FileDownloadManager.getInstance().getFilePropertys(6).get(0);
        assertEquals(4, app.mDownload_INFO.downloadStatus);
        assertTrue(list.getPackageManager().getPackageArchiveInfo(app.getFilePath(), 0).packageName.equals("atlas.nightsky"));
        StartApp.screenshot(list, "target/app-download.png");
    }

    private static StorePage shown(View root) {
        try {
            return StorePage.shownIn(root);
        } catch (Exception e) {
            return null;
        }
    }

    /** The screen that the activity started next. */
    private static Activity next(Activity from) throws Exception {
        StartApp.waitUntil(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }
}
