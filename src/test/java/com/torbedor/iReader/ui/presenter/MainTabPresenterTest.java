package com.torbedor.iReader.ui.presenter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.bookshelf.ui.SignView;
import com.torbedor.iReader.setting.ui.SettingRun;
import com.torbedor.iReader.sign.SignControllerTest;
import com.vellelor.iReader.StartApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabPresenterTest {

    /**
     * The device's user signs in for the day; another user who then logs in from the mine tab finds that
     * user's own day on the shelf, under the day's calendar card, which the change of user fetched.
     */
    @Test
    public void anotherUserSeesTheirOwnDayOnTheShelf() throws Exception {
        Activity shelf = StartApp.launch();
        SignView sign = SignControllerTest.find(shelf.getWindow().getDecorView(), SignView.class);
        StartApp.waitUntil(() -> sign.getWidth() > 0);
        SignControllerTest.signOnPage(shelf, sign);
        StartApp.waitUntil(() -> String.valueOf(sign.getContentDescription()).endsWith(" 已签到 已签到1天"));

        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf)), "13800002324");
        Thread.sleep(300); // a user's second tap, not one the tabs drop as a double click
        SettingRun.find(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class, null).getTabView(0).performClick();
        String today = new SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(new Date());
        StartApp.waitUntil(() -> (today + " 签到 已签到0天").equals(sign.getContentDescription()));
        assertEquals(today + " 签到 已签到0天", sign.getContentDescription());
    }
}
