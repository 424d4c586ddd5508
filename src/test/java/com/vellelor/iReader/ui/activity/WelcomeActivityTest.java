/*
 * Launches the app through StartApp.launch, which follows the screens to the bookshelf, and checks
 * what that screen shows. Views are looked up by walking the window's tree with find. The second
 * test first cuts the network, then passes sign-in extras in the launch intent and looks for the
 * failure toast.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /** From the launcher, past the welcome screen and the first-start guide, to the empty shelf; a tab press shows that tab. */
    @Test
    public void startReachesTheEmptyShelfAndTabsSwitch() throws Exception {
        Activity shown = StartApp.launch();
        assertTrue(shown instanceof ActivityBookShelf);
        View root = shown.getWindow().getDecorView();
        View emptyShelf = find(root, TextView.class, shown.getString(R.string.bookshelf_none_book_tip));
        assertNotNull("the empty shelf's hint", emptyShelf);
        assertTrue(emptyShelf.isShown());

        NightAnimateMainTabFrameLayout tabs = find(root, NightAnimateMainTabFrameLayout.class, null);
        // With four tabs, index 3 is the last one, which the check below names the mine tab.
        assertEquals(4, tabs.getTabCount());
        tabs.getTabView(3).performClick();
        // The tab switch is applied on the main looper later, so the static position is polled,
        // with the looper run, for up to StartApp.WAIT_MS (20 s).
        StartApp.waitUntil(() -> MainTabConfig.sPosition == 3);
        assertEquals(3, MainTabConfig.sPosition);
        // isShown is false once any ancestor is not visible, so the hidden hint shows the shelf's
        // content was switched away.
        assertFalse("the shelf is hidden behind the mine tab", emptyShelf.isShown());
    }

    /** Another app hands over a sign-in (its user id and auth code) while the device is offline: the sign-in fails with its message, and the start still reaches the shelf. */
    @Test
    public void aSignInHandedOverOfflineFailsAndTheStartReachesTheShelf() throws Exception {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info makes the shadowed ConnectivityManager report no connection.
        Shadows.shadowOf(network).setActiveNetworkInfo(null);
        Activity shown = StartApp.launch(new Intent(Intent.ACTION_VIEW).putExtra("alipay_user_id", "2088001").putExtra("auth_code", "c0de"));
        assertTrue(shown instanceof ActivityBookShelf);
        assertTrue(ShadowToast.showedToast(shown.getString(R.string.alipay_login_failed)));
    }

    /**
     * Searches depth-first, parent before children, and returns the first view of the type whose
     * text equals text; a null text matches any view of the type. When text is given the view is
     * cast to TextView, so type must be a TextView type. Gives null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type, CharSequence text) {
        if (type.isInstance(view) && (text == null || text.toString().equals(String.valueOf(((TextView) view).getText())))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
