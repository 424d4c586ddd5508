// Stand-in for the network SDK's statistics monitor: no statistics service here, so committed statistics go to the log.
package anet.channel.appmonitor;

import android.util.Log;

public class AppMonitor {

    private static final AppMonitor INSTANCE = new AppMonitor();

    public static AppMonitor getInstance() {
        return INSTANCE;
    }

    public void commitStat(Object stat) {
        Log.d("awcn.AppMonitor", String.valueOf(stat));
    }
}
