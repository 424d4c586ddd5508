/*
 * Drives the shelf through the cloud-shelf entry while signed out, using the find, started and
 * loginByCode helpers of the other tests to tap views by their text and to open each screen the
 * app starts. The flow tells the add menu apart from the login prompt by watching Robolectric's
 * latest dialog. It then logs in with a code and checks which fragment is on top of the container
 * screen.
 */
package com.torbedor.iReader.Entrance;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.ui.CloudFragmentTest;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudActivityLauncherTest {

    /** Without a login, my books of the shelf's add menu asks to log in; after the login the cloud shelf opens. */
    @Test
    public void cloudShelfWithoutLoginAsksToLogInAndOpensAfterIt() throws Exception {
        Activity shelf = StartApp.launch();
        LoginActivityTest.find(shelf.getWindow().getDecorView(), TextView.class, "添加").performClick();
        // The menu appears after the tap is handled, so the test polls until a dialog exists
        // before it reads one.
        StartApp.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog menu = ShadowDialog.getLatestDialog();
        LoginActivityTest.find(menu.getWindow().getDecorView(), TextView.class, "我的书籍").performClick();
        // The prompt counts as shown once the latest dialog is no longer the menu; the identity
        // check is what tells the two dialogs apart.
        StartApp.waitUntil(() -> ShadowDialog.getLatestDialog() != menu);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull(LoginActivityTest.find(ask.getWindow().getDecorView(), TextView.class, shelf.getString(R.string.cloud_bind_phone_msg)));
        // A dialog built without an owner activity returns null here, so the screenshot falls back
        // to the shelf.
        StartApp.screenshot(ask.getOwnerActivity() == null ? shelf : ask.getOwnerActivity(), "target/cloud-ask.png");
        LoginActivityTest.find(ask.getWindow().getDecorView(), TextView.class, "去登录").performClick();
        // The prompt's login button starts the login screen from the shelf, so the started screen
        // is looked up on the shelf.
        Activity login = CloudFragmentTest.started(shelf, LoginActivity.class);
        LoginActivityTest.loginByCode(shelf, login, "13800000015");
        Activity cloud = CloudFragmentTest.started(shelf, ActivityContainer.class);
        // The login result sent back to the shelf makes it open the container, and the cloud
        // fragment must be on top of its cover fragment stack.
        assertTrue(((ActivityBase) cloud).getCoverFragmentManager().getTopFragment() instanceof CloudFragment);
    }

}
