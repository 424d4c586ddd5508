/*
 * Hands the running shelf a chapter-update push as a new intent and checks that the reader it
 * starts opens at the pushed chapter.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenAtChapterTest {

    /** A chapter-update push handed to the shelf opens the book at the pushed chapter (index 2, the third). */
    @Test
    public void pushedChapterOpensAtThatChapter() throws Exception {
        ShelfReader.importBooks(ShelfReader.txt("story.txt"));
        Activity shelf = StartApp.launch();
        Intent push = new Intent(shelf, shelf.getClass()).setData(Uri.parse("splash://url"))
                .putExtra("action", "8").putExtra("data", "{\"type\":6,\"data\":{\"book_id\":0,\"chapter_id\":2}}");
        // Delivered through onNewIntent, as a push reaches an activity that is already running.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(shelf, push);

        ShelfReader r = ShelfReader.started(shelf).shown();
        assertEquals(2, r.page.mCore.getChapIndexCur());
        // Chapter indexes count from 0, so index 2 must show the third chapter's heading.
        assertTrue(r.page.mCore.getPageContent().startsWith("第3章 The third part"));
    }
}
