/*
 * Exercises the import page's scan tab and a failed Wi-Fi send under Robolectric. The scan tests
 * write files under Download/novels in external storage and open the page from the shelf's add
 * menu. After each action they check the list rows, the book database, toasts and the files on
 * disk. The send test chains four activities by hand, building each one from the intent the
 * previous one started, since Robolectric records started activities without running them.
 * LocalScreen's run and StartApp.waitUntil let the app's background work finish between steps.
 */
package com.torbedor.iReader.local.filelocal;

import static com.torbedor.iReader.local.LocalScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivity;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.wifi.WifiSendManagerTest;

/**
 * Native graphics mode gives Bitmap and Canvas real pixels, so shot writes real pictures and the
 * receiver's code bitmap can be read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalBookFragmentTest {

    /**
     * Shared by the scan tests and names(). Each test creates the folder with mkdirs and asserts
     * that it did not exist before.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Download/novels");

    /**
     * The add menu's local import scans the storage: it lists the books made for it, not a picture or a TXT under
     * 10K; two ticked books go on the shelf and are marked; one is renamed, its shelf row with it, and another file
     * is deleted from the list; back on the shelf both books show, and the next scan marks them as imported.
     */
    @Test
    public void scanListsTheBooksAndPutsTheChosenOnTheShelf() throws Exception {
        assertTrue(dir.mkdirs());
        // Three files of 12 KB each. The epub below is only 2 KB and note.txt only 300 bytes. The
        // expected list keeps the small epub but drops note.txt, since a TXT must pass 10K;
        // photo.jpg is dropped by its type.
        for (String name : new String[] {"长篇.txt", "删除我.txt", "photo.jpg"}) {
            Files.write(new File(dir, name).toPath(), new byte[12 * 1024]);
        }
        Files.write(new File(dir, "short.epub").toPath(), new byte[2048]);
        Files.write(new File(dir, "note.txt").toPath(), new byte[300]);

        ActivityBookShelf shelf = openFromAddMenu("本机导入");
        LocalBookFragment page = (LocalBookFragment) shelf.getCoverFragmentManager().getTopFragment();
        ListView list = scanList(page);
        // names() returns names without extensions, sorted by UTF-16 value. "short" (s is 0x73)
        // comes first, then 删 (U+5220) before 长 (U+957F).
        assertEquals(Arrays.asList("short", "删除我", "长篇"), names(list));
        shot(shelf.getWindow().getDecorView(), "local-scan");

        // Clicking each row's selectBox ticks it directly, without the wait that tap adds. The two
        // ticks are then added together.
        row(list, "长篇").findViewById(R.id.selectBox).performClick();
        row(list, "short").findViewById(R.id.selectBox).performClick();
        tap(page.getView().findViewById(R.id.llBottom), "加入书架");
        confirm();
        // The toast is read only once the second book has reached the database, so it reports the
        // whole batch.
        StartApp.waitUntil(() -> DBAdapter.getInstance().queryBook(new File(dir, "short.epub").getPath()) != null);
        run(300);
        assertEquals("已将2本书加入书架", ShadowToast.getTextOfLatestToast());
        assertNotNull(DBAdapter.getInstance().queryBook(new File(dir, "长篇.txt").getPath()));
        // tvinclude is the row's imported mark and must show right after the add.
        assertTrue(row(list, "short").findViewById(R.id.tvinclude).isShown());

        // The rename dialog takes the new name without extension, and the file keeps .txt. The
        // shelf entry must move with the file: the new path is found and the old one is not.
        longPressMenu(list, row(list, "长篇"), "重命名");
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null).setText("长篇新");
        confirm();
        assertTrue(new File(dir, "长篇新.txt").isFile());
        assertFalse(new File(dir, "长篇.txt").exists());
        assertNotNull(row(list, "长篇新"));
        assertNotNull(DBAdapter.getInstance().queryBook(new File(dir, "长篇新.txt").getPath()));
        assertNull(DBAdapter.getInstance().queryBook(new File(dir, "长篇.txt").getPath()));

        // Deleting runs in the background, so the test waits on the file leaving the disk before
        // checking that the row is gone.
        longPressMenu(list, row(list, "删除我"), "删除");
        confirm();
        StartApp.waitUntil(() -> !new File(dir, "删除我.txt").exists());
        run(300);
        assertNull(row(list, "删除我"));
        shot(shelf.getWindow().getDecorView(), "local-after");

        // onNavigationClick(null) leaves the page for the shelf. Only the two added books are
        // counted there; the deleted file was never added.
        page.onNavigationClick(null);
        run(500);
        assertEquals(2, ShelfSyncManager.getInstance().getCount());
        shot(shelf.getWindow().getDecorView(), "local-shelf");

        // Opening the page again runs a fresh scan, whose rows must carry the imported flag.
        tap(shelf.getWindow().getDecorView(), "添加");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "本机导入");
        list = scanList((LocalBookFragment) shelf.getCoverFragmentManager().getTopFragment());
        for (int i = 0; i < list.getCount(); i++) {
            FileIndexItem item = (FileIndexItem) list.getItemAtPosition(i);
            // Only book rows inside the test folder are checked. The assertion message is the file
            // name; 长篇新 and short must be flagged as imported, and any other file must not.
            if (!item.isTitle() && item.mFilePath.startsWith(dir.getPath())) {
                assertEquals(item.mFileName, item.mFileName.equals("长篇新") || item.mFileName.equals("short"), item.mIsImport);
            }
        }
    }

    /** The page's filter finds a book by the brackets in its name and shows the name as it is. */
    @Test
    public void filterShowsANameWithBracketsAsItIs() throws Exception {
        // The parentheses in the name are the point of the test: the query "(1)" must match them
        // as plain characters.
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "长篇(1).txt").toPath(), new byte[12 * 1024]);
        ActivityBookShelf shelf = openFromAddMenu("本机导入");
        LocalBookFragment page = (LocalBookFragment) shelf.getCoverFragmentManager().getTopFragment();
        scanList(page);
        View root = page.getView();
        root.findViewById(R.id.titlebar_stub).findViewById(R.id.menu_local_search_id).performClick();
        run(500);
        ((EditText) root.findViewById(R.id.search_edit_id)).setText("(1)");
        run(300);
        assertNotNull(row((ListView) root.findViewById(R.id.lv_search_books), "长篇(1)"));
    }

    /**
     * A phone scans from the store tab the code of a phone whose transfer screen has closed since: the send page
     * tells that the other phone can't be reached, and closes when that is confirmed.
     */
    @Test
    public void sendPageToAPhoneGoneClosesOnItsMessage() throws Exception {
        // The camera permission is granted before the scan button later builds the capture screen.
        useWifiOnLoopback();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityBookShelf shelf = openFromAddMenu("WLAN传书");
        // The WLAN page is built from the intent the shelf started. Its first ImageView holds the
        // code, which is kept before the page is destroyed so nothing answers at its address.
        ActivityController<WifiSendActivity> receiver = Robolectric.buildActivity(WifiSendActivity.class,
                Shadows.shadowOf(shelf).getNextStartedActivity()).setup();
        Bitmap code = ((BitmapDrawable) find(receiver.get().getWindow().getDecorView(), ImageView.class, null).getDrawable()).getBitmap();
        receiver.pause().stop().destroy();

        // Tab 1 holds the scan button used next.
        find(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class, null).getTabView(1).performClick();
        run(1000);
        shelf.getWindow().getDecorView().findViewById(R.id.iv_search_scan).performClick();
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, Shadows.shadowOf(shelf).getNextStartedActivity()).setup().get();
        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
        // Robolectric has no real surface, so each callback of the fake holder is told by hand
        // that the preview is 320×470, as a device would report it.
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(preview.getHolder(), 0, 320, 470);
        }
        run(300);
        WifiSendManagerTest.showToCamera(code);
        // The capture screen starts the send page itself. The test builds it from that intent,
        // whatever class the intent names.
        StartApp.waitUntil(() -> Shadows.shadowOf(capture).peekNextStartedActivity() != null);
        Intent send = Shadows.shadowOf(capture).getNextStartedActivity();
        ActivityController<? extends Activity> sender = Robolectric.buildActivity(Class.forName(send.getComponent().getClassName())
                .asSubclass(Activity.class), send).setup();
        // The error dialog comes only after the failed connection, so the test waits until it is
        // showing. Confirming it must finish the sender, and the lifecycle calls then destroy it.
        StartApp.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("发送失败", String.valueOf(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        confirm();
        run(500);
        assertTrue(sender.get().isFinishing());
        sender.pause().stop().destroy();
        run(300);
        assertTrue(sender.get().isDestroyed());
    }

    /** The names of the scan's books found in the test folder, sorted. */
    private List<String> names(ListView list) {
        // Only rows under the test folder count. The File.separator suffix keeps out a sibling
        // folder such as novels2, whose path also starts with …/novels.
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            FileIndexItem item = (FileIndexItem) list.getItemAtPosition(i);
            if (!item.isTitle() && item.mFilePath.startsWith(dir.getPath() + File.separator)) {
                names.add(item.mFileName);
            }
        }
        // Sorting makes the comparison independent of the order in which the scan lists files.
        Collections.sort(names);
        return names;
    }
}
