package app.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ApkJsBridgeTest {

    /** A store page's "openURL" command opens that address in a new store page, which may call the app too. */
    @Test
    public void pageOpenUrlCommandLoadsTheAddressInANewPage() throws Exception {
        String address = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=topic42";
        CustomWebView opened = openFromStorePage(address);
        assertEquals(address, Shadows.shadowOf(opened).getLastLoadedUrl());
        assertNotNull(Shadows.shadowOf(opened).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME));
    }

    /** A page of another site opens too, but gets no bridge to the app. */
    @Test
    public void pageOfAnotherSiteGetsNoBridge() throws Exception {
        CustomWebView opened = openFromStorePage("http://elsewhere.invalid/offer.html");
        assertEquals("http://elsewhere.invalid/offer.html", Shadows.shadowOf(opened).getLastLoadedUrl());
        assertNull(Shadows.shadowOf(opened).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME));
    }

    /** Sends "openURL" through a store page's bridge and returns the web view of the page window it opens. */
    private static CustomWebView openFromStorePage(String address) throws Exception {
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        CustomWebView page = new CustomWebView(store, null, true);
        JavascriptAction bridge = (JavascriptAction) Shadows.shadowOf(page).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME);
        bridge.do_command("{\"Action\":\"openURL\",\"Data\":\"" + address + "\"}");

        final ShadowActivity shadow = Shadows.shadowOf(store);
        StartApp.waitUntil(() -> shadow.peekNextStartedActivity() != null);
        ActivityWeb web = Robolectric.buildActivity(ActivityWeb.class, shadow.getNextStartedActivity()).setup().get();
        WebFragment shown = (WebFragment) web.getCoverFragmentManager().getTopFragment();
        return shown.getCoverView().getProgressWebView().getWebView();
    }
}
