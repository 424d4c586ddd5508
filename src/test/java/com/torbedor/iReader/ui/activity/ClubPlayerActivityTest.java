/*
 * Opens a shelved album in the player for a signed-in user and checks the chapter list against the
 * Listening fixture: the count must equal CHAPTERS.length, item 3 must equal CHAPTERS[3], and the
 * album name must be shown as text.
 */
package com.torbedor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.torbedor.iReader.voice.Listening;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClubPlayerActivityTest {

    /** The album on the shelf opens in the player, which lists its chapters from the server. */
    @Test
    public void albumOnTheShelfOpensInThePlayerWithItsChapters() throws Exception {
        Activity shelf = Listening.signedInWithAlbum("13800000021");
        Listening.shelveAlbum(shelf);
        ClubPlayerActivity player = Listening.openFromShelf(shelf);
        // The screenshot is saved before the assertions, so it exists even when one of them fails.
        StartApp.screenshot(player, "target/voice-player.png");
        ListView chapters = player.findViewById(R.id.club_player_chapters);
        assertEquals(Listening.CHAPTERS.length, chapters.getCount());
        assertEquals(Listening.CHAPTERS[3], chapters.getItemAtPosition(3));
        assertTrue(Listening.text(player, Listening.ALBUM_NAME) != null);
    }
}
