// Stand-in for the network SDK's task scheduler: one pool of background threads.
package anet.channel.c;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class c_2 {

    private static final ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(4);

    /** Runs the task after the delay. */
    public static Future a(Runnable task, long delay, TimeUnit unit) {
        return EXECUTOR.schedule(task, delay, unit);
    }

    /** Runs the task as soon as a thread is free; the pool doesn't order by priority. */
    public static void a(Runnable task, int priority) {
        EXECUTOR.execute(task);
    }

    /** Takes the task out of the queue if it hasn't started. */
    public static void b(Runnable task) {
        EXECUTOR.remove(task);
    }
}
