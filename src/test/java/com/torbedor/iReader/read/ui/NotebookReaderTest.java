/*
 * Builds a handwritten notebook from a notebook file, one page file and a PNG picture in the book
 * directory. The notebook is opened from the shelf, and the test checks that the reader's page
 * view shows the picture's colour where the picture lies. The shelf's started intent is captured
 * and the reader is built from it with Robolectric, because the test creates the started activity
 * itself.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.vellelor.iReader.StartApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotebookReaderTest {

    /** A handwritten notebook tapped on the shelf opens in the notebook reader, which draws its page with the ink picture on it. */
    @Test
    public void notebookOpensAndDrawsItsPage() throws Exception {
        // The notebook lists a single page, "page1", which is written next to it as its own file.
        File book = ShelfReader.file("diary.hwn", "{\"version\":1,\"id\":\"n1\",\"author\":\"me\",\"creTime\":1,\"lmTime\":2,"
                + "\"creator\":\"pen\",\"page\":[\"page1\"]}");
        // The page is 300 by 400, and its picture fills the box from 50 to 250 across and 50 to
        // 150 down, which is 200 by 100, the bitmap's own size.
        ShelfReader.file("page1", "{\"wid\":300,\"hei\":400,\"pics\":[{\"id\":1,\"md5\":\"ink\",\"left\":50,\"top\":50,\"right\":250,"
                + "\"bottom\":150,\"name\":\"ink.png\",\"picOri\":0,\"coordOri\":0}]}");
        Bitmap ink = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // A solid blue fill means that any pixel inside the picture's box reads as blue.
        new Canvas(ink).drawColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(PATH.getBookDir() + "ink.png")) {
            ink.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShelfReader.importBooks(book, ShelfReader.txt("other.txt"));
        Activity shelf = StartApp.launch();
        ShelfReader.tapCover(shelf, book);
        StartApp.waitUntil(() -> Shadows.shadowOf(shelf).peekNextStartedActivityForResult() != null);
        Intent open = Shadows.shadowOf(shelf).getNextStartedActivityForResult().intent;
        assertEquals(ActivityBookBrowserNotebook.class.getName(), open.getComponent().getClassName());
        // Pauses the shelf, as it would be paused when the reader comes to the front.
        ReflectionHelpers.callInstanceMethod(Activity.class, shelf, "performPause");

        Activity reader = Robolectric.buildActivity(ActivityBookBrowserNotebook.class, open).setup().get();
        StartApp.waitUntil(() -> page(reader) != null);
        Bitmap shown = page(reader).getBitmap();
        assertNotNull(shown);
        // If the bitmap spans the 300 by 400 page at any scale, this point maps to (150, 100),
        // which lies inside the picture's box.
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 4));
        StartApp.screenshot(reader, "target/reader-notebook.png");
    }

    /** The page's view, once it shows the page's picture. */
    private static ZoomImageView page(Activity reader) {
        for (ZoomImageView view : ShelfReader.findAll(reader.getWindow().getDecorView(), ZoomImageView.class, new ArrayList<ZoomImageView>())) {
            if (view.getBitmap() != null) {
                return view;
            }
        }
        return null;
    }
}
