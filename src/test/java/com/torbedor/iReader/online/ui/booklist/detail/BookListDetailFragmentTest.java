/*
 * Runs the detail of a book list, reached from My book lists, through its actions: like, collect
 * and uncollect, share, and adding a book to the shelf. Each count action is a tap on a label, and
 * the new count text is then waited for. Toasts confirm the collect, the uncollect and the share
 * refusal. Adding to the shelf needs storage stats registered and a connected Wi-Fi network set on
 * the shadow connectivity service. The test then waits for the database row and the file, and
 * checks the book id and the file's text.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.online.ui.booklist.BookListScreens;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StorageUtil;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h960dp")
public class BookListDetailFragmentTest {

    /**
     * A list opened from my book lists shows its books; like counts once, collect and uncollect each count and
     * say so, share asks where and WeChat refuses with the app's message, and "add to shelf" downloads the free
     * book onto the shelf as the store does.
     */
    @Test
    public void detailLikesCollectsSharesAndShelvesABook() throws Exception {
        Activity shelf = BookListScreens.signIn("13800001803");
        // For the app's storage directory, 1 << 20 (1048576) blocks are registered as the total,
        // the free and the available counts, so code reading StatFs for that directory finds
        // space.
        ShadowStatFs.registerStats(StorageUtil.getStorageDir(), 1 << 20, 1 << 20, 1 << 20);
        BookListScreens.createList("Sea stories", "30001", "30002");
        Activity page = BookListScreens.userPage(shelf, "书友1803");
        BookListScreens.command(page, "My book lists", "MyBookList");
        Activity mine = BookListScreens.next(page, ActivityMyBookList.class);
        BookListScreens.row(mine.getWindow().getDecorView(), "Sea stories").performClick();
        Activity detail = BookListScreens.next(mine, ActivityOnline.class);
        View root = detail.getWindow().getDecorView();
        BookListScreens.waitFor(root, "Seven Clocks of Vell Street");
        // Both books of the list must show on the detail before any action is tapped.
        BookListScreens.waitFor(root, "The Lighthouse at Gull Point");

        BookListScreens.tap(detail, "赞 0");
        // The like label's count moving from 0 to 1 is the sign the like was stored.
        BookListScreens.waitFor(root, "赞 1");
        BookListScreens.tap(detail, "收藏 0");
        BookListScreens.waitFor(root, "收藏 1");
        // The collect must both raise the count to 1 and show the add-collect toast.
        assertEquals(APP.getString(R.string.booklist_detail_add_collect_sucess), ShadowToast.getTextOfLatestToast());
        Thread.sleep(800); // taps closer than that are taken as one
        BookListScreens.tap(detail, "收藏 1");
        BookListScreens.waitFor(root, "收藏 0");
        // The second tap on the collect label uncollects, which brings the count back to 0 and
        // shows the cancel toast.
        assertEquals(APP.getString(R.string.booklist_detail_cancle_collect_sucess), ShadowToast.getTextOfLatestToast());
        StartApp.screenshot(detail, "target/booklist-detail-actions.png");

        BookListScreens.tap(detail, "分享");
        Dialog where = ShadowDialog.getLatestDialog();
        // The share dialog's 微信 row is tapped as an item click. The app must answer with the
        // WXAppInstalled_noSpace toast.
        BookListScreens.tapRow(where.getWindow().getDecorView(), "微信");
        StartApp.waitUntil(() -> APP.getString(R.string.WXAppInstalled_noSpace).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(APP.getString(R.string.WXAppInstalled_noSpace), ShadowToast.getTextOfLatestToast());

        // On Wi-Fi the app starts a shelved book's download at once.
        ConnectivityManager network = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set to a connected, available Wi-Fi network before the
        // add-to-shelf tap.
        Shadows.shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The 加入书架 button is looked up inside that book's row, so the click goes to the right
        // book.
        LoginActivityTest.find(BookListScreens.row(root, "The Lighthouse at Gull Point"), TextView.class, "加入书架").performClick();
        String path = PATH.getBookPath("The Lighthouse at Gull Point.ebk3");
        // The wait ends only when the database has a BookItem for the ebk3 path with mDownStatus 0
        // and the file also exists at that path.
        StartApp.waitUntil(() -> {
            BookItem row = DBAdapter.getInstance().queryBook(path);
            return row != null && row.mDownStatus == 0 && FILE.isExist(path);
        });
        // The shelved entry must carry the book id 30001.
        assertEquals(30001, DBAdapter.getInstance().queryBook(path).mBookID);
        StartApp.screenshot(detail, "target/booklist-detail-shelved.png");
        // The file is read whole as UTF-8 and must contain a line of the book's text.
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").contains("Nell carried the oil"));
    }
}
