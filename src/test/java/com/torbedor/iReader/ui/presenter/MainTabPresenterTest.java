package com.torbedor.iReader.ui.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.SignView;
import com.torbedor.iReader.setting.ui.SettingRun;
import com.torbedor.iReader.sign.SignControllerTest;
import com.vellelor.iReader.StartApp;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainTabPresenterTest {

    /**
     * The device's user signs in for the day; the shelf is then built anew (the screen turns), and another user
     * who logs in from the mine tab finds that user's own day on the shelf, under the day's calendar card, which
     * the change of user fetched, and the week's read time fetched for that user once: not once more for the main
     * tab that was replaced.
     */
    @Test
    public void anotherUserSeesTheirOwnDayOnTheShelf() throws Exception {
        List<String> readTimeUsers = new CopyOnWriteArrayList<>();
        BackendServer.register("/zybook3/app/app.php?ca=Shelf.DigestReadTime", request -> {
            readTimeUsers.add(request.param("usr", ""));
            return BackendServer.Response.json("{\"code\":0,\"msg\":\"\",\"body\":{\"activityId\":\"week\",\"jumpUrl\":\"\",\"readingTime\":0,\"totalTime\":10080}}");
        });
        Activity first = StartApp.launch();
        SignView signed = SignControllerTest.find(first.getWindow().getDecorView(), SignView.class);
        StartApp.waitUntil(() -> signed.getWidth() > 0);
        SignControllerTest.signOnPage(first, signed);
        StartApp.waitUntil(() -> String.valueOf(signed.getContentDescription()).endsWith(" 已签到 已签到1天"));
        first.recreate();
        StartApp.waitUntil(() -> APP.getCurrActivity() instanceof ActivityBookShelf && APP.getCurrActivity() != first);
        Activity shelf = APP.getCurrActivity();
        SignView sign = SignControllerTest.find(shelf.getWindow().getDecorView(), SignView.class);

        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf)), "13800002324");
        Thread.sleep(300); // a user's second tap, not one the tabs drop as a double click
        SettingRun.find(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class, null).getTabView(0).performClick();
        String today = new SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(new Date());
        String user = Account.getInstance().getUserName();
        StartApp.waitUntil(() -> (today + " 签到 已签到0天").equals(sign.getContentDescription()) && readTimeUsers.contains(user));
        assertEquals(today + " 签到 已签到0天", sign.getContentDescription());
        Thread.sleep(1000); // a second fetch would have gone out with the first
        assertTrue(first.isDestroyed());
        assertEquals(1, Collections.frequency(readTimeUsers, user));
    }
}
