package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.local.filelocal.LocalFileManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.iReader.StartApp;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the shelf's tests share: books imported, the shelf's items, views found by type or text, taps and drags through the window. */
public final class ShelfScreen {

    private ShelfScreen() {
    }

    /** Writes text books of these names into the book folder and imports them to the shelf, as local import does. */
    public static void addBooks(String... names) throws Exception {
        ArrayList<FileItem> items = new ArrayList<FileItem>();
        for (String name : names) {
            File file = new File(PATH.getBookDir() + name);
            FileWriter writer = new FileWriter(file);
            writer.write("text of " + name);
            writer.close();
            items.add(new FileItem(file));
        }
        final CountDownLatch added = new CountDownLatch(1);
        LocalFileManager.getInstance().addFileLocal2Shelf(items, new LocalFileManager.AddCallback() {
            @Override
            public void startAdd() {
            }

            @Override
            public void successAdd(ArrayList<FileItem> result, int count) {
                added.countDown();
            }

            @Override
            public void addOne(FileItem item) {
            }
        }, true, false);
        if (!added.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the books were not imported");
        }
    }

    /** A store book on the shelf as a download leaves it: its row and, when withFile, its file; returns the file's path. */
    static String storeBook(int bookId, String fileName, int type, boolean withFile) throws Exception {
        String path = PATH.getBookDir() + fileName;
        if (withFile) {
            new FileWriter(path).close();
        }
        BookItem item = new BookItem();
        item.mName = fileName.substring(0, fileName.lastIndexOf('.'));
        item.mFile = path;
        item.mType = type;
        item.mBookID = bookId;
        DBAdapter.getInstance().insertBook(item);
        return path;
    }

    /** The shelf's items in their order as the grid shows them: a book's name, a folder as NAME[BOOK,BOOK]. */
    static String shelf() {
        StringBuilder names = new StringBuilder();
        ShelfSyncManager shelf = ShelfSyncManager.getInstance();
        for (int i = 0; i < shelf.getCount(); i++) {
            ShelfSyncManager.ShelfBean bean = shelf.getBean(i);
            names.append(i == 0 ? "" : ",");
            if (ShelfSyncManager.isShelfBeanFolder(bean)) {
                names.append(bean.item.shelfItemClass).append('[');
                int n = 0;
                for (BookHolder book : shelf.getFolderBook(bean.item.shelfItemClass)) {
                    names.append(n++ == 0 ? "" : ",").append(book.mBookName);
                }
                names.append(']');
            } else {
                names.append(bean.bookHolder.mBookName);
            }
        }
        return names.toString();
    }

    /** The first view of the type (and, for a TextView, with the text) in the tree, or null. */
    static <T extends View> T find(View view, Class<T> type, CharSequence text) {
        return com.torbedor.iReader.local.LocalScreen.find(view, type, text);
    }

    /** Taps the view with this text in the window of root (a window's decor view), and lets the app run. */
    static void tap(View root, CharSequence text) throws Exception {
        View view = find(root, TextView.class, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        int[] at = centre(view);
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, at);
        touch(root, down, MotionEvent.ACTION_UP, at);
        run(500);
    }

    /**
     * Lets the main looper and the app's threads run for about this many milliseconds, drawing the windows
     * as a screen does: the shelf's animations advance, and its views react, as they are drawn.
     */
    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            frame();
            Thread.sleep(20);
        }
    }

    /** Draws each window at the clock's time (the drawing time that a frame sets, which view animations read). */
    private static void frame() {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.getWidth() > 0 && window.getHeight() > 0) {
                try {
                    Field attachInfo = View.class.getDeclaredField("mAttachInfo");
                    attachInfo.setAccessible(true);
                    Object info = attachInfo.get(window);
                    Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
                    drawingTime.setAccessible(true);
                    drawingTime.setLong(info, SystemClock.uptimeMillis());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** The shown book or folder view of the shelf or an open folder with this name (a folder by its name), or null. */
    static BookImageView cover(View view, String name) {
        if (view instanceof BookImageView && view.isShown()) {
            BookImageView cover = (BookImageView) view;
            BookHolder holder = cover.getChildHolderAt(0);
            return (cover.isFolder ? name.equals(cover.folderName) : holder != null && name.equals(holder.mBookName)) ? cover : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                BookImageView found = cover(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A finger on the window: down, a pause of holdMillis (none: a tap), then for each further view a
     * slide to its centre and a rest there (a resting finger still reports small moves), up.
     */
    static void press(Activity activity, View from, long holdMillis, View... to) throws Exception {
        int[] at = centre(from);
        long down = SystemClock.uptimeMillis();
        touch(activity.getWindow().getDecorView(), down, MotionEvent.ACTION_DOWN, at);
        if (holdMillis > 0) {
            ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
            run(300);
        }
        for (View view : to) {
            int[] end = centre(view);
            for (int step = 1; step <= 20; step++) {
                int[] point = step <= 10 ? new int[] {at[0] + (end[0] - at[0]) * step / 10, at[1] + (end[1] - at[1]) * step / 10} : end;
                touch(activity.getWindow().getDecorView(), down, MotionEvent.ACTION_MOVE, point);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
            at = end;
            run(500);
        }
        touch(activity.getWindow().getDecorView(), down, MotionEvent.ACTION_UP, at);
        run(1500);
    }

    private static int[] centre(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new int[] {location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2};
    }

    /** Each touch is followed by a drawn frame. */
    private static void touch(View root, long down, int action, int[] at) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        frame();
    }
}
