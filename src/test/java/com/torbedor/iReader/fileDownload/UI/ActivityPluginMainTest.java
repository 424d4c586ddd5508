package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityPluginMainTest {

    /** The plugin page, titled 插件, lists the plugins of the side-menu config that the server publishes, less the PDF one that it leaves out. */
    @Test
    public void pluginPageListsThePublishedPlugins() throws Exception {
        Activity shelf = StartApp.launch();
        pluginListArrives();

        Activity settings = SettingRun.openSettings(shelf);
        SettingRun.tap(settings, R.string.setting_plugin);
        Activity plugins = SettingRun.next();
        SettingRun.shot(plugins, "plugins");
        assertNotNull(SettingRun.find(plugins.getWindow().getDecorView(), TextView.class, "插件"));
        assertNotNull(SettingRun.find(plugins.getWindow().getDecorView(), TextView.class, "听书插件"));
        assertNotNull(SettingRun.find(plugins.getWindow().getDecorView(), TextView.class, "Office插件"));
        assertNull(SettingRun.find(plugins.getWindow().getDecorView(), TextView.class, "PDF插件"));
    }

    /**
     * The system's part once the shelf shows: the message channel's alarm (set for a second later) goes off, among the
     * shelf's; the channel's tasks bring the side-menu config with its plugin row.
     */
    public static void pluginListArrives() throws InterruptedException {
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        StartApp.waitUntil(() -> SlideManager.getInstance().getPluginList() != null);
    }
}
