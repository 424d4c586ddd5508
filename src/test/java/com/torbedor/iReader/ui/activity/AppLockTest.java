/*
 * Drives the app lock end to end in Robolectric: the switch in settings opens a pattern-setting
 * screen, and drawing the pattern twice saves it and sets the config flag. A fresh launch must
 * show the lock screen, which rejects another pattern and finishes on the saved one. Turning the
 * switch off then takes the pattern once more. The draw helper turns dot indices on a 3-by-3 pad
 * into synthetic touch events, then idles so the screen's reaction can be asserted.
 */
package com.torbedor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.SettingRun;
import com.torbedor.iReader.ui.view.LocusPassWordView;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLockTest {

    /**
     * The settings' app lock switch sets a pattern (twice); the next start asks for it, refuses a
     * wrong one and opens for the right one; the switch turned off asks once more and clears it.
     */
    @Test
    public void lockAsksAtTheNextStartAndTurnsOff() throws Exception {
        Activity settings = SettingRun.openSettings();
        SettingRun.tap(settings, R.string.setting_app_lock);
        Activity set = SettingRun.next();
        assertTrue(set instanceof AppLockSetPasswordActivity);
        // The same stroke is drawn twice, and the set screen is expected to be finishing only
        // after the second drawing.
        draw(set, 0, 1, 2, 5);
        draw(set, 0, 1, 2, 5);
        assertTrue(set.isFinishing());
        assertTrue(ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock);

        Activity lock = StartApp.launch();
        assertTrue("the next start shows the lock screen", lock instanceof AppLockActivity);
        SettingRun.shot(lock, "app_lock");
        // Dots 0-3-6-7 (the left column, then the bottom middle) differ from the saved pattern, so
        // the error text must appear and the screen must stay open.
        draw(lock, 0, 3, 6, 7);
        assertEquals(lock.getString(R.string.app_lock_password_error),
                ((TextView) lock.findViewById(R.id.tv_locus_remind)).getText().toString());
        assertFalse(lock.isFinishing());
        draw(lock, 0, 1, 2, 5);
        assertTrue(lock.isFinishing());

        // Settings are reopened from whichever activity is current after the unlock.
        settings = SettingRun.openSettings(APP.getCurrActivity());
        SettingRun.tap(settings, R.string.setting_app_lock);
        Activity unlock = SettingRun.next();
        draw(unlock, 0, 1, 2, 5);
        assertFalse(ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock);
        // A new pad view is built only to ask whether any pattern is still stored.
        assertTrue(new LocusPassWordView(unlock).isPasswordEmpty());
    }

    /** A finger joining the pad's dots in this order. */
    private static void draw(Activity screen, int... dots) {
        LocusPassWordView pad = screen.findViewById(R.id.mLocusPassWordView);
        // The pad is split into three equal columns and rows, and dot d is touched at the centre
        // of column d % 3, row d / 3; on a 300-pixel pad dot 5 lands at x = 100 * (2 + 0.5) = 250,
        // y = 100 * (1 + 0.5) = 150.
        float cell = pad.getWidth() / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // The first dot starts the stroke and every later one extends it; all events share one
            // timestamp.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time, action, cell * (dots[i] % 3 + 0.5f), cell * (dots[i] / 3 + 0.5f), 0));
        }
        int last = dots[dots.length - 1];
        // The lift repeats the last dot's position so the stroke ends on that dot.
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, cell * (last % 3 + 0.5f), cell * (last / 3 + 0.5f), 0));
        // Runs before returning, so callers check the screen after it has handled the stroke.
        SettingRun.idle();
    }
}
