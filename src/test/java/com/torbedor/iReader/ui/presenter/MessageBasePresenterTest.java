/*
 * Drives the message centre end to end under Robolectric. The test seeds replies through the stub
 * message server and walks the main tabs so the app fetches the counts. It then opens the centre
 * and checks each action (mark one read, delete, mark all read, clear) by reading what the screen
 * shows. texts walks the view tree depth first and collects the text of every shown TextView in
 * child order. shows tests membership in that list, and row climbs from a title to its enclosing
 * MsgNotificationView so a row's point can be inspected.
 */
package com.torbedor.iReader.ui.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.local.LocalScreen;
import com.torbedor.iReader.message.view.MsgNotificationView;
import com.torbedor.iReader.thirdplatform.push.MessageScreens;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import stubs.server.MessageEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageBasePresenterTest {

    /**
     * From the mine tab, signed in: the red point tells of new messages; the message centre opens on the
     * reminders, the user's group, then their replies newest first. A reply read loses its point, one
     * deleted goes, all read lose theirs, and clearing leaves the page empty.
     */
    @Test
    public void theMessageCentreListsMarksReadDeletesAndClears() throws Exception {
        Activity shelf = MessageScreens.signedIn("13800000019");
        String usr = Account.getInstance().getUserName();
        // Times 1000, 2000 and 3000 come back as the texts "1000", "2000" and "3000" beside each
        // title, and the list is expected newest first.
        MessageEndpoints.send(usr, "message", "community", "Older reply", "", 1000L);
        MessageEndpoints.send(usr, "message", "community", "Middle reply", "", 2000L);
        MessageEndpoints.send(usr, "message", "community", "Newer reply", "", 3000L);
        // Sent to a different user, so the count of three and the eight listed texts below leave
        // it out.
        MessageEndpoints.send("someoneelse", "message", "community", "Not yours", "", 4000L);

        // Back on the mine tab, the app asks for the new messages.
        NightAnimateMainTabFrameLayout tabs = LocalScreen.find(shelf.getWindow().getDecorView(), NightAnimateMainTabFrameLayout.class, null);
        tabs.getTabView(0).performClick();
        LocalScreen.run(1000);
        tabs.getTabView(3).performClick();
        // waitUntil polls until a non-zero count arrives; the extra run lets further replies land
        // before the exact count of three is asserted.
        StartApp.waitUntil(() -> MsgCenterManager.getInstance().getMsgNum("community") != 0);
        LocalScreen.run(1000);
        assertEquals(3, MsgCenterManager.getInstance().getMsgNum("community"));
        assertTrue(MsgCenterManager.getInstance().isShowMsgRedPoint());
        StartApp.screenshot(shelf, "target/message-red-point.png");

        // Opening the centre counts as seeing the messages, so the red point is expected off
        // afterwards.
        shelf.findViewById(R.id.me_list_item_msg).performClick();
        StartApp.waitUntil(() -> shows(shelf, "Older reply"));
        List<String> shown = texts(shelf.getWindow().getDecorView(), new ArrayList<String>());
        // The slice is anchored at the group header so reminder rows above it don't affect the
        // check; if the header is missing, indexOf gives -1 and subList throws.
        int group = shown.indexOf("community");
        // Expected order is header, an empty text, then one title and time pair per reply; the
        // whole list is the failure message.
        assertEquals(shown.toString(), Arrays.asList("community", "", "Newer reply", "3000", "Middle reply", "2000", "Older reply", "1000"),
                shown.subList(group, group + 8));
        assertFalse("seen", MsgCenterManager.getInstance().isShowMsgRedPoint());
        StartApp.screenshot(shelf, "target/message-centre.png");

        row(shelf, "Newer reply").performClick();
        // Each poll looks the row up again by its title instead of holding one view.
        StartApp.waitUntil(() -> row(shelf, "Newer reply").mPoint.getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, row(shelf, "Newer reply").mPoint.getVisibility());
        // The untouched reply keeps its point, so the click affected only the tapped row.
        assertEquals(View.VISIBLE, row(shelf, "Older reply").mPoint.getVisibility());

        row(shelf, "Middle reply").performLongClick();
        LocalScreen.run(500);
        // The long click opens a popup whose content is a ListView; its first entry is the one
        // expected to remove the row.
        ListView menu = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, menu.getItemIdAtPosition(0));
        StartApp.waitUntil(() -> !shows(shelf, "Middle reply"));
        assertFalse(shows(shelf, "Middle reply"));

        LocalScreen.tap(shelf.getWindow().getDecorView(), "全部已读");
        LocalScreen.confirm();
        StartApp.waitUntil(() -> row(shelf, "Older reply").mPoint.getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, row(shelf, "Older reply").mPoint.getVisibility());
        StartApp.screenshot(shelf, "target/message-read.png");

        LocalScreen.tap(shelf.getWindow().getDecorView(), "清空消息");
        LocalScreen.confirm();
        StartApp.waitUntil(() -> !shows(shelf, "Older reply"));
        assertFalse(shows(shelf, "Older reply"));
        // Clearing also removes the group header text, not only the rows.
        assertFalse(shows(shelf, "community"));
        StartApp.screenshot(shelf, "target/message-cleared.png");
    }

    /**
     * The title must be shown inside a MsgNotificationView; the loop has no other stop than
     * reaching one.
     */
    private static MsgNotificationView row(Activity screen, String title) {
        View view = LocalScreen.find(screen.getWindow().getDecorView(), TextView.class, title);
        while (!(view instanceof MsgNotificationView)) {
            view = (View) view.getParent();
        }
        return (MsgNotificationView) view;
    }

    private static boolean shows(Activity screen, String text) {
        return texts(screen.getWindow().getDecorView(), new ArrayList<String>()).contains(text);
    }

    private static List<String> texts(View view, List<String> into) {
        // isShown also checks the ancestors, so text inside a hidden group is skipped even though
        // the group is still walked.
        if (view instanceof TextView && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }
}
