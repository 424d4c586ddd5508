package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * Drives the brightness window and the eye protection buttons through the reader's menu. Each
 * change is checked in the read config, and brightness also in the window's attributes. The eye
 * buttons are looked up with eyes again after the back key instead of reusing the first array.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrightnessTest {

    /**
     * The brightness window's slider sets the window's brightness; its eye button turns eye
     * protection on; the menu's top-bar eye turns it off again, and its long press opens the eye
     * protection settings.
     */
    @Test
    public void brightnessSliderAndEyeProtection() throws Exception {
        ShelfReader r = ShelfReader.open(ShelfReader.txt("story.txt"), ShelfReader.txt("other.txt")).shown();
        r.tapPage(0.5f);
        r.tapText(r.reader.getString(R.string.menu_read_bright));
        ArrayList<SeekBar> sliders = ShelfReader.findAll(r.reader.getWindow().getDecorView(), SeekBar.class, new ArrayList<SeekBar>());
        // The last SeekBar found in the view tree is taken as the brightness window's slider.
        SeekBar slider = sliders.get(sliders.size() - 1);
        // A tap at a quarter of the slider's width must give a brightness between 0.1 and 0.5, and
        // the window's screenBrightness must then match it within 0.001.
        ShelfReader.tap(r.reader, slider, 0.25f, 0.5f);
        float bright = ConfigMgr.getInstance().getReadConfig().mBrightness;
        assertTrue(String.valueOf(bright), bright > 0.1f && bright < 0.5f);
        assertEquals(bright, r.reader.getWindow().getAttributes().screenBrightness, 0.001f);

        assertFalse(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        TextView[] eyes = eyes(r);
        ShelfReader.tap(r.reader, eyes[1], 0.5f, 0.5f);
        assertTrue(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        r.screenshot("reader-brightness");

        r.key(android.view.KeyEvent.KEYCODE_BACK);
        ShelfReader.tap(r.reader, eyes(r)[0], 0.5f, 0.5f);
        assertFalse(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        eyes(r)[0].performLongClick();
        // Idling lets the long press start its activity before the shadow is asked for the next
        // started one.
        ShelfReader.idle();
        assertEquals(ActivitySettingProtectEyes.class.getName(),
                Shadows.shadowOf(r.reader).getNextStartedActivity().getComponent().getClassName());
    }

    /** The eye buttons shown: the menu's top-bar one, then the brightness window's. */
    private static TextView[] eyes(ShelfReader r) {
        // An eye button whose parent is a FrameLayout counts as the top-bar one, and any other as
        // the window's. If several match, the last one wins, and either slot stays null if none is
        // found.
        TextView top = null, window = null;
        for (TextView eye : ShelfReader.findAll(r.reader.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (r.reader.getString(R.string.win_eye_protect).equals(String.valueOf(eye.getText()))) {
                if (eye.getParent() instanceof FrameLayout) {
                    top = eye;
                } else {
                    window = eye;
                }
            }
        }
        return new TextView[]{top, window};
    }
}
