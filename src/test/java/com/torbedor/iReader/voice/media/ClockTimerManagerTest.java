/*
 * Drives the player screen under Robolectric to check the speed button and the sleep timer end to
 * end. The test opens the player from the shelf and taps speed once. It then checks the shared
 * VoicePlayer singleton's speed and the button label. Next it starts playback, arms the timer with
 * one tap and moves the main looper's fake clock across the timer's end. Playback has to be
 * running before the timer is armed, or the later isPlaying checks would prove nothing.
 */
package com.torbedor.iReader.voice.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;

import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.Listening;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockTimerManagerTest {

    /** The player's speed button sets the player's speed; its sleep timer pauses the chapter when the time is up. */
    @Test
    public void speedAndSleepTimerFromThePlayer() throws Exception {
        Activity shelf = Listening.signedInWithAlbum("13800000028");
        Listening.shelveAlbum(shelf);
        ClubPlayerActivity player = Listening.openFromShelf(shelf);
        Button speed = player.findViewById(R.id.club_player_speed);
        Button timer = player.findViewById(R.id.club_player_timer);

        Listening.tap(player, speed);
        // Runs the service commands the tap queued, so the new speed has reached VoicePlayer
        // before it is read.
        Listening.services();
        // A delta of 0 demands an exact float match, which holds because 1.25 is exactly
        // representable.
        assertEquals(1.25f, VoicePlayer.getInstance().getSpeed(), 0f);
        assertEquals("倍速 1.25x", speed.getText().toString());

        Listening.tap(player, player.findViewById(R.id.club_player_play));
        StartApp.waitUntil(() -> Listening.player() != null && Listening.player().isPlaying());
        Listening.tap(player, timer);
        assertEquals("15分钟后关闭", timer.getText().toString());
        StartApp.screenshot(player, "target/voice-timer.png");

        // Fourteen minutes stays short of the fifteen on the label, so playback must still be
        // running.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertTrue("still playing before the time is up", Listening.player().isPlaying());
        // One more minute and a second passes the fifteen-minute mark by one second, so the
        // timer's callback on the main looper has run.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1).plusSeconds(1));
        assertFalse(Listening.player().isPlaying());
        assertEquals("定时结束，关闭语音朗读", ShadowToast.getTextOfLatestToast());
        assertEquals("定时关闭", timer.getText().toString());
    }
}
