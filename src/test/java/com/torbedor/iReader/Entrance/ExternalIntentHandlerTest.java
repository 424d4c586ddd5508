package com.torbedor.iReader.Entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.ui.fragment.BookLibraryFragmentTest;
import com.vellelor.iReader.StartApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
