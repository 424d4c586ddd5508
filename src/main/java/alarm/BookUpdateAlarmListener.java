/*
 * On every timer tick, queues a ThreadPool task that calls setCanRequestListenBookUpdate(false) on
 * the shared OnlineBookUpdater and then runs its checkOnlineBookUpdate.
 */
package alarm;

import com.torbedor.iReader.read.chap.OnlineBookUpdater;
import com.torbedor.iReader.threadpool.ThreadPool;

public class BookUpdateAlarmListener implements AlarmLooper.AlarmLoopListener {
    @Override
    public void onAlarmLoop() {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                OnlineBookUpdater.getInstance().setCanRequestListenBookUpdate(false);
                OnlineBookUpdater.getInstance().checkOnlineBookUpdate();
            }
        });

    }
}
