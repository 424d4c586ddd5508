package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.ui.presenter.MinePresenterTest;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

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

    /** The app market (mine tab, account, 应用推荐): an app's Download opens the download list, its package downloads and goes to the system's installer. */
    @Test
    public void anAppFromTheMarketDownloadsInTheListAndGoesToTheInstaller() throws Exception {
        Activity shelf = StartApp.launch();
        ShadowStatFs.registerStats(StorageUtil.getStorageDir(), 1 << 20, 1 << 20, 1 << 20);
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf)), "13800000125");
        Thread.sleep(300);
        shelf.findViewById(R.id.me_list_item_account).performClick();
        CustomWebView account = MinePresenterTest.web(shelf, "ca=User.Assets");
        MinePresenterTest.bridge(account).do_command(StorePage.load(Shadows.shadowOf(account).getLastLoadedUrl()).command("应用推荐", "soft"));
        CustomWebView market = MinePresenterTest.web(shelf, "ca=Market.Index");
        MinePresenterTest.bridge(market).do_command(StorePage.load(Shadows.shadowOf(market).getLastLoadedUrl()).command("Download", "atlas.nightsky"));

        Activity from = (Activity) market.getContext();
        StartApp.waitUntil(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(ActivityDownload.class.getName(), next.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(ActivityDownload.class, next).setup().get();
        StartApp.waitUntil(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        FileDownloadInfor app = FileDownloadManager.getInstance().getFilePropertys(6).get(0);
        assertEquals(4, app.mDownload_INFO.downloadStatus);
        assertEquals("atlas.nightsky", list.getPackageManager().getPackageArchiveInfo(app.getFilePath(), 0).packageName);
        StartApp.screenshot(list, "target/app-download.png");
    }
}
