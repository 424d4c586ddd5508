/*
 * Keeps one process-wide registry of DownloadTask objects keyed by task id, in insertion order.
 * getInstance builds the instance lazily with double-checked locking; addTask and removeTask are
 * synchronized, while getDownloadTask reads without locking. Adding a task whose id already exists
 * replaces the earlier entry.
 */
package download.task;

import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadTaskManager {
    private Map<String, DownloadTask> tasks;
    private static DownloadTaskManager instance;

    private DownloadTaskManager() {
        initTasks();
    }

    public static DownloadTaskManager getInstance() {
        if (instance == null) {
            synchronized (DownloadTaskManager.class) {
                if (instance == null) {
                    instance = new DownloadTaskManager();
                }
            }
        }
        return instance;
    }


    private void initTasks() {
        if (tasks == null) {
            tasks = new LinkedHashMap();
        }
    }

    public DownloadTask getDownloadTask(String taskId) {
        return tasks.get(taskId);
    }

    public synchronized void addTask(DownloadTask task) {
        tasks.put(task.getTaskId(), task);
    }

    public synchronized void removeTask(String taskId) {
        tasks.remove(taskId);
    }

    public synchronized void cancelTask(String taskId) {
    }
}
