/*
 * Runs a process-wide repeating timer on the system alarm service and passes each tick to
 * registered listeners. getInstance creates the single instance and, in the same step, builds the
 * broadcast PendingIntent and registers the receiver for it; startAlarm must then be called to arm
 * the first alarm. On KitKat and later each alarm fires once and the receiver re-arms it on
 * delivery, while older releases use one repeating alarm. pauseAlarm and resumeAlarm stop and
 * restart both the receiver and the alarm.
 */
package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

public class AlarmLooper {

    public static final String ACTION_LOOPER = "com.torbedor.iReader.AlarmLooper";
    private static AlarmLooper instance;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private Object lock = new Object();
    private List<AlarmLoopListener> listeners = new ArrayList<AlarmLoopListener>();
    /**
     * Delay between ticks in milliseconds: 15 * 60 * 1000 = 900000, that is 15 minutes.
     */
    private long interval = 15 * 60 * 1000;

    private AlarmLooper() {
    }

    public static AlarmLooper getInstance() {
        if (instance == null) {
            synchronized (AlarmLooper.class) {
                if (instance == null) {
                    instance = new AlarmLooper();
                    // Runs inside the class lock, so only the thread that created the instance
                    // builds the alarm and registers the receiver.
                    instance.initAlarm();
                }
            }
        }
        return instance;
    }

    public synchronized static boolean isInited() {
        return instance != null;
    }

    private void initAlarm() {
        alarmManager = (AlarmManager) APP.getAppContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_LOOPER);
        // FLAG_UPDATE_CURRENT with request code 0 keeps one PendingIntent for this action, so a
        // later set call replaces the pending alarm rather than adding a second.
        pendingIntent = PendingIntent.getBroadcast(APP.getAppContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        registerReceiver2();
    }

    private void registerReceiver2() {
        try {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(AlarmLooper.ACTION_LOOPER);
            APP.getAppContext().registerReceiver(receiver, iFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void unregisterBoradcast() {
        try {
            APP.getAppContext().unregisterReceiver(receiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        receiver = null;
    }

    public synchronized void pauseAlarm() {
        try {
            APP.getAppContext().unregisterReceiver(receiver);
            if (alarmManager != null && pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }
        } catch (Throwable e) {
        }
    }

    public synchronized void resumeAlarm() {
        registerReceiver2();
        startAlarm();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.I("LOG", "----onReceive-----");
            // setExact fires once, so on KitKat and later the alarm is re-armed here before
            // listeners run; older releases rely on setRepeating and skip this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                startAlarm();
            }
            notifyAlarmRepeat();
        }
    };


    /**
     * Only stores the value; the new delay is used the next time startAlarm arms an alarm.
     */
    public AlarmLooper setTimeInterval(long interval) {
        this.interval = interval;
        return instance;
    }


    public void startAlarm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // ELAPSED_REALTIME counts time since boot and does not wake the device, so a tick
                // due during sleep is delivered once it wakes.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, pendingIntent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            // First tick after 1000 ms, then one every interval milliseconds.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, interval, pendingIntent);
        }
    }


    /**
     * Null is rejected with NullPointerException; a listener already in the list is not added
     * again, so it is called once per tick.
     */
    public void addAlarmLoopListener(AlarmLoopListener listener) {
        if (listener == null) {
            throw new NullPointerException("OnAlarmLoopListener 不能为 null");
        }
        synchronized (lock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeAlarmLoopListener(AlarmLoopListener listener) {
        if (listener == null) {
            throw new NullPointerException("OnAlarmLoopListener 不能为 null");
        }
        synchronized (lock) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    public void notifyAlarmRepeat() {
        List<AlarmLoopListener> snapshot;
        synchronized (lock) {
            if (listeners.size() == 0) {
                return;
            }
            // Listeners are copied under the lock and called outside it, so a callback can add or
            // remove listeners without changing the list being iterated.
            snapshot = new ArrayList<AlarmLoopListener>(listeners);
        }
        for (AlarmLoopListener listener : snapshot) {
            if (listener != null) {
                listener.onAlarmLoop();
            }
        }
    }

    public void clear() {
        synchronized (lock) {
            if(listeners != null) {
                listeners.clear();
            }
        }
    }


    public interface AlarmLoopListener {
        public void onAlarmLoop();
    }

}
