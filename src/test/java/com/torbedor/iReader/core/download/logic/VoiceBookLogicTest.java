/*
 * Downloads one album chapter from the player's download page, stops the backend, and plays that
 * chapter from the download list. The test checks that the media player's data source is the
 * chapter's file on the device. strip() finds the download list's tab strip and returns null until
 * one exists, so waitUntil can poll on it.
 */
package com.torbedor.iReader.core.download.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.voice.Listening;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceBookLogicTest {

    /** The download list's tabs, downloaded on the left. */
    static SlidingTabStrip strip(Activity activity) {
        // Listening.all collects every matching view into the fresh list; only the first strip
        // found is used.
        ArrayList<SlidingTabStrip> strips = Listening.all(activity.getWindow().getDecorView(), SlidingTabStrip.class, new ArrayList<SlidingTabStrip>());
        return strips.isEmpty() ? null : strips.get(0);
    }

    /** Chapters picked on the player's download page download; from the download list one plays with the backend stopped. */
    @Test
    public void downloadedChapterPlaysFromTheDownloadListWithTheBackendStopped() throws Exception {
        Activity shelf = Listening.signedInWithAlbum("13800000027");
        Listening.shelveAlbum(shelf);
        ClubPlayerActivity player = Listening.openFromShelf(shelf);
        Listening.tap(player, player.findViewById(R.id.club_player_download));
        // The player starts the selections page as an ActivityContainer; Robolectric only records
        // the start, so LoginActivityTest.next builds the activity from that request.
        StartApp.waitUntil(() -> Shadows.shadowOf(player).peekNextStartedActivity() != null);
        Activity selections = LoginActivityTest.next(player, ActivityContainer.class);
        StartApp.waitUntil(() -> Listening.text(selections, Listening.CHAPTERS[0]) != null);
        Listening.tap(selections, Listening.text(selections, Listening.CHAPTERS[0]));
        Thread.sleep(600);
        Listening.tap(selections, selections.findViewById(R.id.tv_selections_buy_for_download));
        // The album, 1 and 26 are the same values that the final path check uses for
        // getResourcePath and createPath.
        StartApp.waitUntil(() -> BatchDownloaderManager.instance().isDownloaded(Listening.ALBUM, 1, 26));
        assertTrue("the chapter is on the device", BatchDownloaderManager.instance().isDownloaded(Listening.ALBUM, 1, 26));

        // With the backend stopped, the chapter cannot be fetched over the network, so playing it
        // shows it comes from the device.
        BackendServer.stop();
        Thread.sleep(600);
        Listening.tap(selections, Listening.text(selections, "下载"));
        StartApp.waitUntil(() -> strip(selections) != null);
        // The tap at 0.25f targets the downloaded tab, which sits on the left of the strip.
        Listening.tap(selections, strip(selections), 0.25f);
        StartApp.waitUntil(() -> Listening.text(selections, Listening.ALBUM_NAME) != null);
        StartApp.screenshot(selections, "target/voice-downloads.png");
        Listening.tap(selections, Listening.text(selections, Listening.ALBUM_NAME));
        StartApp.waitUntil(() -> Listening.text(selections, Listening.CHAPTERS[0]) != null);
        Listening.tap(selections, Listening.text(selections, Listening.CHAPTERS[0]));
        StartApp.waitUntil(() -> Shadows.shadowOf(selections).peekNextStartedActivity() != null);
        ClubPlayerActivity offline = (ClubPlayerActivity) LoginActivityTest.next(selections, ClubPlayerActivity.class);
        // The player may not exist yet when the chapter is tapped, so the test polls until it
        // exists and is playing.
        StartApp.waitUntil(() -> Listening.player() != null && Listening.player().isPlaying());
        assertTrue("the device's player plays", Listening.player().isPlaying());
        // The shadow player's data source is read through reflection; it must equal the downloaded
        // chapter's path and not a remote address.
        assertEquals(VoiceDownloadManager.instance().createPath(26).getResourcePath(String.valueOf(Listening.ALBUM), 1),
                ReflectionHelpers.getField(Shadows.shadowOf(Listening.player()).getDataSource(), "dataSource"));
        StartApp.screenshot(offline, "target/voice-offline.png");
    }
}
