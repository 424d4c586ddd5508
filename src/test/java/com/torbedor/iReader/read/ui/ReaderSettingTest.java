package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.ShelfBookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.SettingRun;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderSettingTest {

    /**
     * A light-up time of one minute, chosen in the app's settings, keeps the reader's screen on for
     * a minute after the last touch; back from the reader's own settings (volume keys turned off
     * and on there), taps and the volume keys turn the pages.
     */
    @Test
    public void lightUpTimeFromTheSettingsAndPagesStillTurnAfterThem() throws Exception {
        File book = ShelfReader.txt("story.txt");
        ShelfReader r = chooseInAppSettings(book, R.string.setting_light_up, 1);
        assertEquals(1, ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime);
        r.tapPage(0.5f);
        r.tapText(r.reader.getString(R.string.menu_read_setting));
        ShadowActivity.IntentForResult started = Shadows.shadowOf(r.reader).getNextStartedActivityForResult();
        assertEquals(ActivityReaderSetting.class.getName(), started.intent.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(ActivityReaderSetting.class, started.intent).setup().get();
        SettingRun.tap(settings, R.string.setting_read_volume_key);
        assertFalse(ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey);
        SettingRun.tap(settings, R.string.setting_read_volume_key);
        assertTrue(ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey);
        settings.finish();
        Shadows.shadowOf(r.reader).receiveResult(started.intent, Shadows.shadowOf(settings).getResultCode(), null);
        ShelfReader.idle();

        r.key(KeyEvent.KEYCODE_BACK); // the menu, still open, closes
        String first = r.page.mCore.getPageContent();
        r.tapPage(0.9f);
        String second = r.page.mCore.getPageContent();
        assertFalse(first.equals(second));
        r.key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(first, r.page.mCore.getPageContent());

        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        assertTrue(keptOn(r));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertFalse(keptOn(r));
    }

    /** A rest reminder of 15 minutes from the app's settings: after them the reader shows its reminder, which can turn itself off. */
    @Test
    public void restReminderAfterTheSetTime() throws Exception {
        ShelfReader r = chooseInAppSettings(ShelfReader.txt("story.txt"), R.string.setting_rest_mind, 15);
        while (Shadows.shadowOf(r.reader).getNextStartedActivity() != null) {
            // What was opened before.
        }
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
        assertNull(restReminder(r));
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        Intent rest = restReminder(r);
        assertNotNull(rest);
        Activity reminder = Robolectric.buildActivity(Activity_RestMinder.class, rest).setup().get();
        StartApp.screenshot(reminder, "target/reader-rest.png");
        reminder.findViewById(R.id.restminder_no_id).performClick();
        reminder.findViewById(R.id.yes_btn_id).performClick();
        assertTrue(reminder.isFinishing());
        assertEquals(0, ConfigMgr.getInstance().getReadConfig().mRestMindTime);
    }

    /**
     * 设置 → 阅读设置 → the switch 打开书籍动画, ticked, turns the open-book animation on: a book tapped on the shelf
     * opens with it, and when the reader closes, the shelf's handler has the closed book and the return plays from
     * that book's place.
     */
    @Test
    public void openBookAnimationSwitchPlaysTheOpenAndTheReturn() throws Exception {
        File book = ShelfReader.txt("story.txt");
        ShelfReader.importBooks(book, ShelfReader.txt("other.txt"));
        Activity shelf = StartApp.launch();
        Activity appSettings = SettingRun.openSettings(shelf);
        SettingRun.tap(appSettings, R.string.setting_read_set);
        Activity readSettings = SettingRun.next();
        TextView animation = SettingRun.find(readSettings.getWindow().getDecorView(), TextView.class, "打开书籍动画");
        assertNotNull("the switch says that ticking it turns the animation on", animation);
        StartApp.screenshot(readSettings, "target/reader-settings.png");
        animation.performClick();
        assertTrue(ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation); // true: the shelf plays it
        readSettings.finish();
        appSettings.finish();
        ShelfReader.shelfTab(shelf);

        ShelfReader r = ShelfReader.tapOnShelf(shelf, book).shown();
        r.key(KeyEvent.KEYCODE_BACK);
        Object shelfPage = ReflectionHelpers.getField(((ActivityBase) shelf).getCoverFragmentManager().getTopFragment().getHandler(), "mCallback");
        ShelfBookItem closed = ReflectionHelpers.getField(shelfPage, "bookItemFactory");
        assertNotNull("the shelf's handler has the closed book", closed);
        assertEquals(book.getPath(), closed.mBookPath);
        Shadows.shadowOf(shelf).receiveResult(r.open, Shadows.shadowOf(r.reader).getResultCode(), Shadows.shadowOf(r.reader).getResultIntent());
        OpenBookView back = SettingRun.find(shelf.getWindow().getDecorView(), OpenBookView.class, null);
        assertTrue("the return plays from the book's place", back != null && back.isShown() && back.isFirstPointSetted());
    }

    /**
     * Reads the book once, then chooses the minutes of a setting in the app's settings (the mine
     * tab's), back to the shelf; the reader that a tap on the book opens again.
     */
    private static ShelfReader chooseInAppSettings(File book, int setting, int minutes) throws Exception {
        Activity shelf = ShelfReader.open(book, ShelfReader.txt("other.txt")).shown().leaveToShelf();
        Activity appSettings = SettingRun.openSettings(shelf);
        for (TextView row : ShelfReader.findAll(appSettings.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (row.getText().toString().startsWith(appSettings.getString(setting))) {
                row.performClick();
            }
        }
        ShelfReader.idle();
        Dialog times = ShadowDialog.getLatestDialog();
        ShelfReader.tap(times, HighlightNoteTest.text(times, appSettings.getString(R.string.setting_minutes, minutes)), 0.5f, 0.5f);
        appSettings.finish();
        Thread.sleep(300); // not a double click on the tabs
        SettingRun.find(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class, null).getTabView(0).performClick();
        StartApp.waitUntil(() -> MainTabConfig.sPosition == 0);
        Thread.sleep(1000); // the app takes clicks close together for one
        return ShelfReader.tapOnShelf(shelf, book).shown();
    }

    /** The rest reminder among the activities started since the last look. */
    private static Intent restReminder(ShelfReader r) {
        for (Intent started; (started = Shadows.shadowOf(r.reader).getNextStartedActivity()) != null; ) {
            if (Activity_RestMinder.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    private static boolean keptOn(ShelfReader r) {
        return (r.reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
