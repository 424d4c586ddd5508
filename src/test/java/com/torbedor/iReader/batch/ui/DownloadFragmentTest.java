/*
 * Drives a batch audio download from an album's player through to the download list. A latch holds
 * back the stub backend's audio endpoint, so both chapter tasks are still running when pause-all
 * is tapped. The latch opens only after that, and the paused tasks must stay unfinished. After the
 * delete and the restart, the test checks the manager singleton's task list and download state
 * against what the list shows.
 */
package com.torbedor.iReader.batch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.DownloadTask;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.voice.Listening;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadFragmentTest {

    /** Two chapters picked on the download page download as a batch; the download list pauses it all, deletes one, and starts the rest again. */
    @Test
    public void theDownloadListPausesDeletesAndResumesABatch() throws Exception {
        Activity shelf = Listening.signedInWithAlbum("13800000041");
        // The sounds come only once the test lets them, so that the batch is still downloading.
        CountDownLatch sounds = new CountDownLatch(1);
        // Each audio request blocks until the latch opens or 20 seconds pass, whichever comes
        // first, then returns 4096 zero bytes as audio/wav; the result of await is ignored, so a
        // request that times out still gets an answer.
        BackendServer.register("/voice/audio", request -> {
            sounds.await(20, TimeUnit.SECONDS);
            return new BackendServer.Response(200, "audio/wav", new byte[4096]);
        });
        Listening.shelveAlbum(shelf);
        ClubPlayerActivity player = Listening.openFromShelf(shelf);
        Listening.tap(player, player.findViewById(R.id.club_player_download));
        // The download button starts the selection page as a new activity, which the next line
        // takes up as an ActivityContainer.
        StartApp.waitUntil(() -> Shadows.shadowOf(player).peekNextStartedActivity() != null);
        Activity page = LoginActivityTest.next(player, ActivityContainer.class);
        StartApp.waitUntil(() -> Listening.text(page, Listening.CHAPTERS[0]) != null);
        for (int chapter = 0; chapter < 2; chapter++) {
            Listening.tap(page, Listening.text(page, Listening.CHAPTERS[chapter]));
            Thread.sleep(600);
        }
        Listening.tap(page, page.findViewById(R.id.tv_selections_buy_for_download));
        // Buying for download adds one task for each picked chapter, so the manager holds two.
        StartApp.waitUntil(() -> BatchDownloaderManager.instance().getTaskList().size() == 2);
        assertEquals(2, BatchDownloaderManager.instance().getTaskList().size());

        Thread.sleep(600);
        Listening.tap(page, Listening.text(page, "下载"));
        StartApp.waitUntil(() -> !Listening.all(page.getWindow().getDecorView(), SlidingTabStrip.class, new ArrayList<>()).isEmpty());
        // Tapping the first tab strip in the window switches to the download list, where the
        // pause-all label appears.
        Listening.tap(page, Listening.all(page.getWindow().getDecorView(), SlidingTabStrip.class, new ArrayList<>()).get(0), 0.75f);
        String pauseAll = page.getString(R.string.download_stop_all);
        StartApp.waitUntil(() -> Listening.text(page, pauseAll) != null);
        Listening.tap(page, Listening.text(page, pauseAll));
        // The audio is released only after pause-all, so the tasks cannot finish before they are
        // paused; in the other order they could complete, and the paused checks below would not
        // hold.
        sounds.countDown();
        StartApp.waitUntil(() -> Listening.text(page, page.getString(R.string.download_start_all)) != null);
        Thread.sleep(1000);
        StartApp.screenshot(page, "target/batch-paused.png");
        for (DownloadTask task : BatchDownloaderManager.instance().getTaskList()) {
            assertEquals("paused", 2, task.getStatus());
        }
        // Because the pause came before the release, neither chapter reports as downloaded.
        assertFalse(BatchDownloaderManager.instance().isDownloaded(Listening.ALBUM, 1, 26));
        assertFalse(BatchDownloaderManager.instance().isDownloaded(Listening.ALBUM, 2, 26));

        // The second chapter's row is deleted from the list; the first is started again.
        Listening.tap(page, row(page, Listening.CHAPTERS[1]).findViewById(R.id.iv_download_clear));
        StartApp.waitUntil(() -> Listening.text(page, Listening.CHAPTERS[1]) == null);
        // Deleting the row also removes its task from the manager, which leaves one task.
        assertEquals(1, BatchDownloaderManager.instance().getTaskList().size());
        Thread.sleep(600);
        Listening.tap(page, Listening.text(page, page.getString(R.string.download_start_all)));
        // The latch is already open, so the restarted chapter's audio comes back at once and that
        // chapter finishes; the deleted second chapter stays undownloaded.
        StartApp.waitUntil(() -> BatchDownloaderManager.instance().isDownloaded(Listening.ALBUM, 1, 26));
        assertTrue(BatchDownloaderManager.instance().isDownloaded(Listening.ALBUM, 1, 26));
        assertFalse(BatchDownloaderManager.instance().isDownloaded(Listening.ALBUM, 2, 26));
    }

    /** The list's row of the chapter. */
    private static View row(Activity page, String chapter) {
        // Climbs from the chapter's text view up through its parents until it reaches one that
        // holds a clear button, and takes that view as the row; the chapter's text must therefore
        // sit inside a row that has a clear button.
        View view = Listening.text(page, chapter);
        while (view.findViewById(R.id.iv_download_clear) == null) {
            view = (View) view.getParent();
        }
        return view;
    }
}
