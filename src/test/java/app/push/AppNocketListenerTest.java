package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.Platform.msg.channel.MsgConfig;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookshelf.ui.SignView;
import com.torbedor.iReader.setting.ui.SettingRun;
import com.torbedor.iReader.sign.SignControllerTest;
import com.torbedor.nocket.receive.NocketReceiverTest;
import com.torbedor.nocket.service.NocketService;
import com.vellelor.iReader.StartApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import push.nocket.MessageType;
import stubs.server.MessageEndpoints;
import stubs.server.NocketEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppNocketListenerTest {

    /**
     * The server publishes the digest task, which a new install never asks for, and pushes a refresh of it
     * over the long connection: the shelf's sign block then shows the day's calendar card, and the next
     * digest once the user comes back to the shelf.
     */
    @Test
    public void aRefreshPushBringsTheShelfTheCalendarAndTheDigests() throws Exception {
        Activity shelf = StartApp.launch();
        String device = Account.getInstance().getUserName();
        // The system's part: it runs the service that the shelf started.
        Robolectric.buildService(NocketService.class, NocketReceiverTest.nextNocketCommand()).create().startCommand(0, 1);
        StartApp.waitUntil(() -> NocketEndpoints.isConnected(device));
        View sign = SignControllerTest.find(shelf.getWindow().getDecorView(), SignView.class);
        assertTrue(String.valueOf(sign.getContentDescription()).startsWith("读书使人充实"));

        MessageEndpoints.setTask(MsgConfig.MSG_TASK_ID_DIGEST, "1", "");
        NocketEndpoints.send(device, MessageType.PUSH, "", "{\"id\":\"21\",\"action\":\"7\",\"data\":{\"refresh\":[{\"id\":\"21\",\"ver\":\"0\"}]}}");
        String today = new SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(new Date());
        StartApp.waitUntil(() -> String.valueOf(sign.getContentDescription()).startsWith(today));
        assertEquals(today + " 签到 已签到0天", sign.getContentDescription());
        StartApp.screenshot(shelf, "target/sign-calendar.png");

        NightAnimateMainTabFrameLayout tabs = SettingRun.find(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class, null);
        tabs.getTabView(3).performClick();
        Thread.sleep(300); // a user's second tap, not one the tabs drop as a double click
        tabs.getTabView(0).performClick();
        StartApp.waitUntil(() -> String.valueOf(sign.getContentDescription()).startsWith("学而时习之"));
        assertEquals("学而时习之，不亦说乎？——《论语》 签到 已签到0天", sign.getContentDescription());
    }
}
