/*
 * Puts a store book on a shelf that already holds one local book, then signs in and backs up the
 * shelf from settings. The test expects the backup success toast before it opens the cloud shelf
 * for a screenshot. The add-to-shelf command goes straight to the JavaScript bridge of the web
 * view showing the channel page, as a tap inside the page would send it. The book must be in the
 * database before sign-in, so it is on the shelf while the user is still signed out.
 */
package com.torbedor.iReader.bookshelf.manager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ShelfScreen;
import com.torbedor.iReader.cloud3.ui.CloudFragmentTest;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.StorePage;
import com.torbedor.iReader.setting.ui.SettingRun;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.ui.fragment.BookLibraryFragmentTest;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfSyncManagerTest {

    /**
     * A store book put on a shelf of one local book, before the login and with the shelf tab hidden since, reaches the
     * user's cloud shelf when the user backs up the shelf (settings, backup).
     */
    @Test
    public void backedUpShelfPutsItsStoreBookOnTheUsersCloudShelf() throws Exception {
        ShelfScreen.addBooks("harbour.txt");
        Activity shelf = StartApp.launch();
        // Registers 1 << 20 (1048576) total, free and available blocks for the storage directory,
        // so a free-space query there does not find an empty disk.
        ShadowStatFs.registerStats(StorageUtil.getStorageDir(), 1 << 20, 1 << 20, 1 << 20);
        View root = shelf.getWindow().getDecorView();
        // Tab 1 of the first main tab bar opens the store, and the shelf tab stays hidden for the
        // rest of the test.
        StorePage.views(root, NightAnimateMainTabFrameLayout.class, new ArrayList<>()).get(0).getTabView(1).performClick();
        StorePage page = BookLibraryFragmentTest.shownPage(root, "/zybk/channel/index?key=PR2688");
        for (CustomWebView web : StorePage.views(root, CustomWebView.class, new ArrayList<CustomWebView>())) {
            // The command goes only to a shown web view whose last loaded URL is the channel page,
            // so a hidden view or another page never adds the book.
            if (web.isShown() && page.url.equals(Shadows.shadowOf(web).getLastLoadedUrl())) {
                ((JavascriptAction) Shadows.shadowOf(web).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME))
                        .do_command(page.command("Add to shelf", "\"FileId\":30001"));
            }
        }
        String path = PATH.getBookPath(CloudFragmentTest.BOOK + ".ebk3");
        // Waits until the store book, stored under its .ebk3 path, has a database row whose
        // mDownStatus is 0.
        StartApp.waitUntil(() -> DBAdapter.getInstance().queryBook(path) != null && DBAdapter.getInstance().queryBook(path).mDownStatus == 0);

        CloudFragmentTest.signIn(shelf, "13800000020");
        Activity settings = SettingRun.openSettings(shelf);
        SettingRun.tap(settings, R.string.setting_backup);
        Activity backup = SettingRun.next();
        SettingRun.tap(backup, R.string.setting_shelf_data_backup);
        // The backup choices come up as the latest dialog, and its first list item is clicked the
        // way a user's tap would be, with its view, position and adapter id.
        Dialog choices = ShadowDialog.getLatestDialog();
        ListView list = LoginActivityTest.find(choices.getWindow().getDecorView(), ListView.class, null);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // The click replaces the choices with a confirm dialog; waiting for a different latest
        // dialog keeps the confirm button from being looked up in the old one.
        StartApp.waitUntil(() -> ShadowDialog.getLatestDialog() != choices);
        LoginActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "确定").performClick();
        StartApp.waitUntil(() -> APP.getString(R.string.bookshelf_sync_backup_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(APP.getString(R.string.bookshelf_sync_backup_success), ShadowToast.getTextOfLatestToast());

        CloudFragmentTest.resume(shelf);
        CloudFragmentTest.openCloudShelf(shelf);
        StartApp.screenshot(shelf, "target/cloud-shelf-synced.png");
    }
}
