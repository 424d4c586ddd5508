/*
 * Puts messages for the signed-in user and for another user on the message endpoints and launches
 * the app. It then waits for the notice count to arrive and checks the count and latest time kept
 * for each module.
 */
package com.torbedor.iReader.thirdplatform.push;

import static org.junit.Assert.assertEquals;

import com.torbedor.iReader.account.Account;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.MessageEndpoints;

@RunWith(RobolectricTestRunner.class)
public class MsgCenterManagerTest {

    /** The started app asks for the new messages of the signed-in user and keeps each module's count for the red point and the message tabs. */
    @Test
    public void requestNewMsgNumStoresTheUsersCountsPerModule() throws Exception {
        // The account is set before launch so the app asks for msgreader's messages.
        Account.getInstance().updateAccount("msgreader", "1");
        MessageEndpoints.send("msgreader", "community", 1000L);
        MessageEndpoints.send("msgreader", "community", 3000L);
        MessageEndpoints.send("msgreader", "notice", 2000L);
        // Another user's message must not count, so message stays at 0.
        MessageEndpoints.send("someoneelse", "message", 4000L);
        final MsgCenterManager manager = MsgCenterManager.getInstance();

        StartApp.launch();
        StartApp.waitUntil(() -> manager.getMsgNum("notice") != 0);
        assertEquals(2, manager.getMsgNum("community"));
        assertEquals(1, manager.getMsgNum("notice"));
        assertEquals(0, manager.getMsgNum("message"));
        // The count with no module is 1 here, not the sum of 3 across the modules.
        assertEquals(1, manager.getMsgNum());
        // The later of community's two times, 1000 and 3000, is kept.
        assertEquals(3000L, manager.getLastNewMsgTime("community"));
    }
}
