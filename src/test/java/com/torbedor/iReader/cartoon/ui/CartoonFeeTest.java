package com.torbedor.iReader.cartoon.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartoonFeeTest {

    /**
     * A priced chapter chosen in the contents shows its sale page in the reader; its button asks
     * for a login, then opens the chapter's order page, whose pay buttons end unpaid.
     */
    @Test
    public void aPricedChapterOffersItsOrderPageAndStaysUnpaid() throws Exception {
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
        // Signed in, the button buys the chapter, whether or not the page shows its price yet.
        String buy = APP.getAppContext().getString(R.string.cartoon_fee_current_price, 10);
        StartApp.waitUntil(() -> saleButton(reader.get(), buy) != null || saleButton(reader.get(), download) != null);
        View button = saleButton(reader.get(), buy) != null ? saleButton(reader.get(), buy) : saleButton(reader.get(), download);
        button.performClick();
        Activity fee = ComicReader.opened(reader.get(), ActivityFee.class).get();
        View order = fee.getWindow().getDecorView();
        StorePage orderPage = StorePage.shownIn(order);
        assertTrue(orderPage.html, orderPage.html.contains("<p>Over the Ridge · 10 coins</p>"));
        CustomWebView web = orderPage.shownBy(order);
        orderPage.bridge(order).do_command(orderPage.command("Pay by alipay", "alipay"));
        StartApp.waitUntil(() -> String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).startsWith("javascript:alipay_status(false"));
        assertTrue(String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).startsWith("javascript:alipay_status(false"));
        assertFalse(fee.isFinishing());
        assertFalse(FILE.isExist(PATH.getPaintPath(String.valueOf(ComicReader.COMIC), "3")));
    }

    /** The shown sale page's button of this text. */
    private static View saleButton(ActivityCartoon reader, String text) {
        for (CartoonSaleView sale : StorePage.views(reader.getWindow().getDecorView(), CartoonSaleView.class, new ArrayList<>())) {
            if (sale.isShown()) {
                return ComicReader.shownText(sale, text);
            }
        }
        return null;
    }
}
