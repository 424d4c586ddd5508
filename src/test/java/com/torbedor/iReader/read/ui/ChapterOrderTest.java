/*
 * Follows paid content from the reader or the shelf through the order activity and back, against
 * the stubbed fee endpoints. Each test catches the activity the app starts for a result, pauses
 * the caller by reflection and builds ActivityFee from the caught intent. The order page is then
 * driven by handing StorePage commands to its JavaScript bridge. After FeeEndpoints.markPaid, a
 * bought command closes the order page. Its result goes to the caller through receiveResult, and
 * the caller is resumed by reflection.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.server.FeeEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChapterOrderTest {

    /**
     * A book read online reaches a priced chapter: its order page shows the price, and each of its
     * pay buttons ends unpaid with the app's message, the chapter locked. Once the order is paid
     * (the test's own call: nothing here pays), the page's bought order closes it and the chapter
     * downloads into the reader.
     */
    @Test
    public void aPricedChapterOpensItsOrderPageAndStaysLockedUntilPaid() throws Exception {
        ShelfReader reader = OnlineChapterTest.readOnline(StoreBookTest.start(), 30002);
        ShadowActivity shadow = Shadows.shadowOf(reader.reader);
        // Pages are turned until the reader starts an activity for a result, which here is the
        // order page of the priced chapter.
        OnlineChapterTest.turnUntil(reader, () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult order = shadow.getNextStartedActivityForResult();
        assertEquals(ActivityFee.class.getName(), order.intent.getComponent().getClassName());
        // The order activity is built by hand from the caught intent, so the reader's pause here,
        // and its resume later, are called by reflection to match.
        ReflectionHelpers.callInstanceMethod(Activity.class, reader.reader, "performPause");
        Activity fee = Robolectric.buildActivity(ActivityFee.class, order.intent).setup().get();
        View root = fee.getWindow().getDecorView();
        StorePage page = StorePage.shownIn(root);
        assertTrue(page.html, page.html.contains("<p>The Apprentice · 20 coins</p>"));

        CustomWebView web = page.shownBy(root);
        JavascriptAction bridge = page.bridge(root);
        String chapter = PATH.getChapPathName(30002, 1);
        // Each row pairs a pay channel with how the app ends it: either the start of a script call
        // loaded into the page, or the text of a toast, as said checks.
        String[][] channels = {{"alipay", "javascript:alipay_status(false"}, {"weixin", APP.getString(R.string.can_not_support_wx_pay2)},
                {"qqwallet", APP.getString(R.string.can_not_support_qq_pay2)}, {"payeco", "javascript:payeco_status(false"},
                {"mm", "javascript:smsSendConfirm(false)"}};
        for (String[] pay : channels) {
            // Clearing toasts first keeps a message left from an earlier channel from satisfying
            // the wait.
            ShadowToast.reset();
            bridge.do_command(page.command("Pay by " + pay[0], pay[0]));
            StartApp.waitUntil(() -> said(web, pay[1]));
            assertTrue(pay[0] + " ends with " + pay[1], said(web, pay[1]));
            // After each channel the order page is still open, chapter 1 has no file on disk and
            // the core still reports it missing.
            assertFalse(fee.isFinishing());
            assertFalse(FILE.isExist(chapter));
            assertTrue(reader.page.mCore.isMissingChap(1));
        }

        FeeEndpoints.markPaid(Account.getInstance().getUserName(), 30002, 2);
        // The page is loaded again from its url after markPaid, and its bought command, picked by
        // a FeeType of -1, goes through the same bridge.
        bridge.do_command(StorePage.load(page.url).command("Bought: read", "\"FeeType\":\"-1\""));
        StartApp.waitUntil(fee::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(fee).getResultCode());
        // The order page's result is checked as RESULT_OK and delivered to the reader for the
        // order intent before the reader resumes and loads the chapter.
        shadow.receiveResult(order.intent, Activity.RESULT_OK, new Intent());
        ReflectionHelpers.callInstanceMethod(Activity.class, reader.reader, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
        StartApp.waitUntil(() -> reader.page.mCore.getPageContent().contains("The boy said his master"));
        assertTrue(reader.page.mCore.getPageContent(), reader.page.mCore.getPageContent().contains("The boy said his master"));
        reader.screenshot("chapter-bought");
    }

    /**
     * A priced book's Buy on the store page opens the order page that its fee request fetched: the
     * whole book, its price and its pay buttons. Once bought (the test's own call: nothing here
     * pays), the page's bought order closes it and the book downloads onto the shelf.
     */
    @Test
    public void aPricedBooksBuyShowsTheOrderPageAndOnceBoughtDownloadsOntoTheShelf() throws Exception {
        Activity shelf = StoreBookTest.start();
        StorePage channel = StorePage.storeTab(shelf);
        // The Buy command for file 30004 goes through the store tab's own bridge, which makes the
        // shelf start the order page.
        channel.bridge(shelf.getWindow().getDecorView()).do_command(channel.command("Buy", "\"FileId\":30004"));
        StartApp.waitUntil(() -> Shadows.shadowOf(shelf).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult order = Shadows.shadowOf(shelf).getNextStartedActivityForResult();
        assertEquals(ActivityFee.class.getName(), order.intent.getComponent().getClassName());
        ReflectionHelpers.callInstanceMethod(Activity.class, shelf, "performPause");
        Activity fee = Robolectric.buildActivity(ActivityFee.class, order.intent).setup().get();
        String page = null;
        // The last web view holding data loaded with a base URL supplies the page. Views without
        // such data keep the earlier value, so page stays null if none has any.
        for (CustomWebView web : StorePage.views(fee.getWindow().getDecorView(), CustomWebView.class, new ArrayList<CustomWebView>())) {
            page = Shadows.shadowOf(web).getLastLoadDataWithBaseURL() == null ? page : Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
        }
        assertTrue(page, page != null && page.contains("<p>The whole book · 300 coins</p>") && page.contains(">Pay by alipay<"));
        // The book file must be absent before payment, so its later arrival comes from the
        // purchase.
        assertFalse(FILE.isExist(PATH.getBookPath("The Quiet Engine.ebk3")));

        FeeEndpoints.markPaid(Account.getInstance().getUserName(), 30004, 0);
        // The regex replaces the whole Buy command with its OrderUrl value; with no OrderUrl
        // present, replaceAll would leave the command unchanged. The user name is appended before
        // the order page is loaded.
        StorePage bought = StorePage.load(channel.command("Buy", "\"FileId\":30004").replaceAll(".*\"OrderUrl\":\"([^\"]*)\".*", "$1")
                + "&usr=" + Account.getInstance().getUserName());
        JavascriptAction bridge = (JavascriptAction) Shadows.shadowOf(StorePage.views(fee.getWindow().getDecorView(), CustomWebView.class,
                new ArrayList<CustomWebView>()).get(0)).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME);
        bridge.do_command(bought.command("Bought: read", "\"FeeType\":\"-1\""));
        StartApp.waitUntil(fee::isFinishing);
        // Here the order page's own result code is passed on, not a fixed RESULT_OK.
        Shadows.shadowOf(shelf).receiveResult(order.intent, Shadows.shadowOf(fee).getResultCode(), new Intent());
        ReflectionHelpers.callInstanceMethod(Activity.class, shelf, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
        StorePage.shelved("The Quiet Engine.ebk3");
    }

    /** The app's message: the page's script was called with it, or it was shown as a toast. */
    private static boolean said(CustomWebView web, String message) {
        // The toast must equal the message, while a loaded URL need only start with it, since the
        // script calls carry more text after the prefix.
        String called = Shadows.shadowOf(web).getLastLoadedUrl();
        return message.equals(ShadowToast.getTextOfLatestToast()) || (called != null && called.startsWith(message));
    }
}
