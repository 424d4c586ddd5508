package com.torbedor.iReader.cartoon.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.FeeEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartoonFeeTest {

    /**
     * A priced chapter chosen in the contents shows its sale page in the reader; its button asks
     * for a login, then opens the chapter's order page, whose pay buttons end unpaid. Once bought
     * (the test's own call: nothing here pays), the page's bought order closes it and the chapter
     * opens in the reader.
     */
    @Test
    public void aPricedChapterOffersItsOrderPageAndOnceBoughtOpens() throws Exception {
        ComicReader app = new ComicReader();
        ActivityController<ActivityCartoon> reader = app.read();
        ComicReader.choose(reader, ComicReader.shown(reader.get(), 1, 1), "Over the Ridge");
        String download = APP.getString(R.string.cartoon_download_current_paint);
        StartApp.waitUntil(() -> saleButton(reader.get(), download) != null);
        StartApp.screenshot(reader.get(), "target/comic-priced.png");

        saleButton(reader.get(), download).performClick();
        reader.pause();
        LoginActivityTest.loginByCode(reader.get(), LoginActivityTest.next(reader.get(), LoginActivity.class), "13800000020");
        reader.resume();
        // Signed in, the button buys the chapter, whether or not the page shows its price yet. The
        // reader asks for the chapter again at once; when its head worker still holds the request that
        // the login cancelled, it drops the new one and the page offers its reload, which a user taps.
        String buy = APP.getAppContext().getString(R.string.cartoon_fee_current_price, 10);
        StartApp.waitUntil(() -> saleButton(reader.get(), buy, download) != null || reload(reader.get()) != null);
        if (saleButton(reader.get(), buy, download) == null) {
            reload(reader.get()).performClick();
            StartApp.waitUntil(() -> saleButton(reader.get(), buy, download) != null);
        }
        saleButton(reader.get(), buy, download).performClick();
        Activity fee = ComicReader.opened(reader.get(), ActivityFee.class).get();
        View order = fee.getWindow().getDecorView();
        StorePage orderPage = StorePage.shownIn(order);
        assertTrue(orderPage.html, orderPage.html.contains("<p>Over the Ridge · 10 coins</p>"));
        CustomWebView web = orderPage.shownBy(order);
        JavascriptAction bridge = orderPage.bridge(order);
        bridge.do_command(orderPage.command("Pay by alipay", "alipay"));
        StartApp.waitUntil(() -> String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).startsWith("javascript:alipay_status(false"));
        assertTrue(String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).startsWith("javascript:alipay_status(false"));
        assertFalse(fee.isFinishing());
        assertFalse(FILE.isExist(PATH.getPaintPath(String.valueOf(ComicReader.COMIC), "3")));

        FeeEndpoints.markPaid(Account.getInstance().getUserName(), ComicReader.COMIC, 3);
        bridge.do_command(StorePage.load(orderPage.url).command("Bought: read", "\"FeeType\":\"-1\""));
        StartApp.waitUntil(fee::isFinishing);
        assertTrue(fee.isFinishing());
        // The chapter's header, passed by the purchase to its waiting download, arrives while the order
        // page is on top, which opens the chapter in the reader below it.
        ComicReader.back(fee, reader);
        ComicReader.shown(reader.get(), 3, 1);
        StartApp.screenshot(reader.get(), "target/comic-order-bought.png");
    }

    /** The shown sale page's button of the first of these texts that it shows. */
    private static View saleButton(ActivityCartoon reader, String... texts) {
        for (CartoonSaleView sale : StorePage.views(reader.getWindow().getDecorView(), CartoonSaleView.class, new ArrayList<>())) {
            for (String text : texts) {
                if (sale.isShown() && ComicReader.shownText(sale, text) != null) {
                    return ComicReader.shownText(sale, text);
                }
            }
        }
        return null;
    }

    /** The reload of a shown page that failed to load. */
    private static View reload(ActivityCartoon reader) {
        for (View view : StorePage.views(reader.getWindow().getDecorView(), View.class, new ArrayList<>())) {
            if (view.getId() == R.id.cartoon_loading_view && view.isShown() && view.isClickable()) {
                return view;
            }
        }
        return null;
    }
}
