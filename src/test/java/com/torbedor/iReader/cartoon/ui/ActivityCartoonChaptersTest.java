package com.torbedor.iReader.cartoon.ui;

import android.view.View;

import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityCartoonChaptersTest {

    /** The read menu's contents list the comic's chapters; a tap on one shows its first page in the reader. */
    @Test
    public void theContentsListTheChaptersAndATapJumpsToOne() throws Exception {
        ComicReader app = new ComicReader();
        ActivityController<ActivityCartoon> reader = app.read();
        View page = ComicReader.shown(reader.get(), 1, 1);
        ComicReader.touch(reader.get(), page, 0.5f, 0.5f);
        ComicReader.tap(reader.get().getWindow().getDecorView(), "目录");
        ActivityCartoonChapters contents = ComicReader.opened(reader.get(), ActivityCartoonChapters.class).get();
        View root = contents.getWindow().getDecorView();
        StartApp.waitUntil(() -> ComicReader.shownText(root, "Wind from the West") != null);
        StartApp.screenshot(contents, "target/comic-chapters.png");
        ComicReader.touch(contents, ComicReader.shownText(root, "Wind from the West"), 0.5f, 0.5f);
        ComicReader.back(contents, reader);
        ComicReader.shown(reader.get(), 2, 1);
        StartApp.screenshot(reader.get(), "target/comic-chapter2.png");
    }
}
