package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.local.filelocal.LocalFileManager;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.StartApp;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The way a user comes to the reader: books imported by the app's own import, the app started
 * from its launcher, a tap on a book on the shelf, which covers the shelf with the reader; and the
 * taps, swipes, keys and screenshots on the way, each sent to the activity's window.
 */
public final class ShelfReader {

    final Activity shelf;
    final Intent open;
    public final Activity_BookBrowser_TXT reader;
    public final BookBrowserFragment page;

    private ShelfReader(Activity shelf, Intent open) {
        this.shelf = shelf;
        this.open = open;
        ReflectionHelpers.callInstanceMethod(Activity.class, shelf, "performPause");
        reader = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, open).setup().get();
        page = (BookBrowserFragment) reader.getCoverFragmentManager().getTopFragment();
        if (page.mBookView != null) {
            surface(page.mBookView);
        }
    }

    /**
     * What a device's GL thread does for the page's view, which Robolectric has none of: it gives
     * the reader's renderer its surface, in the view's size, and a first frame.
     */
    private static void surface(GLSurfaceView view) {
        try {
            Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view);
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
            renderer.onDrawFrame(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Imports the books, starts the app from its launcher and taps the first book on the shelf; the reader it opens. */
    static ShelfReader open(File book, File... others) throws Exception {
        importBooks(book);
        importBooks(others);
        return tapOnShelf(StartApp.launch(), book);
    }

    /** Taps the book's cover on the shelf; the reader that the shelf starts for its result. */
    static ShelfReader tapOnShelf(Activity shelf, File book) throws InterruptedException {
        tapCover(shelf, book);
        return started(shelf);
    }

    /** Taps the book's cover on the shelf. */
    static void tapCover(Activity shelf, File book) throws InterruptedException {
        ShadowActivity shadow = Shadows.shadowOf(shelf);
        StartApp.waitUntil(() -> cover(shelf, book) != null);
        while (shadow.getNextStartedActivityForResult() != null) {
            // What the start opened before.
        }
        // A user's pace: the shelf takes a tap soon after another for a double tap, and one
        // while it reads its books again for none.
        StartApp.waitUntil(() -> !ShelfSyncManager.getInstance().isDataChanged());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        afterQuickClick();
        tap(shelf, cover(shelf, book), 0.5f, 0.5f);
    }

    /** Waits until the app's last click is further back than its quick-click interval, in real time, as Util.inQuickClick counts it. */
    public static void afterQuickClick() throws InterruptedException {
        long last = ReflectionHelpers.getStaticField(Util.class, "sLastClickTime");
        int interval = ReflectionHelpers.getStaticField(Util.class, "QUICK_CLICK_INTERVAL");
        Thread.sleep(Math.max(0, last + interval + 1 - System.currentTimeMillis()));
    }

    /** The shelf's own tab, by its tab button. */
    public static void shelfTab(Activity shelf) throws InterruptedException {
        Thread.sleep(600); // the app takes clicks close together for one
        findAll(shelf.getWindow().getDecorView(), com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout.class,
                new ArrayList<com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout>()).get(0).getTabView(0).performClick();
        StartApp.waitUntil(() -> com.torbedor.iReader.bookshelf.manager.MainTabConfig.sPosition == 0);
        Thread.sleep(600);
    }

    /** The reader that the shelf starts for its result. */
    public static ShelfReader started(Activity shelf) throws InterruptedException {
        ShadowActivity shadow = Shadows.shadowOf(shelf);
        StartApp.waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull("the shelf starts the reader for its result", started);
        return new ShelfReader(shelf, started.intent);
    }

    static void importBooks(File... books) throws InterruptedException {
        ArrayList<FileItem> items = new ArrayList<FileItem>();
        for (File book : books) {
            items.add(new FileItem(book));
        }
        final CountDownLatch done = new CountDownLatch(1);
        LocalFileManager.getInstance().addFileLocal2Shelf(items, new LocalFileManager.AddCallback() {
            @Override
            public void startAdd() {
            }

            @Override
            public void successAdd(ArrayList<FileItem> result, int count) {
                done.countDown();
            }

            @Override
            public void addOne(FileItem item) {
            }
        }, true, false);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** The book's cover on the shelf. */
    static BookImageView cover(Activity shelf, File book) {
        for (BookImageView cover : findAll(shelf.getWindow().getDecorView(), BookImageView.class, new ArrayList<BookImageView>())) {
            if (cover.getChildHolderAt(0) != null && book.getPath().equals(cover.getChildHolderAt(0).mBookPath)) {
                return cover;
            }
        }
        return null;
    }

    /** The reader shows the book's page; the first-open guide is tapped away, and the menu it opens closed. */
    public ShelfReader shown() throws InterruptedException {
        StartApp.waitUntil(() -> page.mCore != null && page.mCore.isBookOpened() && page.mBookView.getForeground() != null);
        assertNotNull("the page is drawn", page.mBookView.getForeground());
        tapPage(0.5f);
        tapPage(0.5f);
        return this;
    }

    /** The reader closes with the back key; its result goes to the shelf, which comes to the front again, as the system does it. */
    public void leave() {
        key(KeyEvent.KEYCODE_BACK);
        Shadows.shadowOf(shelf).receiveResult(open, Shadows.shadowOf(reader).getResultCode(), Shadows.shadowOf(reader).getResultIntent());
        ReflectionHelpers.callInstanceMethod(Activity.class, shelf, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
        idle();
    }

    /** Leaves the reader; the shelf, in front again. */
    Activity leaveToShelf() {
        leave();
        return shelf;
    }

    /** A tap at a fraction of the view's width and height, sent to its window (an activity's or a dialog's). */
    public static void tap(android.view.Window.Callback activity, View view, float fx, float fy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * fx;
        float y = at[1] + view.getHeight() * fy;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A tap on the page at a fraction of its width, above the middle, where the read menu leaves the page open to taps. */
    public void tapPage(float fx) {
        tap(reader, page.mBookView, fx, 0.3f);
    }

    /** A finger held on the page at fractions of its width and height until the long press is seen, then lifted. */
    public void longPress(float fx, float fy) {
        longPress(reader, page.mBookView, fx, fy);
    }

    /** A finger held on the view at fractions of its width and height until the long press is seen, then lifted. */
    static void longPress(android.view.Window.Callback reader, View view, float fx, float fy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * fx, y = at[1] + view.getHeight() * fy;
        long now = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        reader.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A quick swipe across the page, from one fraction of its width to another. */
    void swipe(float fromX, float toX) {
        float y = page.mBookView.getHeight() / 2f;
        float width = page.mBookView.getWidth();
        long now = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width * fromX, y, 0));
        for (int i = 1; i <= 4; i++) {
            float x = width * (fromX + (toX - fromX) * i / 4);
            reader.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, y, 0));
        }
        idle();
    }

    void key(int keyCode) {
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** Taps the text shown in the reader's window, waiting for it to show. */
    public void tapText(String text) throws InterruptedException {
        StartApp.waitUntil(() -> text(text) != null);
        assertNotNull(text, text(text));
        tap(reader, text(text), 0.5f, 0.5f);
    }

    public TextView text(String text) {
        for (TextView view : findAll(reader.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (text.equals(String.valueOf(view.getText()))) {
                return view;
            }
        }
        return null;
    }

    static <T extends View> ArrayList<T> findAll(View view, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findAll(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    static void idle() {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** A copy of the page as the engine drew it last. */
    Bitmap pageShown() {
        idle();
        return ((android.graphics.drawable.BitmapDrawable) page.mBookView.getForeground()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Draws the reader's window to target/NAME.png. */
    public void screenshot(String name) throws Exception {
        idle();
        View root = reader.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A TXT book of three chapters under heading lines, each of several pages. */
    static File txt(String name) throws Exception {
        String[] parts = {"first", "second", "third"};
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= parts.length; c++) {
            text.append("第").append(c).append("章 The ").append(parts[c - 1]).append(" part\n");
            for (int i = 0; i < 40; i++) {
                text.append("Line ").append(i).append(" of part ").append(c).append(".\n");
            }
        }
        return file(name, text.toString());
    }

    /** An EPUB whose spine holds a cover with no text and two chapters. */
    static File epub(String name) throws Exception {
        File file = new File(PATH.getBookDir() + name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            entry(zip, "mimetype", "application/epub+zip");
            entry(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
            entry(zip, "OEBPS/content.opf", "<package><metadata><dc:title>A Tale</dc:title><dc:creator>An Author</dc:creator></metadata>"
                    + "<manifest><item id=\"cover\" href=\"cover.xhtml\"/><item href=\"text/one.xhtml\" id=\"one\"/><item id=\"two\" href=\"text/two.xhtml\"/></manifest>"
                    + "<spine><itemref idref=\"cover\"/><itemref idref=\"one\"/><itemref idref=\"two\"/></spine></package>");
            entry(zip, "OEBPS/cover.xhtml", "<html><body><img src=\"cover.png\"/></body></html>");
            entry(zip, "OEBPS/text/one.xhtml", "<html><head><title>One</title></head><body><h1>The Start</h1>"
                    + "<p>Once upon a time &amp; long ago</p><p>there was a tale.</p></body></html>");
            entry(zip, "OEBPS/text/two.xhtml", "<html><body><h1>The End</h1><p>And so it ended.</p></body></html>");
        }
        return file;
    }

    private static void entry(ZipOutputStream zip, String name, String content) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    static File file(String name, String text) throws Exception {
        File file = new File(PATH.getBookDir() + name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
