/*
 * Drives store pages through their JavaScript bridge to download books and free-chapter packs,
 * then checks the files on disk, the reader's page text and the order page that a priced book
 * reaches. Each test starts from StoreBookTest.start(), and the pack tests go through
 * downloadFreeChapters, which issues the download from a book's detail page and returns the reader
 * the shelf started. Serial EPUB tests use StartApp.waitUntil because their page text, later
 * chapters and tokens appear only after the reader is returned.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PackAndBatchDownloadTest {

    /** A book page's "Download free chapters": the pack of an online book's chapters comes at once and the book opens at its first. */
    @Test
    public void anOnlineBooksFreeChaptersComeAsOnePackAndTheBookOpens() throws Exception {
        Activity shelf = StoreBookTest.start();
        ShelfReader reader = downloadFreeChapters(shelf, 30001, "\"BookId\":30001");
        // The page text is the failure message, so a failing run shows what the reader opened
        // instead.
        assertTrue(reader.page.mCore.getPageContent(), reader.page.mCore.getPageContent().contains("The wind came over Gull Point"));
        // Chapter files 1 and 2 already exist once the reader shows, so they came with the pack.
        assertTrue("the pack holds the later chapters", FILE.isExist(PATH.getChapPathName(30001, 1)) && FILE.isExist(PATH.getChapPathName(30001, 2)));
        reader.screenshot("pack-download");
    }

    /** A serial EPUB's free chapters as a pack: the first opens, the others and their tokens follow in the background; the priced one is left. */
    @Test
    public void aSerialEpubsFreeChaptersComeWithTheirTokensAndThePricedOneIsLeft() throws Exception {
        Activity shelf = StoreBookTest.start();
        // Serial EPUBs name the id with the key bookId, unlike the BookId of the online book
        // above.
        ShelfReader reader = downloadFreeChapters(shelf, 30007, "\"bookId\":30007");
        StartApp.waitUntil(() -> reader.page.mCore.getPageContent().contains("Every night at eleven"));
        assertTrue(reader.page.mCore.getPageContent(), reader.page.mCore.getPageContent().contains("Every night at eleven"));
        // The token of chapter 2 is the last thing waited for; chapter 3 is the priced one and
        // must stay absent.
        StartApp.waitUntil(() -> FILE.isExist(DrmPaths.getSerialEpubDrmExpandPath(30007, 2)));
        assertTrue("the second chapter and its token", FILE.isExist(PATH.getSerialEpubChapPathName(30007, 2)) && FILE.isExist(DrmPaths.getSerialEpubDrmExpandPath(30007, 2)));
        assertFalse("the priced chapter", FILE.isExist(PATH.getSerialEpubChapPathName(30007, 3)));
    }

    /** The shelf's record of the whole EPUB outlives its file: the free chapters still come and the book opens. */
    @Test
    public void aSerialEpubWhoseWholeFileIsGoneStillComesAsAPack() throws Exception {
        Activity shelf = StoreBookTest.start();
        // A shelf row for the whole EPUB with book id 30007 is inserted with no file at its path,
        // so the pack download meets a record whose file is gone.
        BookItem whole = new BookItem();
        whole.mFile = PATH.getBookDir() + "Lanterns of the Salt Marsh.epub";
        whole.mName = "Lanterns of the Salt Marsh";
        whole.mBookID = 30007;
        whole.mType = 5;
        DBAdapter.getInstance().insertBook(whole);
        // Same id and key as the previous test; passing shows the stale row neither blocks the
        // download nor the opening.
        ShelfReader reader = downloadFreeChapters(shelf, 30007, "\"bookId\":30007");
        StartApp.waitUntil(() -> reader.page.mCore.getPageContent().contains("Every night at eleven"));
        assertTrue(reader.page.mCore.getPageContent(), reader.page.mCore.getPageContent().contains("Every night at eleven"));
    }

    /** A channel page's "Download all": its free book downloads onto the shelf, its priced one stops at its order page, unpaid. */
    @Test
    public void aChannelsBatchDownloadsTheFreeBookAndStopsThePricedOneAtItsOrderPage() throws Exception {
        Activity shelf = StoreBookTest.start();
        StorePage channel = StorePage.storeTab(shelf);
        // The channel page's address is the store tab's URL with PR2688 replaced by PR2690.
        StorePage romance = StorePage.load(channel.url.replace("PR2688", "PR2690"));
        // The command comes from the other channel page but is sent through the store tab's
        // bridge, bound to the shelf's decor view.
        channel.bridge(shelf.getWindow().getDecorView()).do_command(romance.command("Download all", "batchDownload"));
        StorePage.shelved("Letters from the Orchard.ebk3");
        // Peeking leaves the started activity queued for the get on the next line.
        StartApp.waitUntil(() -> Shadows.shadowOf(shelf).peekNextStartedActivityForResult() != null);
        Intent order = Shadows.shadowOf(shelf).getNextStartedActivityForResult().intent;
        assertEquals(ActivityFee.class.getName(), order.getComponent().getClassName());
        // feeInfo holds the order page's HTML; its whole-book price line shows the priced book
        // stopped there.
        assertTrue(order.getStringExtra("feeInfo"), order.getStringExtra("feeInfo").contains("<p>The whole book · 200 coins</p>"));
        // No file for the priced book means nothing was downloaded unpaid.
        assertFalse(FILE.isExist(PATH.getBookPath("Seven Clocks of Vell Street.ebk3")));
    }

    /**
     * The detail page's address is cut from the Details command by a regex keeping only the value
     * of its "Data" field, so text like {"Data":"x"} yields x; naming is the JSON fragment with
     * the id that the download command carries.
     */
    static ShelfReader downloadFreeChapters(Activity shelf, int bookId, String naming) throws Exception {
        StorePage channel = StorePage.storeTab(shelf);
        StorePage detail = StorePage.load(channel.command("Details", "Book.Detail&bid=" + bookId).replaceAll(".*\"Data\":\"([^\"]*)\".*", "$1"));
        channel.bridge(shelf.getWindow().getDecorView()).do_command(detail.command("Download free chapters", naming));
        // The reader is the one the shelf started, returned after shown() so the caller can read
        // its page.
        return ShelfReader.started(shelf).shown();
    }
}
