package com.torbedor.iReader.online.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.ui.presenter.MinePresenterTest;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewTest {

    /** A plugin address tapped on a page (the account page's link to the user's books) opens that plugin page through the app's router. */
    @Test
    public void aPluginLinkOnAPageOpensItsPage() throws Exception {
        Activity shelf = StartApp.launch();
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf)), "13800000224");
        shelf.findViewById(R.id.me_list_item_account).performClick();
        CustomWebView account = MinePresenterTest.web(shelf, "ca=User.Assets");
        String link = StorePage.load(Shadows.shadowOf(account).getLastLoadedUrl()).html.replaceAll("(?s).*href='(plugin://[^']*)'.*", "$1");
        // The web view's part of a tap on a link: it asks its client whether the app takes the address.
        assertTrue(Shadows.shadowOf(account).getWebViewClient().shouldOverrideUrlLoading(account, link));

        CustomWebView books = MinePresenterTest.web((Activity) account.getContext(), "/plugin/pluginwebdiff_bookdetail/PersonalFragment");
        StorePage page = StorePage.load(Shadows.shadowOf(books).getLastLoadedUrl());
        assertTrue(page.html, page.html.contains("<h1>" + Account.getInstance().getUserName() + "</h1>"));
    }
}
