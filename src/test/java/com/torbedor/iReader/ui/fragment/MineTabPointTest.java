/*
 * Stores one community reply for a signed-in user through MessageEndpoints, then starts the app
 * and waits for the red point on the mine tab to become visible.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.local.LocalScreen;
import com.torbedor.iReader.thirdplatform.push.MessageScreens;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stubs.server.MessageEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineTabPointTest {

    /** A signed-in user gets a reply; at the next start the shelf's count of new messages puts the red point on the mine tab. */
    @Test
    public void aNewMessageCountShowsTheMineTabsRedPoint() throws Exception {
        MessageScreens.signedIn("13800000026");
        // The message is sent before the launch, so the count the shelf reads at start already
        // includes it.
        MessageEndpoints.send(Account.getInstance().getUserName(), "message", "community", "A reply", "", 1000L);

        Activity shelf = StartApp.launch();
        NightAnimateMainTabFrameLayout tabs = LocalScreen.find(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class, null);
        // Tab 3 is the mine tab, and its second child is the red point view.
        View point = ((ViewGroup) tabs.getTabView(3)).getChildAt(1);
        StartApp.waitUntil(() -> point.getVisibility() == View.VISIBLE);
        StartApp.screenshot(shelf, "target/mine-tab-point.png");
        assertEquals(View.VISIBLE, point.getVisibility());
    }
}
