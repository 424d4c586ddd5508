package monitor;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 监控日志的消息队列，由 MonitorLogWriter 线程取出后写入文件
 */
public class MonitorLogQueue {
    private static MonitorLogQueue INSTANCE = new MonitorLogQueue();

    private MonitorLogQueue() {
    }

    public static MonitorLogQueue getInstance() {
        return INSTANCE;
    }

    private BlockingQueue<TopicMessage> queue = new LinkedBlockingQueue<TopicMessage>();

    public void add(TopicMessage data) throws Exception {
        queue.put(data);
    }

    public TopicMessage obtains() throws Exception {
        return queue.take();
    }

    public int drainTo(Collection<TopicMessage> c) {
        return queue.drainTo(c);
    }
}
