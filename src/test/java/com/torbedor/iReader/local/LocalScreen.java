package com.torbedor.iReader.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.ViewGridBookShelf;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the local-file and Wi-Fi tests share: the shelf's add menu from the launcher, views by text, screenshots. */
public final class LocalScreen {

    private static FileChannel sPorts;

    private LocalScreen() {
    }

    /** Starts the app from its launcher and taps the item of the shelf's add menu (the toolbar's "添加"). */
    public static ActivityBookShelf openFromAddMenu(String item) throws Exception {
        ActivityBookShelf shelf = (ActivityBookShelf) StartApp.launch();
        tap(shelf.getWindow().getDecorView(), "添加");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
        return shelf;
    }

    /**
     * Takes the app's fixed Wi-Fi ports in turn with other runs on this machine (the lock holds until the JVM
     * ends and the ports are free again), and gives the phone this machine's loopback as its Wi-Fi address.
     */
    public static void useWifiOnLoopback() throws Exception {
        if (sPorts == null) { // an earlier test of this JVM holds it already
            sPorts = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "midu-wifi-ports.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            sPorts.lock();
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        Shadows.shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        Shadows.shadowOf(wifi).setConnectionInfo(info);
    }

    /** The view of the type (and, for a TextView, showing the text) in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type, CharSequence text) {
        if (type.isInstance(view) && (text == null
                || (view instanceof TextView && text.toString().equals(String.valueOf(((TextView) view).getText()))))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view that shows the text and lets the app run. */
    public static void tap(View root, CharSequence text) throws Exception {
        TextView view = find(root, TextView.class, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        view.performClick();
        run(500);
    }

    /** The shown row of a list whose text is the given one (the list scrolls to it), or null. */
    public static View row(ListView list, CharSequence text) throws Exception {
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            run(100);
            for (int c = 0; c < list.getChildCount(); c++) {
                if (find(list.getChildAt(c), TextView.class, text) != null) {
                    return list.getChildAt(c);
                }
            }
        }
        return null;
    }

    /** Waits for the import page's scan tab to fill its list and returns it. */
    public static ListView scanList(LocalBookFragment page) throws Exception {
        StartApp.waitUntil(() -> page.getView().findViewById(R.id.viewpager).findViewById(R.id.file_browser_list_id) != null);
        ListView list = (ListView) page.getView().findViewById(R.id.viewpager).findViewById(R.id.file_browser_list_id);
        StartApp.waitUntil(() -> list.getCount() > 0);
        run(300);
        return list;
    }

    /** Taps the row of the list that shows the name, as a finger would. */
    public static void open(ListView list, String name) throws Exception {
        StartApp.waitUntil(() -> list.getCount() > 0);
        View row = row(list, name);
        list.performItemClick(row, list.getPositionForView(row), 0);
        run(800);
    }

    /** Ticks the books on the import page's scan list, puts them on the shelf and goes back to the shelf. */
    public static void addToShelf(LocalBookFragment page, ListView list, String... names) throws Exception {
        for (String name : names) {
            row(list, name).findViewById(R.id.selectBox).performClick();
            run(300);
        }
        tap(page.getView().findViewById(R.id.llBottom), "加入书架");
        confirm();
        StartApp.waitUntil(() -> ("已将" + names.length + "本书加入书架").equals(ShadowToast.getTextOfLatestToast()));
        page.onNavigationClick(null);
        run(300);
        StartApp.waitUntil(() -> !ShelfSyncManager.getInstance().isDataChanged());
        run(500);
    }

    /** Long-presses the row as the list would and taps the item of the menu that pops up. */
    public static void longPressMenu(ListView list, View row, String item) throws Exception {
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        run(300);
        ListView items = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(((MenuItem) items.getItemAtPosition(i)).mName)) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                run(300);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** Taps the shelf's book whose file is at the path, as a finger would: down and up on its cover. */
    public static void tapShelfBook(ActivityBookShelf shelf, String path) throws Exception {
        ViewGridBookShelf grid = find(shelf.getWindow().getDecorView(), ViewGridBookShelf.class, null);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cover = grid.getChildAt(i);
            if (cover instanceof BookImageView && path.equals(((BookImageView) cover).getChildHolderAt(0).mBookPath)) {
                float x = cover.getLeft() + cover.getWidth() / 2f;
                float y = cover.getTop() + cover.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                run(800);
                return;
            }
        }
        throw new AssertionError("no book on the shelf at " + path);
    }

    /** Confirms the alert dialog that shows last. */
    public static Dialog confirm() throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        return dialog;
    }

    /** Lets the main looper and the app's threads run for about this many milliseconds. */
    public static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        StartApp.waitUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Draws the view (a window's decor view) to target/NAME.png. */
    public static void shot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
