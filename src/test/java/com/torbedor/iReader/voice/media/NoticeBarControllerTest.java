/*
 * Checks the media notification that the audio service posts while an album plays, reading it back
 * from Robolectric's shadow NotificationManager under the VoiceService.SERVICE_FLAG_VOICE id. The
 * test starts playback from the player screen and checks the notification's title, text and
 * content intent. It then fires the notification's action PendingIntents by title through press,
 * each time waiting until the player and the reposted notification agree. notification() runs
 * pending service commands before each read, so every helper sees the state after the last
 * command. Exit comes last because it removes the notification, after which there is nothing left
 * to press.
 */
package com.torbedor.iReader.voice.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.Listening;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoticeBarControllerTest {

    /** The playing album shows in the notification, whose buttons pause, play again and exit, and whose tap opens the player. */
    @Test
    public void playingAlbumShowsInTheNotificationWhichPausesPlaysAndExits() throws Exception {
        Activity shelf = Listening.signedInWithAlbum("13800000023");
        Listening.shelveAlbum(shelf);
        ClubPlayerActivity player = Listening.openFromShelf(shelf);
        Listening.tap(player, player.findViewById(R.id.club_player_play));
        // Playing and posting the notification happen separately, so the wait needs both before
        // the notification is read.
        StartApp.waitUntil(() -> Listening.player() != null && Listening.player().isPlaying() && notification() != null);
        Notification shown = notification();
        assertNotNull("the notification shows the album", shown);
        assertEquals(Listening.ALBUM_NAME, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Listening.CHAPTERS[0], shown.extras.getString(Notification.EXTRA_TEXT));
        // The content intent is a PendingIntent, and its shadow exposes the Intent it wraps, which
        // must target the player screen.
        assertEquals(ClubPlayerActivity.class.getName(),
                Shadows.shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing albumId extra fails the match instead of
        // throwing.
        assertEquals(Listening.ALBUM, Shadows.shadowOf(shown.contentIntent).getSavedIntent().getIntExtra("albumId", 0));

        press("Pause");
        // The first action's title turning to Play shows that the notification was posted again
        // with the paused state, so the wait covers both the player and the notification.
        StartApp.waitUntil(() -> !Listening.player().isPlaying() && "Play".equals(button(0)));
        assertFalse(Listening.player().isPlaying());
        assertEquals("Play", button(0));

        press("Play");
        StartApp.waitUntil(() -> notification() != null && Listening.player().isPlaying());
        assertTrue(Listening.player().isPlaying());

        // Exit must both stop playback and remove the notification entirely, which the wait and
        // the two checks below confirm.
        press("Exit");
        StartApp.waitUntil(() -> notification() == null);
        assertFalse(Listening.player().isPlaying());
        assertEquals(null, notification());
    }

    /** The notification of the audio service as the system shows it, once the app's service commands have run. */
    static Notification notification() {
        Listening.services();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(manager).getNotification(VoiceService.SERVICE_FLAG_VOICE);
    }

    /**
     * Title of the action at the given index, or null while no notification is posted; an index
     * past the actions throws.
     */
    static String button(int index) {
        Notification shown = notification();
        return shown == null ? null : String.valueOf(shown.actions[index].title);
    }

    /** A tap on the notification's button of that title. */
    static void press(String title) throws Exception {
        // Titles are CharSequences, so they are compared through String.valueOf; if no title
        // matches, the AssertionError names the missing button.
        for (Notification.Action action : notification().actions) {
            if (title.equals(String.valueOf(action.title))) {
                // Sends the PendingIntent as the system would on a tap; callers wait for its
                // effect themselves.
                action.actionIntent.send();
                StartApp.waitUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no button " + title);
    }
}
