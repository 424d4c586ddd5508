/*
 * Signs in, shelves an album and opens it in the player through the Listening helpers, then taps a
 * priced chapter. The player must start the fee activity for album 70001, chapter 3, and play
 * nothing; once the page closes and the server marks that chapter paid, play must start.
 */
package voice.fee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.cloud3.ui.CloudFragmentTest;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.Listening;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import stubs.server.AudioEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeeResultDispatcherTest {

    /** A priced chapter stops at its order page, unpaid, and plays nothing; once bought (the test's own call) it plays. */
    @Test
    public void pricedChapterStopsAtTheOrderPageUntilItIsBought() throws Exception {
        Activity shelf = Listening.signedInWithAlbum("13800000024");
        Listening.shelveAlbum(shelf);
        ClubPlayerActivity player = Listening.openFromShelf(shelf);

        // CHAPTERS[2] is the third entry, matching chapter=3 in the order URL and the 3 passed to
        // markPaid.
        Listening.tap(player, Listening.text(player, Listening.CHAPTERS[2]));
        StartApp.waitUntil(() -> Shadows.shadowOf(player).peekNextStartedActivity() != null);
        // Peeking leaves the intent queued in the shadow activity, so it can still be taken to
        // open the page.
        Intent order = Shadows.shadowOf(player).peekNextStartedActivity();
        assertTrue(order.getStringExtra("feeUrl").contains("/voice/order?album=70001&chapter=3"));
        Activity page = LoginActivityTest.next(player, ActivityFee.class);
        StartApp.screenshot(page, "target/voice-order.png");
        // A player that was never created counts as not playing.
        assertTrue("nothing plays", Listening.player() == null || !Listening.player().isPlaying());

        page.finish();
        LoginActivityTest.closed(page);
        CloudFragmentTest.resume(player);
        // The purchase is recorded directly on the server for the user name Account holds now, not
        // through the order page.
        AudioEndpoints.markPaid(Account.getInstance().getUserName(), Listening.ALBUM, 3);
        Listening.tap(player, player.findViewById(com.vellelor.xincao.midu.R.id.club_player_play));
        StartApp.waitUntil(() -> Listening.player() != null && Listening.player().isPlaying());
        assertTrue(Listening.player().isPlaying());
        assertEquals(Listening.CHAPTERS[2], Listening.text(player, Listening.CHAPTERS[2]).getText().toString());
    }
}
