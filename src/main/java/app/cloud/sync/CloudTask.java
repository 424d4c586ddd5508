/*
 * Base thread for one cloud request, where only the most recently started task counts as valid.
 * Under the class lock, newTask stamps the task with the uptime clock, records that stamp as the
 * class-wide latest, and starts the thread; isVaild compares the two. run opens an HttpChannel.
 * With no user name set, it reports onError(0) and stops; otherwise it hands off to the subclass's
 * execute.
 */
package app.cloud.sync;

import android.os.SystemClock;

import com.torbedor.iReader.account.AccountTaskGuard;
import com.torbedor.iReader.cloud3.vo.RestoreCallback;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;

/**
 * 与云端同步的服务器更新数据类
 */
public abstract class CloudTask extends Thread implements AccountTaskGuard {

    protected ArrayList<Long> ids;
    protected String url;
    protected String userName;
    protected String userType;
    protected HttpChannel channel;
    protected RestoreCallback listener;

    private long startTime;// 任务对象的开始时间
    /**
     * Shared by all tasks; each newTask or updateLastStartTime overwrites it, so earlier tasks
     * with a different stamp then report invalid.
     */
    private static long lastStartTime;// 最后一个同步到远端任务的开始时间

    protected CloudTask(ArrayList<Long> ids, String userName, String userType, String url) {
        this.ids = ids;
        this.url = url;
        this.userName = userName;
        this.userType = userType;
    }

    protected static void updateLastStartTime() {
        synchronized (CloudTask.class) {
            // Moves the latest stamp without starting a task, so running tasks stop being valid
            // unless they started in the same millisecond.
            lastStartTime = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void newTask() {
        synchronized (CloudTask.class) {
            startTime = SystemClock.uptimeMillis();
            lastStartTime = startTime;
            // start is called inside the lock, so the stamp is recorded before run can begin.
            start();
        }
    }

    /**
     * 只有最后启动的任务有效
     */
    @Override
    public boolean isVaild() {
        synchronized (CloudTask.class) {
            if (lastStartTime == startTime) {
                return true;
            } else {
                return false;
            }
        }
    }


    public void release() {
        synchronized (CloudTask.class) {
            // Cancels any request in flight and forgets the channel; a second call finds channel
            // null and only reassigns null.
            if (channel != null) {
                channel.cancel();
            }
            channel = null;
        }
    }

    protected void setListener(RestoreCallback l) {
        this.listener = l;
    }

    @Override
    public void run() {
        // A fresh channel is made on the task's own thread each time run starts, before the user
        // name check.
        this.channel = new HttpChannel();
        if (StringUtil.isEmpty(this.userName)) {
            if (listener != null) {
                listener.onError(0);
            }
            return;
        }
        execute();
    }

    /**
     * 执行任务
     */
    abstract protected void execute();

}
