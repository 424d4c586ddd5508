/*
 * Drives the shelf's sign block from launch through two signs in one day and a restart of the
 * controller. signOnPage taps the block's button and builds the ActivityOnline that the tap
 * started. It fetches the page the web view last loaded over the network and takes the first
 * do_command argument from the HTML. It then hands that argument to the app's JavaScript bridge as
 * the page itself would. The block's content description carries what it shows, so it is used to
 * wait for each state. find is a depth-first search for the first view of a type.
 */
package com.torbedor.iReader.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.bookshelf.ui.SignView;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.vellelor.iReader.StartApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignControllerTest {

    /**
     * From the start: the shelf's sign block opens the sign page, which signs the user in and tells the app
     * through its bridge; the block then shows the day signed. A second sign the same day is told it is
     * done, and the next start reads today's state back without asking the server.
     */
    @Test
    public void signingFromTheShelfAddsADayOnceADay() throws Exception {
        final Activity shelf = StartApp.launch();
        final SignView sign = find(shelf.getWindow().getDecorView(), SignView.class);
        // A width above zero means the block is laid out, which the tap point computed from its
        // width needs.
        StartApp.waitUntil(() -> sign.getWidth() > 0 && String.valueOf(sign.getContentDescription()).contains("已签到0天"));
        assertTrue(sign.isShown());
        assertEquals("读书使人充实 签到 已签到0天", sign.getContentDescription());

        // The first sign's page reports day 1, and the second sign's page reports that today is
        // already done with the count still at 1.
        assertTrue(signOnPage(shelf, sign).contains("签到成功，已签到1天"));
        StartApp.waitUntil(() -> String.valueOf(sign.getContentDescription()).contains("已签到1天"));
        assertEquals("读书使人充实 已签到 已签到1天", sign.getContentDescription());
        StartApp.screenshot(shelf, "target/sign.png");

        assertTrue(signOnPage(shelf, sign).contains("今日已签到，已签到1天"));

        // The controller is torn down and created again on the shelf, so is_signed must come from
        // what the start path reads and not from the earlier object's state.
        SignController.getInstance().onDestory(shelf);
        SignController again = SignController.getInstance();
        again.onCreate(shelf);
        assertTrue(again.getSignData().is_signed);
    }

    /** Taps the sign button, opens the page it starts, and runs the page's bridge call; returns the page. */
    public static String signOnPage(Activity shelf, SignView sign) throws Exception {
        // The tap point is 56 dp in from the right edge and 9 dp above the middle, where the test
        // expects the sign button.
        float x = sign.getWidth() - Util.dipToPixel2(56);
        float y = sign.getHeight() / 2f - Util.dipToPixel2(9);
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart, make up one click.
        sign.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        sign.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The tap only records the intent, so the online screen is built from it and set up here.
        ActivityOnline online = Robolectric.buildActivity(ActivityOnline.class,
                Shadows.shadowOf(shelf).getNextStartedActivity()).setup().get();
        WebFragment page = (WebFragment) online.getCoverFragmentManager().getTopFragment();
        CustomWebView web = page.getCoverView().getProgressWebView().getWebView();
        // The shadow web view records the URL but does not fetch it, so the page is read directly
        // from that URL.
        InputStream in = new java.net.URL(Shadows.shadowOf(web).getLastLoadedUrl()).openStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Reads one byte at a time until read() returns -1 at the end of the stream.
        for (int b; (b = in.read()) >= 0; ) {
            body.write(b);
        }
        in.close();
        String html = body.toString("UTF-8");
        // The lazy group stops at the first "')", so for "do_command('x')" group(1) is x alone.
        Matcher command = Pattern.compile("do_command\\('(.*?)'\\)").matcher(html);
        assertTrue(command.find());
        ((JavascriptAction) Shadows.shadowOf(web).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME)).do_command(command.group(1));
        // The whole page is returned so the caller can check which message it shows.
        return html;
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof check stops the loop for views that are not groups. Children are searched
        // in order, and the first match at any depth wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        // null when no view in the tree has the type.
        return null;
    }
}
