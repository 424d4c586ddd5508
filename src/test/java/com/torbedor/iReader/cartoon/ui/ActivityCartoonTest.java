package com.torbedor.iReader.cartoon.ui;

import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityCartoonTest {

    /** A comic from the store's page opens at its first page, drawn; a swipe shows the next page; left there, the comic on the shelf opens at that page again. */
    @Test
    public void aComicFromTheStoreOpensASwipeTurnsThePageAndTheShelfKeepsThePlace() throws Exception {
        ComicReader app = new ComicReader();
        ActivityController<ActivityCartoon> controller = app.read();
        ActivityCartoon reader = controller.get();
        ComicReader.shown(reader, 1, 1);
        StartApp.screenshot(reader, "target/comic-first.png");
        ComicReader.swipe(reader, 0.8f, 0.1f);
        ComicReader.shown(reader, 1, 2);
        StartApp.screenshot(reader, "target/comic-next.png");
        app.leave(controller);
        ComicReader.shown(app.tapOnShelf().get(), 1, 2);
    }
}
