package gift;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.io.File;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GiftPopupTest {

    /**
     * From the start: the shelf pops up the gift that the gift centre offers; receiving it asks for a login
     * first, then opens the gift's page, which hands the gift to the user.
     */
    @Test
    public void theShelfOffersTheGiftAndTheUserReceivesIt() throws Exception {
        Activity start = StartApp.launch();
        // The popup needs the picture on disk, which is written after it arrives: at the latest the next start shows it.
        final String picture = PATH.getImageSaveDir() + MD5.md5("http://127.0.0.1:" + BackendServer.port() + "/gift/gift.png");
        StartApp.waitUntil(() -> shownGift() != null || new File(picture).exists());
        final Activity shelf = shownGift() != null ? start : StartApp.launch();
        StartApp.waitUntil(() -> shownGift() != null);
        final GiftDialog dialog = shownGift();
        assertTrue(dialog.isShowing());
        StartApp.screenshot(dialog.getWindow(), "target/gift.png");

        dialog.findViewById(R.id.user_gift_btn).performClick();
        LoginActivityTest.loginByCode(shelf, LoginActivityTest.next(shelf, LoginActivity.class), "13800000045");

        StartApp.waitUntil(() -> Shadows.shadowOf(shelf).peekNextStartedActivity() != null);
        ActivityOnline online = Robolectric.buildActivity(ActivityOnline.class, Shadows.shadowOf(shelf).getNextStartedActivity()).setup().get();
        String page = ((WebFragment) online.getCoverFragmentManager().getTopFragment()).getCoverView().getProgressWebView().getWebView().getUrl();
        assertTrue(new Scanner(new java.net.URL(page).openStream(), "UTF-8").useDelimiter("\\A").next().contains("礼物已领取"));
        assertFalse("the popup closes once the gift is opened", dialog.isShowing());
    }

    private static GiftDialog shownGift() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof GiftDialog && dialog.isShowing()) {
                return (GiftDialog) dialog;
            }
        }
        return null;
    }
}
