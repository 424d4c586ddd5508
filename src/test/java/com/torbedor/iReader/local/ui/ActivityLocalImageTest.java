/*
 * Takes a TXT book from storage onto the shelf, opens it in the reader, and sets a picture from
 * storage as the reading background. Each activity is built by hand from the intent its
 * predecessor started. surface plays the GL thread's part for the page, and receiveResult hands
 * the picker's result back to the reader. The test then checks both the active reading theme and
 * what BgThemeConfig.load returns for the user theme.
 */
package com.torbedor.iReader.local.ui;

import static com.torbedor.iReader.local.LocalScreen.addToShelf;
import static com.torbedor.iReader.local.LocalScreen.openFromAddMenu;
import static com.torbedor.iReader.local.LocalScreen.open;
import static com.torbedor.iReader.local.LocalScreen.run;
import static com.torbedor.iReader.local.LocalScreen.scanList;
import static com.torbedor.iReader.local.LocalScreen.shot;
import static com.torbedor.iReader.local.LocalScreen.tap;
import static com.torbedor.iReader.local.LocalScreen.tapShelfBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.read.Config.BgThemeConfig;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode lets the PNG be really encoded and the reader's page really drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityLocalImageTest {

    /**
     * In the reader, the font window's own theme opens the custom background window, whose picture button opens
     * the picture picker; a picture picked from a folder there becomes the reading background.
     */
    @Test
    public void pictureFromTheStorageBecomesTheReadingBackground() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        // Fails if Download already exists, since mkdirs then returns false.
        assertTrue(dir.mkdirs());
        File book = new File(dir, "故事.txt");
        StringBuilder text = new StringBuilder();
        // The loop stops once the text reaches 12×1024 characters. In UTF-8 each Chinese character
        // takes three bytes, so the file ends well over 12 KB and passes the scan's 10K minimum
        // for a TXT.
        while (text.length() < 12 * 1024) {
            text.append("第1章 开始\n很久以前。\n");
        }
        Files.write(book.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        assertTrue(pictures.mkdirs());
        File picture = new File(pictures, "山水.png");
        // A 40×60 picture filled with one colour is enough for the picker to list and pick.
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ActivityBookShelf shelf = openFromAddMenu("本机导入");
        LocalBookFragment page = (LocalBookFragment) shelf.getCoverFragmentManager().getTopFragment();
        // addToShelf ticks the scan row 故事 (shown without extension), adds it, and returns to the
        // shelf.
        addToShelf(page, scanList(page), "故事");
        tapShelfBook(shelf, book.getPath());

        // The shelf starts the reader for a result. performPause is called by reflection so the
        // shelf goes through its pause, as it would when the reader covers it.
        ShadowActivity.IntentForResult readerStart = Shadows.shadowOf(shelf).getNextStartedActivityForResult();
        ReflectionHelpers.callInstanceMethod(Activity.class, shelf, "performPause");
        Activity_BookBrowser_TXT reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, readerStart.intent).setup().get();
        BookBrowserFragment read = (BookBrowserFragment) reader.getCoverFragmentManager().getTopFragment();
        // The renderer must have its surface and a first frame before the book can count as
        // opened.
        surface(read.mBookView);
        StartApp.waitUntil(() -> read.mCore != null && read.mCore.isBookOpened());
        // tapPage must come first, since tap throws when no view shows 字体.
        tapPage(reader, read.mBookView);
        tap(reader.getWindow().getDecorView(), "字体");
        // The view tagged with THEME_USER is the user's own theme, which opens the background
        // window.
        reader.getWindow().getDecorView().findViewWithTag(BgThemeConfig.THEME_USER).performClick();
        run(1000);
        shot(reader.getWindow().getDecorView(), "bg-window");
        // The button's text is read from resources, so it matches whatever the layout shows.
        tap(reader.getWindow().getDecorView(), reader.getString(R.string.win_bg_image));
        run(500);
        ShadowActivity.IntentForResult pickerStart = Shadows.shadowOf(reader).getNextStartedActivityForResult();
        ActivityLocalImage picker = Robolectric.buildActivity(ActivityLocalImage.class, pickerStart.intent).setup().get();
        ListView files = (ListView) picker.findViewById(R.id.file_browser_list_id);
        open(files, "Pictures");
        shot(picker.getWindow().getDecorView(), "bg-picker");
        // Opening the picture file picks it and makes the picker finish.
        open(files, "山水.png");
        assertTrue(picker.isFinishing());
        // The result goes back by hand with the picker's result code and no data intent.
        Shadows.shadowOf(reader).receiveResult(pickerStart.intent, Shadows.shadowOf(picker).getResultCode(), null);
        run(500);
        BgThemeConfig theme = ConfigMgr.getInstance().getReadConfig().mRead_Theme;
        // Both the live read config and the reloaded user theme must point at the picture's path.
        assertTrue(theme.useBgImg);
        assertEquals(picture.getPath(), theme.bgImgPath);
        assertEquals(picture.getPath(), BgThemeConfig.load(BgThemeConfig.THEME_USER).bgImgPath);
    }

    /** What a device's GL thread does for the page: the reader's renderer gets its surface and a first frame. */
    private static void surface(GLSurfaceView view) {
        // mRenderer is read by reflection and called in the order a GL thread would use: surface
        // created, then sized to the view, then one frame.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        renderer.onDrawFrame(null);
    }

    /** A tap in the middle of the page, a little above its centre. */
    private static void tapPage(Activity reader, View page) throws Exception {
        int[] at = new int[2];
        page.getLocationInWindow(at);
        // For example, a 480×800 page at window offset (0, 50) gives x = 240 and y = 50 + 240 =
        // 290.
        float x = at[0] + page.getWidth() * 0.5f;
        float y = at[1] + page.getHeight() * 0.3f;
        long now = SystemClock.uptimeMillis();
        // Down and up come 50 ms apart at the same point. They go through the activity, so the
        // touch is routed as a real one would be.
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(800);
    }
}
