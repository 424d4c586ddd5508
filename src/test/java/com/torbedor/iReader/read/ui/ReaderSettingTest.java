package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.SettingRun;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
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
        Activity shelf = ShelfReader.open(book, ShelfReader.txt("other.txt")).shown().leaveToShelf();
        Activity appSettings = SettingRun.openSettings(shelf);
        for (TextView row : ShelfReader.findAll(appSettings.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (row.getText().toString().startsWith(appSettings.getString(R.string.setting_light_up))) {
                row.performClick();
            }
        }
        ShelfReader.idle();
        Dialog times = ShadowDialog.getLatestDialog();
        ShelfReader.tap(times, HighlightNoteTest.text(times, appSettings.getString(R.string.setting_minutes, 1)), 0.5f, 0.5f);
        assertEquals(1, ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime);
        appSettings.finish();
        Thread.sleep(300); // not a double click on the tabs
        SettingRun.find(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class, null).getTabView(0).performClick();
        StartApp.waitUntil(() -> MainTabConfig.sPosition == 0);

        Thread.sleep(1000); // the app takes clicks close together for one
        ShelfReader r = ShelfReader.tapOnShelf(shelf, book).shown();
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

    private static boolean keptOn(ShelfReader r) {
        return (r.reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
