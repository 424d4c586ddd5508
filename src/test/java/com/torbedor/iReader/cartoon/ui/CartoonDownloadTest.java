package com.torbedor.iReader.cartoon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.BackendServer;
import stubs.server.FeeEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartoonDownloadTest {

    /**
     * The read menu's download: a free chapter and one that the signed-in user bought (the test's own call: no pay
     * channel pays), chosen on the selection screen, are both in the batch page's download and download; with no
     * network the free one opens from its file.
     */
    @Test
    public void aChapterDownloadsAndOpensOffline() throws Exception {
        ComicReader app = new ComicReader();
        LoginActivityTest.loginByCode(app.shelf, LoginActivityTest.openLogin(app.shelf, LoginActivityTest.openMineTab(app.shelf)), "13800000033");
        FeeEndpoints.markPaid(Account.getInstance().getUserName(), ComicReader.COMIC, 3);
        // Robolectric's StatFs reports no free space unless told.
        ShadowStatFs.registerStats(StorageUtil.getStorageDir(), 1 << 20, 1 << 20, 1 << 20);
        ActivityController<ActivityCartoon> reader = app.read();
        View page = ComicReader.shown(reader.get(), 1, 1);
        Activity selections = openSelections(reader, page);
        View root = selections.getWindow().getDecorView();
        StartApp.waitUntil(() -> ComicReader.shownText(root, "Over the Ridge") != null);
        ComicReader.touch(selections, ComicReader.shownText(root, "Wind from the West"), 0.5f, 0.5f);
        ComicReader.touch(selections, ComicReader.shownText(root, "Over the Ridge"), 0.5f, 0.5f);
        StartApp.screenshot(selections, "target/comic-selections.png");
        ComicReader.userPace();
        selections.findViewById(R.id.tv_selections_buy_for_download).performClick();

        Activity batch = ComicReader.opened(selections, ActivityReFee.class).get();
        StorePage order = StorePage.shownIn(batch.getWindow().getDecorView());
        JavascriptAction bridge = bridgeOf(batch);
        assertTrue(order.html, order.html.contains("<li>Over the Ridge · 10 coins, bought</li>"));
        ComicReader.userPace();
        bridge.do_command(order.command("Download", "\"id\":3"));
        // The batch goes on in the download screen, which the app opens over the batch page.
        Activity downloads = ComicReader.opened(batch, ActivityContainer.class).get();
        String file = PATH.getPaintPath(String.valueOf(ComicReader.COMIC), "2");
        String bought = PATH.getPaintPath(String.valueOf(ComicReader.COMIC), "3");
        StartApp.waitUntil(() -> FILE.isExist(file) && FILE.isExist(bought));
        assertTrue("the chapters' files", FILE.isExist(file) && FILE.isExist(bought));
        downloads.onBackPressed();

        batch.onBackPressed();
        selections.onBackPressed();
        reader.resume();
        ComicReader.wifi(false);
        ComicReader.touch(reader.get(), page, 0.5f, 0.5f);
        ComicReader.tap(reader.get().getWindow().getDecorView(), "目录");
        ActivityCartoonChapters contents = ComicReader.opened(reader.get(), ActivityCartoonChapters.class).get();
        StartApp.waitUntil(() -> ComicReader.shownText(contents.getWindow().getDecorView(), "Wind from the West") != null);
        ComicReader.touch(contents, ComicReader.shownText(contents.getWindow().getDecorView(), "Wind from the West"), 0.5f, 0.5f);
        ComicReader.back(contents, reader);
        ComicReader.shown(reader.get(), 2, 1);
        StartApp.screenshot(reader.get(), "target/comic-offline.png");
    }

    /**
     * A chapter whose header can't be fetched (the server is gone when the batch starts) stops paused, for the user
     * to start again, and the queue doesn't fetch it over and over.
     */
    @Test
    public void aChapterWhoseHeaderFailsStopsPaused() throws Exception {
        ComicReader app = new ComicReader();
        // The other case's tasks stay in this run, and its chapter in the folder that the downloads' paths keep.
        String comic = String.valueOf(ComicReader.COMIC);
        CartoonDownloadManager.getInstance().onCancelAll();
        FILE.delete(VoiceDownloadManager.instance().createPath(28).getResourcePath(comic, 2));
        ShadowStatFs.registerStats(StorageUtil.getStorageDir(), 1 << 20, 1 << 20, 1 << 20);
        ActivityController<ActivityCartoon> reader = app.read();
        View page = ComicReader.shown(reader.get(), 1, 1);
        Activity selections = openSelections(reader, page);
        View root = selections.getWindow().getDecorView();
        StartApp.waitUntil(() -> ComicReader.shownText(root, "Wind from the West") != null);
        ComicReader.touch(selections, ComicReader.shownText(root, "Wind from the West"), 0.5f, 0.5f);
        ComicReader.userPace();
        selections.findViewById(R.id.tv_selections_buy_for_download).performClick();
        Activity batch = ComicReader.opened(selections, ActivityReFee.class).get();
        StorePage order = StorePage.shownIn(batch.getWindow().getDecorView());
        JavascriptAction bridge = bridgeOf(batch);
        // The reader fetched this chapter's header ahead; a chapter further on has none yet.
        FILE.delete(PATH.getCartoonPaintHeadPath(comic, "2"));
        BackendServer.stop();
        try {
            bridge.do_command(order.command("Download", "\"id\":2"));
            StartApp.waitUntil(() -> CartoonDownloadManager.getInstance().getRunningTaskersCount() == 0);
            assertEquals(Download.STATUS_PAUSE, CartoonDownloadManager.getInstance().getDownLoadInfo(comic, 2).downloadStatus);
        } finally {
            BackendServer.start(BackendServer.port());
        }
    }

    /** The reader's menu, then its download: the selection screen. */
    private static Activity openSelections(ActivityController<ActivityCartoon> reader, View page) throws Exception {
        ComicReader.touch(reader.get(), page, 0.5f, 0.5f);
        ComicReader.userPace();
        ComicReader.tap(reader.get().getWindow().getDecorView(), "下载");
        return ComicReader.opened(reader.get(), ActivityContainer.class).get();
    }

    private static JavascriptAction bridgeOf(Activity batch) {
        JavascriptAction bridge = null;
        for (CustomWebView web : StorePage.views(batch.getWindow().getDecorView(), CustomWebView.class, new ArrayList<CustomWebView>())) {
            bridge = (JavascriptAction) Shadows.shadowOf(web).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME);
        }
        return bridge;
    }
}
