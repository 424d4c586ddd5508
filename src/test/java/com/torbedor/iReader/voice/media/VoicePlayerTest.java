/*
 * Exercises playback from the shelf's album: play, pause, next, previous and seek. Each step
 * checks the button labels and the Android MediaPlayer that Listening.player() returns. A chapter
 * change is detected by that instance changing, so the test keeps the previous instance and waits
 * until a different one is playing. source reads the data source that Robolectric's shadow
 * recorded for a MediaPlayer, which shows which chapter address was requested.
 */
package com.torbedor.iReader.voice.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.Button;

import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.Listening;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoicePlayerTest {

    /** From the shelf's album: the player plays the first chapter from the server, pauses, plays the next one, goes back and seeks. */
    @Test
    public void playsPausesGoesToTheNextAndBackAndSeeks() throws Exception {
        Activity shelf = Listening.signedInWithAlbum("13800000022");
        Listening.shelveAlbum(shelf);
        ClubPlayerActivity player = Listening.openFromShelf(shelf);
        Button play = player.findViewById(R.id.club_player_play);

        Listening.tap(player, play);
        StartApp.waitUntil(() -> Listening.player() != null && Listening.player().isPlaying());
        assertTrue("the device's player plays", Listening.player().isPlaying());
        // The address must end with album 70001, chapter 1 and the signed-in user's name in that
        // order, so the query layout is part of the check.
        assertTrue(source(Listening.player()).endsWith("album=70001&chapter=1&usr=" + com.torbedor.iReader.account.Account.getInstance().getUserName()));
        assertEquals("暂停", play.getText().toString());
        StartApp.screenshot(player, "target/voice-playing.png");

        Listening.tap(player, play);
        StartApp.waitUntil(() -> !Listening.player().isPlaying());
        assertFalse(Listening.player().isPlaying());
        assertEquals("播放", play.getText().toString());

        // Kept so the wait below can tell the next chapter's player from this one.
        MediaPlayer first = Listening.player();
        Listening.tap(player, player.findViewById(R.id.club_player_next));
        StartApp.waitUntil(() -> Listening.player() != first && Listening.player().isPlaying());
        assertTrue(source(Listening.player()).contains("chapter=2"));
        assertEquals(Listening.CHAPTERS[1], ((android.widget.TextView) player.findViewById(R.id.club_player_chapter)).getText().toString());

        MediaPlayer second = Listening.player();
        Listening.tap(player, player.findViewById(R.id.club_player_prev));
        StartApp.waitUntil(() -> Listening.player() != second && Listening.player().isPlaying());
        assertTrue(source(Listening.player()).contains("chapter=1"));

        // The bounds below put the middle at 600,000 ms, so the chapter is taken to run about
        // 1,200,000 ms, twenty minutes.
        Listening.tap(player, player.findViewById(R.id.club_player_seek), 0.5f);
        StartApp.waitUntil(() -> Listening.player().getCurrentPosition() >= 600000);
        // The range allows about a minute of play after the seek, and the wait above already
        // guarantees the lower bound.
        assertTrue("seeks to the middle", Listening.player().getCurrentPosition() >= 590000 && Listening.player().getCurrentPosition() < 660000);
        assertTrue(Listening.player().isPlaying());
    }

    /** The address or file that the device's player plays. */
    static String source(MediaPlayer player) {
        // The shadow's getDataSource returns a holder object whose field dataSource holds the
        // string, so it is read by reflection.
        return ReflectionHelpers.getField(Shadows.shadowOf(player).getDataSource(), "dataSource");
    }
}
