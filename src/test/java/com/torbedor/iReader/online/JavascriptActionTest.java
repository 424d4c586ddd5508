package com.torbedor.iReader.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.ui.fragment.BookLibraryFragmentTest;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JavascriptActionTest {

    private Activity shelf;
    private StorePage page;
    private JavascriptAction bridge;

    /** The app from its start, on the store tab, whose first channel's page and bridge the tests use. */
    @Before
    public void openTheStoreTab() throws Exception {
        ChannelManager.getInstance().resetData(); // a new process holds no channel pages of the last test's shelf
        shelf = StartApp.launch();
        // Robolectric's StatFs reports no free space unless told.
        ShadowStatFs.registerStats(StorageUtil.getStorageDir(), 1 << 20, 1 << 20, 1 << 20);
        page = StorePage.storeTab(shelf);
        bridge = page.bridge(shelf.getWindow().getDecorView());
    }

    /** The store page puts a free catalog book on the shelf, whose file is its text; its Read opens it in the reader; another book's Details opens that book's page. */
    @Test
    public void storePageShelvesABookReadsItAndOpensAnotherOnesDetail() throws Exception {
        bridge.do_command(page.command("Add to shelf", "\"FileId\":30001"));
        String path = StorePage.shelved("The Lighthouse at Gull Point.ebk3").mFile;
        assertEquals(30001, DBAdapter.getInstance().queryBook(path).mBookID);
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").contains("Nell carried the oil up the hundred and twelve steps"));

        bridge.do_command(page.command("Read", "\"FileId\":30001"));
        StartApp.waitUntil(() -> Shadows.shadowOf(shelf).peekNextStartedActivity() != null);
        Intent reader = Shadows.shadowOf(shelf).getNextStartedActivity();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), reader.getComponent().getClassName());
        assertEquals(path, reader.getStringExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_FILE_PATH));

        bridge.do_command(page.command("Details", "Book.Detail&bid=30003"));
        StartApp.waitUntil(() -> Shadows.shadowOf(shelf).peekNextStartedActivity() != null);
        Activity web = Robolectric.buildActivity(ActivityWeb.class, Shadows.shadowOf(shelf).getNextStartedActivity()).setup().get();
        StorePage detail = BookLibraryFragmentTest.shownPage(web.getWindow().getDecorView(), "ca=Book.Detail&bid=30003");
        assertTrue(detail.html, detail.html.contains("<h1>Letters from the Orchard</h1><p>Lin Qiao · Romance · free</p>"));
    }

    /** A book page's commands: its chapters in the page's window, which keeps a click listener registered on it and which its Close shuts; share, which the share service refuses with the app's message; a priced book's order, which goes to the fee page and never fetches the book; log in, which opens the login screen. */
    @Test
    public void bookPageCommandsShowAWindowShareOrderAndLogIn() throws Exception {
        StorePage detail = StorePage.load(page.command("Details", "Book.Detail&bid=30004")
                .replaceAll(".*\"Data\":\"([^\"]*)\".*", "$1"));
        bridge.do_command(detail.command("Chapters", "Chapters"));
        View root = shelf.getWindow().getDecorView();
        StartApp.waitUntil(() -> !StorePage.views(root, CommonWindow.class, new ArrayList<>()).isEmpty());
        CommonWindow window = StorePage.views(root, CommonWindow.class, new ArrayList<>()).get(0);
        assertTrue(window.isShown());
        // A click listener registered on the window is installed and closes nothing at once.
        window.setOnClickListener(v -> { });
        assertTrue(window.hasOnClickListeners());
        assertFalse(BookCityWindowManager.getInstance().canShowWindow());
        // The window's own page, as its web view got it, and that web view's bridge.
        WindowWebView windowWeb = StorePage.views(window, WindowWebView.class, new ArrayList<>()).get(0);
        StorePage chapters = new StorePage("window", Shadows.shadowOf(windowWeb).getLastLoadDataWithBaseURL().data);
        assertTrue(chapters.html, chapters.html.contains("<li>Drift · 30 coins</li>"));
        ((JavascriptAction) Shadows.shadowOf(windowWeb).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME))
                .do_command(chapters.command("Close", "closeWindow"));
        StartApp.waitUntil(() -> StorePage.views(root, CommonWindow.class, new ArrayList<>()).isEmpty());
        assertTrue(StorePage.views(root, CommonWindow.class, new ArrayList<>()).isEmpty());

        bridge.do_command(detail.command("Share", "weixin"));
        StartApp.waitUntil(() -> APP.getString(R.string.WXAppInstalled_noSpace).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(APP.getString(R.string.WXAppInstalled_noSpace), ShadowToast.getTextOfLatestToast());

        bridge.do_command(detail.command("Buy", "\"FileId\":30004"));
        String path = PATH.getBookPath("The Quiet Engine.ebk3");
        StartApp.waitUntil(() -> APP.getString(R.string.download_fail).equals(ShadowToast.getTextOfLatestToast())
                || Shadows.shadowOf(shelf).peekNextStartedActivity() != null);
        assertFalse("a priced book is never fetched unpaid", FILE.isExist(path));

        bridge.do_command(page.command("Log in", "ireader"));
        StartApp.waitUntil(() -> Shadows.shadowOf(shelf).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
    }

    /** A link in a page's window to a site other than the app's opens in the browser, not in the window with the app's bridge. */
    @Test
    public void aWindowsLinkToAnotherSiteOpensInTheBrowser() throws Exception {
        bridge.do_command(StorePage.load(page.command("Details", "Book.Detail&bid=30004")
                .replaceAll(".*\"Data\":\"([^\"]*)\".*", "$1")).command("Chapters", "Chapters"));
        View root = shelf.getWindow().getDecorView();
        StartApp.waitUntil(() -> !StorePage.views(root, WindowWebView.class, new ArrayList<>()).isEmpty());
        WindowWebView windowWeb = StorePage.views(root, WindowWebView.class, new ArrayList<>()).get(0);
        Shadows.shadowOf(windowWeb).getWebViewClient().shouldOverrideUrlLoading(windowWeb, "https://news.example.org/today");
        Intent browser = Shadows.shadowOf(shelf).getNextStartedActivity();
        ((JavascriptAction) Shadows.shadowOf(windowWeb).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME)).do_command(new StorePage("window",
                Shadows.shadowOf(windowWeb).getLastLoadDataWithBaseURL().data).command("Close", "closeWindow")); // the store shows one window at a time
        StartApp.waitUntil(() -> StorePage.views(root, CommonWindow.class, new ArrayList<>()).isEmpty());
        assertEquals("https://news.example.org/today", browser == null ? null : browser.getDataString());
    }

    /** An order that lacks its download address ends in the bridge's error path: nothing is fetched or shelved. */
    @Test
    public void orderWithoutItsAddressEndsInTheBridgesErrorPath() throws Exception {
        String order = page.command("Add to shelf", "\"FileId\":30005").replaceAll(",?\"DownloadUrl\":\"[^\"]*\"", "");
        bridge.do_command(order);
        StartApp.waitUntil(() -> ShadowLog.getLogsForTag("json").stream().anyMatch(log -> "download error".equals(log.msg)));
        assertTrue(ShadowLog.getLogsForTag("json").stream().anyMatch(log -> "download error".equals(log.msg)));
        assertEquals(null, DBAdapter.getInstance().queryBook(PATH.getBookPath("Small Essays on Rain.ebk3")));
    }
}
