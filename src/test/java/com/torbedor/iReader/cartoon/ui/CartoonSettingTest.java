/*
 * One test picks scrolling in the read menu's more menu and checks that the pages show in the list
 * view rather than the pager. It then leaves the reader, which answers the keep-on-shelf dialog,
 * opens the comic again from its shelf cover, and checks that the list view is still chosen.
 */
package com.torbedor.iReader.cartoon.ui;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torbedor.iReader.app.APP;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartoonSettingTest {

    /** The read menu's more: scrolling shows the comic's pages in a list, which it keeps when it is read again. */
    @Test
    public void scrollingIsChosenInTheMoreMenuAndKeptForTheComic() throws Exception {
        ComicReader app = new ComicReader();
        ActivityController<ActivityCartoon> controller = app.read();
        ActivityCartoon reader = controller.get();
        View page = ComicReader.shown(reader, 1, 1);
        ComicReader.touch(reader, page, 0.5f, 0.5f);
        // Both menu entries are found by their shown text, so tap waits for each to appear before
        // clicking it.
        ComicReader.tap(reader.getWindow().getDecorView(), APP.getString(R.string.menu_read_more));
        ComicReader.tap(reader.getWindow().getDecorView(), APP.getString(R.string.win_effect_3));
        StartApp.waitUntil(() -> scrolling(reader));
        StartApp.screenshot(reader, "target/comic-scrolling.png");
        assertTrue("the pages in a list", scrolling(reader));

        // Leaving keeps the comic on the shelf, which tapOnShelf needs in order to find its cover.
        app.leave(controller);
        ActivityCartoon again = app.tapOnShelf().get();
        StartApp.waitUntil(() -> scrolling(again));
        assertTrue("the pages in a list again", scrolling(again));
    }

    private static boolean scrolling(ActivityCartoon reader) {
        // Both views are checked, because the list showing alone could also mean the pager is
        // still visible.
        return reader.findViewById(R.id.cartoon_content_lv).isShown() && !reader.findViewById(R.id.cartoon_content_vp).isShown();
    }
}
