package com.torbedor.iReader.Platform.Collection.behavior;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;

import com.torbedor.iReader.Platform.msg.channel.MsgConfig;
import com.torbedor.iReader.app.URL;
import com.vellelor.iReader.StartApp;

import app.logupload.TopicConfig;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import stubs.server.MessageEndpoints;
import stubs.server.MiscEndpoints;

@RunWith(RobolectricTestRunner.class)
public class BehaviorUploaderTest {

    /**
     * The server's data-collection config asks for the static data: when the shelf's message channel fetches
     * it, the app writes its settings and shelf to the behavior file and uploads it, zipped, to the log agent
     * that the config names.
     */
    @Test
    public void staticDataAskedForByTheConfigArrivesAtTheLogAgent() throws Exception {
        MessageEndpoints.setTask(MsgConfig.MSG_TASK_ID_DATA_COLLECTION, "1", "{\"master\":[{\"typeCode\":\"staticData\",\"uploadUrl\":\""
                + URL.URL_LOG_AGENT + "\",\"messageSize\":100000}]}");
        StartApp.launch();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) { // the message channel's among the shelf's
            alarms.fireAlarm(alarm);
        }

        final List<byte[]> received = MiscEndpoints.received(TopicConfig.CONFIG_TOPIC_STATIC_DATA);
        StartApp.waitUntil(() -> !received.isEmpty());
        assertFalse(received.isEmpty());
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(received.get(0)));
        assertTrue(zip.getNextEntry().getName().startsWith(BehaviorUploader.FILE_START + "_" + LogConfig.deviceId));
        assertTrue(new Scanner(zip, "UTF-8").useDelimiter("\\A").next().contains("setting_begin"));
    }
}
