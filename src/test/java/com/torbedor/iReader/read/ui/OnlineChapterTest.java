package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReader.StartApp;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineChapterTest {

    /** A book read online from its store page: its first chapter comes with the book's header and opens; the next comes as the reader turns to it. */
    @Test
    public void theNextChapterDownloadsAsTheReaderReachesIt() throws Exception {
        ShelfReader reader = readOnline(StoreBookTest.start(), 30001);
        assertTrue(reader.page.mCore.getPageContent(), reader.page.mCore.getPageContent().contains("The wind came over Gull Point"));
        String book = PATH.getBookPath("The Lighthouse at Gull Point.ebk3");
        turnUntil(reader, () -> reader.page.mCore.getPageContent().contains("Past midnight she saw it"));
        assertTrue(reader.page.mCore.getPageContent(), reader.page.mCore.getPageContent().contains("Past midnight she saw it"));
        assertTrue("the chapter is kept in the book", core.hasChap(book, 1));
        reader.screenshot("online-chapter");
    }

    /** A serial EPUB read online: its head, chapter list and resources come first, then its chapters, each with its DRM token, the next as the reader reaches it. */
    @Test
    public void aSerialEpubGetsItsNextChapterWithItsTokenAsTheReaderReachesIt() throws Exception {
        ShelfReader reader = readOnline(StoreBookTest.start(), 30007);
        StartApp.waitUntil(() -> reader.page.mCore.getPageContent().contains("Every night at eleven"));
        assertTrue(reader.page.mCore.getPageContent(), reader.page.mCore.getPageContent().contains("Every night at eleven"));
        turnUntil(reader, () -> reader.page.mCore.getPageContent().contains("When the tide fell"));
        assertTrue(reader.page.mCore.getPageContent(), reader.page.mCore.getPageContent().contains("When the tide fell"));
        assertTrue("its token is kept", FILE.isExist(DrmPaths.getSerialEpubDrmExpandPath(30007, 2)));
        assertFalse("a priced chapter is not fetched ahead", FILE.isExist(PATH.getSerialEpubChapPathName(30007, 3)));
        reader.screenshot("serial-epub");
    }

    /** Turns the reader's pages on until done; each turn waits for its page, or for done. */
    static void turnUntil(ShelfReader reader, BooleanSupplier done) throws InterruptedException {
        for (int turns = 0; turns < 20 && !done.getAsBoolean(); turns++) {
            String before = reader.page.mCore.getPageContent();
            reader.tapPage(0.9f);
            StartApp.waitUntil(() -> done.getAsBoolean() || !before.equals(reader.page.mCore.getPageContent()));
        }
    }

    /** On the store tab, a book's page, and its Read online: the reader that opens with the book's first chapter. */
    static ShelfReader readOnline(Activity shelf, int bookId) throws Exception {
        StorePage channel = StorePage.storeTab(shelf);
        StorePage detail = StorePage.load(channel.command("Details", "Book.Detail&bid=" + bookId).replaceAll(".*\"Data\":\"([^\"]*)\".*", "$1"));
        channel.bridge(shelf.getWindow().getDecorView()).do_command(detail.command("Read online", "\"FileId\":" + bookId));
        return ShelfReader.started(shelf).shown();
    }
}
