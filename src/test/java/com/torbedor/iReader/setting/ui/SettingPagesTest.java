/*
 * Walks settings rows in the app's UI and checks the pages they open: About is an ActivityAbout
 * screen, and the agreement and privacy rows lead to web pages carrying their headings. For a user
 * signed in by code, the info row and the reading-preference row show that user's pages. Each web
 * page is read through StorePage once the screen's web view has one. The preference test also
 * loads the tick link and reloads the page to see the choice kept.
 */
package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingPagesTest {

    /**
     * About shows the app and its version; the agreement and the privacy statement open their
     * pages from the stand-in.
     */
    @Test
    public void aboutAndStatementsOpen() throws Exception {
        Activity settings = SettingRun.openSettings();
        SettingRun.tap(settings, R.string.setting_about);
        Activity about = SettingRun.next();
        assertTrue(about instanceof ActivityAbout);
        SettingRun.shot(about, "about");

        SettingRun.tap(settings, R.string.setting_use_agreement);
        assertTrue(page(SettingRun.next()).html.contains("<h1>用户协议</h1>"));
        SettingRun.tap(settings, R.string.setting_privacy_policy);
        assertTrue(page(SettingRun.next()).html.contains("<h1>隐私政策</h1>"));
    }

    /**
     * A signed-in user's info row opens the user's page from the stand-in; the reading preference
     * opens its page through the page router, for this user, who keeps the category ticked there.
     */
    @Test
    public void userInfoAndReadingPreferenceAreTheSignedInUsers() throws Exception {
        Activity shelf = StartApp.launch();
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.openLogin(shelf, LoginActivityTest.openMineTab(shelf)), "13800000022");
        Activity settings = SettingRun.openSettings(shelf);
        SettingRun.tap(settings, R.string.setting_user_info);
        Activity screen = SettingRun.next();
        // The info row may open no new activity; the page is then looked for in the settings
        // window itself.
        StorePage info = page(screen == null ? settings : screen);
        assertTrue(info.html, info.html.contains("<h1>个人资料</h1>") && info.html.contains("13800000022"));

        SettingRun.tap(settings, R.string.setting_read_prefer);
        StorePage prefer = page(settings);
        // Built from the signed-in account's name, so a tick link written for any other user would
        // not match.
        String tick = "?usr=" + Account.getInstance().getUserName() + "&prefer=Adventure";
        assertTrue(prefer.url, prefer.url.contains("/plugin/pluginwebdiff_freebookstore3/ModifyReadPreferenceFragment"));
        assertTrue(prefer.html, prefer.html.contains("<h1>阅读偏好</h1>") && prefer.html.contains("'" + tick + "'>☐ Adventure"));
        // Loading the page's URL with its query cut at '?' plus the tick query ticks Adventure;
        // reloading the original URL must then show it ticked.
        StorePage.load(prefer.url.substring(0, prefer.url.indexOf('?')) + tick);
        assertTrue(StorePage.load(prefer.url).html.contains("☑ Adventure"));
    }

    /** The page that the screen's web view shows, once it has one. */
    private static StorePage page(Activity screen) throws Exception {
        // The holder lets the wait's lambda pass its last result out; shownIn's exceptions are
        // rethrown as AssertionError inside the wait.
        AtomicReference<StorePage> page = new AtomicReference<>();
        StartApp.waitUntil(() -> {
            try {
                page.set(StorePage.shownIn(screen.getWindow().getDecorView()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return page.get() != null;
        });
        assertTrue("a page on " + screen, page.get() != null);
        return page.get();
    }
}
