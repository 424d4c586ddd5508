package privacy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Switch;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.thirdplatform.push.MessageScreens;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivacySettingsTest {

    /** Mine, settings, message notification: authors' letters start on; turned off, they are still off when the screen opens again. */
    @Test
    public void theAuthorLettersSettingIsKeptOff() throws Exception {
        Account.getInstance().updateAccount("letterreader", "1");
        Activity shelf = StartApp.launch();
        MessageScreens.mineTab(shelf);
        MessageScreens.tap(shelf, "设置");
        Activity settings = MessageScreens.next(shelf);
        MessageScreens.tap(settings, "消息与隐私");
        Activity notification = MessageScreens.next(settings);
        Switch letters = MessageScreens.find(notification.getWindow().getDecorView(), Switch.class, null);
        StartApp.waitUntil(() -> letters.isEnabled());
        assertTrue("on until the user turns it off", letters.isChecked());
        letters.performClick();
        MessageScreens.settle();

        MessageScreens.tap(settings, "消息与隐私");
        Activity again = MessageScreens.next(settings);
        Switch kept = MessageScreens.find(again.getWindow().getDecorView(), Switch.class, null);
        StartApp.waitUntil(() -> kept.isEnabled());
        MessageScreens.screenshot(again, "author-letters");
        assertFalse(kept.isChecked());
    }
}
