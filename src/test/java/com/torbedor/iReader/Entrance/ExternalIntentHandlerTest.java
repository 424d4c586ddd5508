package com.torbedor.iReader.Entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebViewClient;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.ui.fragment.BookLibraryFragmentTest;
import com.torbedor.iReader.ui.presenter.MinePresenterTest;
import com.vellelor.iReader.StartApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExternalIntentHandlerTest {

    /** Another app's link naming a store page opens the app on that page. */
    @Test
    public void linkFromAnotherAppOpensThePageItNames() throws Exception {
        StartApp.launch(); // the first start shows the guide; links are followed from the next start on
        JSONObject command = new JSONObject().put("Action", "weixin_online")
                .put("Data", new JSONObject().put("url", URL.URL_BOOK_DETAIL + "30006"));
        String link = ExternalIntentHandler.URI_IREADER + "://"
                + Base64.encodeToString(new JSONObject().put("Data", command.toString()).toString().getBytes("UTF-8"), Base64.NO_WRAP);
        StartApp.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

        // The start follows the window that the shelf opens for the link.
        Activity page = APP.getCurrActivity();
        assertEquals(ActivityOnline.class, page.getClass());
        StorePage detail = BookLibraryFragmentTest.shownPage(page.getWindow().getDecorView(), "ca=Book.Detail&bid=30006");
        assertTrue(detail.html, detail.html.contains("<h1>Salt Roads</h1>"));
    }

    /** Another app's link opens in the app a page of the app's own server, and leaves another site's page. */
    @Test
    public void linkOpensOnlyTheAppsOwnPagesInTheApp() throws Exception {
        StartApp.launch();
        String site = "https://example.org/news";
        StartApp.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ireader://com.vellelor.xincao.midu/openurl?url=" + Uri.encode(site))));
        assertEquals(ActivityBookShelf.class, APP.getCurrActivity().getClass());
        StartApp.launch(link(new JSONObject().put("Action", "weixin_online").put("Data", new JSONObject().put("url", site))));
        assertEquals(ActivityBookShelf.class, APP.getCurrActivity().getClass());

        StartApp.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ireader://com.vellelor.xincao.midu/openurl?url=" + Uri.encode(URL.URL_BOOK_DETAIL + "30006"))));
        Activity page = APP.getCurrActivity();
        assertEquals(ActivityOnline.class, page.getClass());
        BookLibraryFragmentTest.shownPage(page.getWindow().getDecorView(), "ca=Book.Detail&bid=30006");
    }

    /** A store page's command in the app's link runs from the app's own page, not from a page of another site. */
    @Test
    public void storeCommandRunsOnlyFromTheAppsOwnPages() throws Exception {
        StartApp.launch();
        JSONObject openDetail = new JSONObject().put("Action", "openURL").put("Data", URL.URL_BOOK_DETAIL + "30006");

        StartApp.launch(link(new JSONObject().put("Action", "weixin_online").put("Data", new JSONObject().put("url", URL.URL_BOOK_DETAIL + "30006"))));
        Activity page = APP.getCurrActivity();
        CustomWebView web = MinePresenterTest.web(page, "ca=Book.Detail&bid=30006");
        WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, link(openDetail).getDataString());
        ShadowLooper.idleMainLooper();
        assertEquals(ActivityWeb.class.getName(), Shadows.shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // The page follows a link to another site in place; that site's page has the same link.
        web.shouldOverrideUrlLoading(web, "https://example.org/news");
        Shadows.shadowOf(page).getNextStartedActivity();
        client.shouldOverrideUrlLoading(web, link(openDetail).getDataString());
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(page).getNextStartedActivity());
    }

    private static Intent link(JSONObject command) throws Exception {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(ExternalIntentHandler.URI_IREADER + "://"
                + Base64.encodeToString(new JSONObject().put("Data", command.toString()).toString().getBytes("UTF-8"), Base64.NO_WRAP)));
    }
}
