/*
 * Process-wide singleton around an unbounded blocking queue of log events: producers add events
 * and a background consumer such as LogUploader takes or drains them.
 */
package monitor;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 写入Log的消息队列，由后台线程取出后写入文件
 */
public class LogQueue {
    private static LogQueue INSTANCE = new LogQueue();

    private LogQueue() {
    }

    public static LogQueue getInstance() {
        return INSTANCE;
    }

    private BlockingQueue<LogEvent> queue = new LinkedBlockingQueue<LogEvent>();

    public void add(LogEvent data) throws Exception {
        // The queue has no capacity limit, so put does not wait for space.
        queue.put(data);
    }

    public LogEvent obtains() throws Exception {
        // Blocks the calling thread until an event is available.
        return queue.take();
    }

    public int drainTo(Collection<LogEvent> c) {
        return queue.drainTo(c);
    }

    public int getSize() {
        return queue.size();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }
}
