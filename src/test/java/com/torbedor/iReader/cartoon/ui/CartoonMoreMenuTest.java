/*
 * Two tests drive the comic reader that a ComicReader opens from the store page, each first
 * waiting until page 1 of chapter 1 is drawn. One sends its own down, move and up events, with the
 * moves wandering a few pixels, and checks that the read menu appears. The other opens the share
 * menu from the read menu and checks the intent that the reader starts: a chooser wrapping an
 * image send that carries a stream.
 */
package com.torbedor.iReader.cartoon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.StorePage;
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
public class CartoonMoreMenuTest {

    /** A tap whose finger shakes a few pixels on the page opens the read menu, as a still tap does. */
    @Test
    public void aTapWithAShakingFingerOpensTheReadMenu() throws Exception {
        ComicReader app = new ComicReader();
        ActivityController<ActivityCartoon> reader = app.read();
        View page = ComicReader.shown(reader.get(), 1, 1);
        View root = reader.get().getWindow().getDecorView();
        String share = APP.getString(R.string.win_hl_share);
        // The share text shows only once the read menu is open, so checking that it is absent
        // first makes the later check prove that this tap opened the menu.
        assertNull("no read menu yet", ComicReader.shownText(root, share));
        int[] at = new int[2];
        page.getLocationInWindow(at);
        // The page's centre in window coordinates: a page at (0, 100) sized 1080 by 1600 gives
        // (540, 900).
        float x = at[0] + page.getWidth() / 2f, y = at[1] + page.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        reader.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each offset is taken from the down point and does not add up, so the finger is never
        // more than 4 px away from where it went down.
        int[][] shake = {{4, 0}, {0, 4}, {-4, 0}, {0, -4}, {4, 0}, {0, 4}};
        for (int i = 0; i < shake.length; i++) {
            // The six moves come 10 ms apart, at now + 10 through now + 60.
            reader.get().dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * (i + 1), MotionEvent.ACTION_MOVE, x + shake[i][0], y + shake[i][1], 0));
        }
        // The up comes at now + 80, back on the down point.
        reader.get().dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        StartApp.waitUntil(() -> ComicReader.shownText(root, share) != null);
        assertNotNull("the read menu", ComicReader.shownText(root, share));
    }

    /** The read menu's share opens the comic's share menu, whose share sends the page shown, as a picture, to the app that the reader picks. */
    @Test
    public void theShareMenuSharesThePageShown() throws Exception {
        ComicReader app = new ComicReader();
        ActivityController<ActivityCartoon> reader = app.read();
        View page = ComicReader.shown(reader.get(), 1, 1);
        ComicReader.touch(reader.get(), page, 0.5f, 0.5f);
        String share = APP.getString(R.string.win_hl_share);
        ComicReader.tap(reader.get().getWindow().getDecorView(), share);
        StartApp.screenshot(reader.get(), "target/comic-share-menu.png");
        // The menu's item, below the top bar's button of the same name.
        TextView item = null;
        for (TextView view : StorePage.views(reader.get().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            // Keeps the last shown TextView with the share text rather than the first, which is
            // how the menu's item is chosen over the top bar's button.
            item = view.isShown() && share.equals(String.valueOf(view.getText())) ? view : item;
        }
        item.performClick();
        StartApp.waitUntil(() -> Shadows.shadowOf(reader.get()).peekNextStartedActivity() != null);
        // Unlike the peek in the wait above, this call takes the intent off the queue of started
        // activities.
        Intent chooser = Shadows.shadowOf(reader.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as its extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertNotNull("the page's picture", send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
