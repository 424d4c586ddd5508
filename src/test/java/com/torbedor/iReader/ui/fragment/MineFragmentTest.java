package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.view.mine.MineHeadView;
import com.vellelor.iReader.StartApp;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

    /** A signed-in user's mine tab shows the user's data from the stand-in; a tap on the name opens the user's page, a plugin address, as the stand-in's page of that user. */
    @Test
    public void mineTabShowsTheUsersDataAndTheNameOpensTheUsersPage() throws Exception {
        Activity shelf = StartApp.launch();
        View root = shelf.getWindow().getDecorView();
        MineHeadView head = LoginActivityTest.openMineTab(shelf);
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, head), "13800000016");
        StartApp.waitUntil(() -> shown(root, "0阅饼/0代金券") != null);
        assertTrue("the account row shows the user's balance", shown(root, "0阅饼/0代金券") != null);
        assertTrue("the head shows the user's level", shown(root, "Lv.1") != null);

        shown(head, "书友0016").performClick();
        // The login screen was the last one shown, so the page opens in a window of its own.
        Intent window = Shadows.shadowOf(shelf).getNextStartedActivity();
        Activity container = Robolectric.buildActivity(ActivityContainer.class, window).setup().get();
        StorePage page = BookLibraryFragmentTest.shownPage(container.getWindow().getDecorView(), "/plugin/pluginwebdiff_bookdetail/PersonalFragment");
        String user = Account.getInstance().getUserName();
        assertTrue(page.url, page.url.contains("userName=" + user));
        assertTrue(page.html, page.html.contains("<h1>" + user + "</h1><p>0 books from the store</p>"));
    }

    private static TextView shown(View root, String text) {
        for (TextView view : StorePage.views(root, TextView.class, new ArrayList<TextView>())) {
            if (view.isShown() && text.equals(String.valueOf(view.getText()))) {
                return view;
            }
        }
        return null;
    }
}
