package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountPWDChangerTest;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.cloud3.ui.CloudFragmentTest;
import com.torbedor.iReader.tools.DATE;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfRestoreOfferTest {

    private static final String PHONE = "13800000030";
    private static final String OTHER_PHONE = "13800000031";

    /**
     * A signed-in reader's shelf with a store book is backed up at the day's next start (past the threshold that the
     * server's shelf config sets); when that reader logs in again after another one, the shelf, once it shows, offers
     * that backup, and a merge restores it.
     */
    @Test
    public void theShelfOffersTheBackupOfTheStartAfterTheNextLogin() throws Exception {
        ShelfScreen.storeBook(30001, "The Lighthouse at Gull Point.ebk3", 10, true);
        SPHelper.getInstance().setInt("KEY_BOOKSYNC_AUTO_UPLOAD_NUM", 1);
        CloudFragmentTest.signIn(StartApp.launch(), PHONE);
        String user = Account.getInstance().getUserName();

        Activity shelf = StartApp.launch();
        StartApp.waitUntil(() -> DATE.getDateYMD().equals(SPHelperTemp.getInstance().getString(user + "_" + ShelfSyncManager.KEY_AUTO_SYNC_BOOK_DATE, "")));
        LoginActivityTest.openMineTab(shelf);
        switchUser(shelf, OTHER_PHONE);
        switchUser(shelf, PHONE);
        LoginActivityTest.find(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class, null).getTabView(0).performClick();

        StartApp.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && LoginActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "合并恢复") != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        ShelfScreen.run(500);
        StartApp.screenshot(offer.getWindow(), "target/shelf-restore-offer.png");
        TextView merge = LoginActivityTest.find(offer.getWindow().getDecorView(), TextView.class, "合并恢复");
        assertNotNull(merge);
        merge.performClick();
        StartApp.waitUntil(() -> APP.getString(R.string.bookshelf_sync_restore_success_tip2).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(APP.getString(R.string.bookshelf_sync_restore_success_tip2), ShadowToast.getTextOfLatestToast());
    }

    /** Mine tab: log out, and log the phone's user in. */
    private static void switchUser(Activity shelf, String phone) throws Exception {
        Thread.sleep(250); // a tap within 200 ms of the one before is dropped (Util.inQuickClick)
        AccountPWDChangerTest.logout(shelf);
        StartApp.waitUntil(() -> LoginActivityTest.find(shelf.getWindow().getDecorView(), TextView.class, "登录/注册") != null);
        CloudFragmentTest.signIn(shelf, phone);
    }
}
