package com.torbedor.iReader.cartoon.ui;

import android.view.View;

import com.torbedor.iReader.app.APP;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityCartoonChaptersTest {

    /**
     * The read menu's contents list the comic's chapters; a tap on one shows its first page in the
     * reader. A bookmark set from the menu is listed on the contents' bookmarks tab, and a tap on it
     * goes back to its page.
     */
    @Test
    public void theContentsListTheChaptersAndTheBookmarksAndATapJumpsToOne() throws Exception {
        ComicReader app = new ComicReader();
        ActivityController<ActivityCartoon> reader = app.read();
        View page = ComicReader.shown(reader.get(), 1, 1);
        ComicReader.touch(reader.get(), page, 0.5f, 0.5f);
        ComicReader.tap(reader.get().getWindow().getDecorView(), APP.getString(R.string.win_mark));
        ComicReader.tap(reader.get().getWindow().getDecorView(), "目录");
        ActivityCartoonChapters contents = ComicReader.opened(reader.get(), ActivityCartoonChapters.class).get();
        View root = contents.getWindow().getDecorView();
        StartApp.waitUntil(() -> ComicReader.shownText(root, "Wind from the West") != null);
        StartApp.screenshot(contents, "target/comic-chapters.png");
        ComicReader.touch(contents, ComicReader.shownText(root, "Wind from the West"), 0.5f, 0.5f);
        ComicReader.back(contents, reader);
        page = ComicReader.shown(reader.get(), 2, 1);
        StartApp.screenshot(reader.get(), "target/comic-chapter2.png");

        ComicReader.touch(reader.get(), page, 0.5f, 0.5f);
        ComicReader.tap(reader.get().getWindow().getDecorView(), "目录");
        ActivityCartoonChapters marks = ComicReader.opened(reader.get(), ActivityCartoonChapters.class).get();
        // The tab strip draws its titles: the bookmarks' is the right half.
        ComicReader.touch(marks, marks.findViewById(R.id.sliding_cartoon_chapter_tab), 0.75f, 0.5f);
        StartApp.waitUntil(() -> marks.findViewById(R.id.cartoon_bookmark_chap) != null && marks.findViewById(R.id.cartoon_bookmark_chap).isShown());
        StartApp.screenshot(marks, "target/comic-bookmarks.png");
        ComicReader.touch(marks, marks.findViewById(R.id.cartoon_bookmark_chap), 0.5f, 0.5f);
        ComicReader.back(marks, reader);
        ComicReader.shown(reader.get(), 1, 1);
    }
}
