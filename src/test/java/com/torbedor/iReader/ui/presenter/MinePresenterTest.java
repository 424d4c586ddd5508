/*
 * Signs a phone number in by code, then taps the mine tab's rows one after another and checks the
 * page each opens. For each row, web polls for the CustomWebView whose last loaded address
 * contains a given fragment, StorePage parses that address's HTML, and the test checks for known
 * text. bridge returns the page's JavaScript interface so the test can run a page command as the
 * page itself would. web also builds any activity the screen started and searches that instead,
 * which is how pages opened in a new screen are found.
 */
package com.torbedor.iReader.ui.presenter;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.read.ui.ShelfReader;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MinePresenterTest {

    /**
     * The mine tab's rows open their pages from the stand-in: the account (balance, books, recharge and the
     * app market), VIP, whose order ends unpaid at the pay channel, recharge, the level's rules and the
     * satisfaction survey.
     */
    @Test
    public void mineRowsOpenTheirPagesAndAnOrderStaysUnpaid() throws Exception {
        Activity shelf = StartApp.launch();
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf)), "13800000124");
        ShelfReader.afterQuickClick(); // each row's tap is a user's next one, not one the rows drop as a double click

        shelf.findViewById(R.id.me_list_item_account).performClick();
        CustomWebView account = web(shelf, "ca=User.Assets");
        StorePage assets = StorePage.load(Shadows.shadowOf(account).getLastLoadedUrl());
        assertTrue(assets.html, assets.html.contains("<p>余额：0阅饼</p>") && assets.html.contains("取得的书：0本"));
        // Runs the page command for the 应用推荐 entry through the bridge; the market page it opens is
        // found by its address like any row's page.
        bridge(account).do_command(assets.command("应用推荐", "soft"));
        CustomWebView market = web(shelf, "ca=Market.Index");
        assertTrue(StorePage.load(Shadows.shadowOf(market).getLastLoadedUrl()).html.contains("检查更新"));

        // text matches by prefix and returns null until a shown view matches, so the wait ends
        // once the 充值 entry appears.
        StartApp.waitUntil(() -> text(shelf, "充值") != null);
        text(shelf, "充值").performClick();
        assertTrue(StorePage.load(Shadows.shadowOf(web(shelf, "ca=Recharge.Index")).getLastLoadedUrl()).html.contains("600阅饼 ¥6"));

        // Needed again before each row tap that follows another, for the reason given on the first
        // call.
        ShelfReader.afterQuickClick();
        shelf.findViewById(R.id.me_list_item_vip).performClick();
        CustomWebView vip = web(shelf, "ca=Vip.Index");
        StorePage offers = StorePage.load(Shadows.shadowOf(vip).getLastLoadedUrl());
        assertTrue(offers.html, offers.html.contains("<p>未开通</p>"));
        bridge(vip).do_command(offers.command("支付宝支付", "vip_month"));
        // The pay result comes back as a javascript: load into the same view; String.valueOf turns
        // a view that loaded nothing into the text "null".
        StartApp.waitUntil(() -> String.valueOf(Shadows.shadowOf(vip).getLastLoadedUrl()).startsWith("javascript:alipay_status(false"));
        assertTrue("the pay channel answers unpaid", Shadows.shadowOf(vip).getLastLoadedUrl().startsWith("javascript:alipay_status(false"));

        // A prefix match, so the level label is found whatever number follows "Lv.".
        text(shelf, "Lv.").performClick();
        assertTrue(StorePage.load(Shadows.shadowOf(web(shelf, "ca=User_Grading.PointsToGrading")).getLastLoadedUrl()).html.contains("每阅读60分钟升一级"));
        ShelfReader.afterQuickClick();
        shelf.findViewById(R.id.mine_satisfaction).performClick();
        assertTrue(StorePage.load(Shadows.shadowOf(web(shelf, "ca=Feedback.Satisfaction")).getLastLoadedUrl()).html.contains("<h1>满意度调查</h1>"));
    }

    /** The web view that loaded an address holding the part, on the screen or in the one that the screen started for it. */
    public static CustomWebView web(Activity screen, String part) throws Exception {
        // One-element arrays give the lambda holders it can write to.
        CustomWebView[] found = new CustomWebView[1];
        View[] root = {screen.getWindow().getDecorView()};
        StartApp.waitUntil(() -> {
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // built once; from then on, polls search that activity's window instead of the
            // screen's.
            Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // setup runs the activity through create, start and resume, so its views exist
                // before they are searched.
                root[0] = Robolectric.buildActivity(classOf(next), next).setup().get().getWindow().getDecorView();
            }
            // When several views match, the last one in tree order is kept.
            for (CustomWebView web : StorePage.views(root[0], CustomWebView.class, new ArrayList<CustomWebView>())) {
                if (String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).contains(part)) {
                    found[0] = web;
                }
            }
            return found[0] != null;
        });
        // Names the fragment if the wait ended without a match.
        assertTrue("a page at " + part, found[0] != null);
        return found[0];
    }

    public static JavascriptAction bridge(CustomWebView web) {
        // The interface is looked up under the same name the page scripts use and cast to the
        // app's action type.
        return (JavascriptAction) Shadows.shadowOf(web).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME);
    }

    /**
     * Turns a missing class into an AssertionError so callers need not declare it; asSubclass
     * throws if the component is not an Activity.
     */
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first shown TextView in tree order whose text starts with the given prefix, or
     * null when none does.
     */
    private static TextView text(Activity shelf, String text) {
        for (TextView view : StorePage.views(shelf.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (view.isShown() && String.valueOf(view.getText()).startsWith(text)) {
                return view;
            }
        }
        return null;
    }
}
