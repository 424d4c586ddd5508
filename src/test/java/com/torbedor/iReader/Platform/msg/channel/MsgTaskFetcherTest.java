package com.torbedor.iReader.Platform.msg.channel;

import static org.junit.Assert.assertFalse;

import android.app.AlarmManager;
import android.content.Context;

import com.torbedor.iReader.sign.SignController;
import com.vellelor.iReader.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import stubs.server.MessageEndpoints;

@RunWith(RobolectricTestRunner.class)
public class MsgTaskFetcherTest {

    /** When its first alarm goes off, the shelf's message channel asks the server for its tasks and applies the config the server publishes. */
    @Test
    public void theShelfAppliesTheChannelConfigTheServerPublishes() throws Exception {
        MessageEndpoints.setTask(MsgConfig.MSG_TASK_ID_THRIDPLATFORM, "2", "{\"shelfMsgSwitch\":\"N\"}");

        StartApp.launch();
        // The system's part: the alarm that the channel set for a second after the shelf opened goes off.
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) { // the message channel's among the shelf's
            alarms.fireAlarm(alarm);
        }
        StartApp.waitUntil(() -> !SignController.getInstance().isSwitchOn());
        assertFalse("the shelf's head recommendation is switched off", SignController.getInstance().isSwitchOn());
    }
}
