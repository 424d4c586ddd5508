/*
 * Opens the shelf's add menu first from the toolbar and then from the menu key, and each time
 * checks that a dialog showing the menu's items appears. From the first menu, the Wi-Fi item must
 * start WifiSendActivity.
 */
package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;

import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.vellelor.iReader.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfAddMenuTest {

    /** The toolbar's add item and the menu key open the add menu; its Wi-Fi item opens the transfer screen. */
    @Test
    public void addMenuOpensFromTheToolbarAndTheMenuKey() throws Exception {
        ActivityBookShelf shelf = (ActivityBookShelf) StartApp.launch();
        ShelfScreen.tap(shelf.getWindow().getDecorView(), "添加");
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        StartApp.screenshot(menu.getWindow(), "target/shelf-add-menu.png");
        ShelfScreen.tap(menu.getWindow().getDecorView(), "WLAN传书");
        // getNextStartedActivity only reads the intent the shelf sent; no activity is launched
        // from it.
        assertEquals(WifiSendActivity.class.getName(), Shadows.shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());

        // A full key press is dispatched to the activity, down and then up.
        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The menu key opens a new dialog; waiting for one other than the first keeps the checks
        // below off the menu the toolbar opened.
        StartApp.waitUntil(() -> ShadowDialog.getLatestDialog() != menu);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertNotNull(ShelfScreen.find(again.getWindow().getDecorView(), android.widget.TextView.class, "本机导入"));
    }
}
