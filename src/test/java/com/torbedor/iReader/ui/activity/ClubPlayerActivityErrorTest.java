/*
 * Checks the player's two error paths against the local backend server. With the server stopped,
 * opening the shelved album from its cover must end in a toast. After the server is restarted on
 * the same port, tapping a chapter without a sound file must show the network error tip and leave
 * playback stopped, with the play label on the button.
 */
package com.torbedor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.torbedor.iReader.voice.Listening;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClubPlayerActivityErrorTest {

    /** A chapter list that can't be fetched, and a chapter whose sound file the server lacks, each end in the app's message. */
    @Test
    public void unfetchedChaptersAndAMissingSoundFileEndInTheAppsMessages() throws Exception {
        Activity shelf = Listening.signedInWithAlbum("13800000025");
        Listening.shelveAlbum(shelf);
        // The server stops only after the album is shelved, so the player's chapter request fails;
        // the toast log is reset so the wait below sees only the new toast.
        BackendServer.stop();
        ShadowToast.reset();
        Thread.sleep(600);
        Listening.tap(shelf, Listening.cover(shelf));
        ClubPlayerActivity empty = (ClubPlayerActivity) com.torbedor.iReader.account.Login.ui.LoginActivityTest.next(shelf, ClubPlayerActivity.class);
        StartApp.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("章节请求错误", ShadowToast.getTextOfLatestToast());
        StartApp.screenshot(empty, "target/voice-list-error.png");
        empty.finish();

        // Restarts on the port the app already calls, so the later requests reach it again.
        BackendServer.start(BackendServer.port());
        ShadowToast.reset();
        ClubPlayerActivity player = Listening.openFromShelf(shelf);
        // Chapter 3 is the one tapped as lacking a sound file.
        Listening.tap(player, Listening.text(player, Listening.CHAPTERS[3]));
        StartApp.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(player.getString(R.string.online_net_error_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(Listening.player().isPlaying());
        assertEquals("播放", ((android.widget.Button) player.findViewById(R.id.club_player_play)).getText().toString());
        StartApp.screenshot(player, "target/voice-missing-sound.png");
    }
}
