package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.widget.TextView;

import com.torbedor.iReader.Platform.msg.channel.MsgConfig;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.setting.ui.SettingRun;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.server.MessageEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityPluginMainTest {

    /** The plugin page lists the plugins of the side-menu config that the server publishes, less those the page leaves out. */
    @Test
    public void pluginPageListsThePublishedPlugins() throws Exception {
        MessageEndpoints.setTask(MsgConfig.MSG_TASK_ID_SLIDE, "1", "{\"lines\":[{\"rows\":[{\"type\":\"plugin\",\"name\":\"plugins\",\"children\":["
                + "{\"name\":\"plugin_tts\",\"showName\":\"Read aloud\",\"version\":\"1.2\",\"url\":\"\",\"applyVersion\":\"0\"},"
                + "{\"name\":\"plugin_office\",\"showName\":\"Office files\",\"version\":\"2.0\",\"url\":\"\",\"applyVersion\":\"0\"},"
                + "{\"name\":\"plugin_dict2\",\"showName\":\"Dictionary\",\"version\":\"1.0\",\"url\":\"\",\"applyVersion\":\"0\"}]}]}]}");
        Activity shelf = StartApp.launch();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) { // the message channel's among the shelf's
            alarms.fireAlarm(alarm);
        }
        StartApp.waitUntil(() -> SlideManager.getInstance().getPluginList() != null);

        Activity settings = SettingRun.openSettings(shelf);
        SettingRun.tap(settings, R.string.setting_plugin);
        Activity plugins = SettingRun.next();
        SettingRun.shot(plugins, "plugins");
        assertNotNull(SettingRun.find(plugins.getWindow().getDecorView(), TextView.class, "Read aloud"));
        assertNotNull(SettingRun.find(plugins.getWindow().getDecorView(), TextView.class, "Office files"));
        assertNull(SettingRun.find(plugins.getWindow().getDecorView(), TextView.class, "Dictionary"));
    }
}
