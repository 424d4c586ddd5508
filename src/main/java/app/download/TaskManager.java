/*
 * Keeps one process-wide registry of DownloadTask2 objects keyed by task id, in insertion order.
 */
package app.download;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaskManager {
	private static TaskManager instance;
	private Map<String, DownloadTask2> tasks;

	private TaskManager() {
		initTasks();
	}

	/**
	 * Lazily creates the single instance, checking again inside the class lock so that two racing
	 * callers build only one.
	 */
	public static TaskManager getInstance() {
		if (instance == null) {
			synchronized (TaskManager.class) {
				if (instance == null) {
					instance = new TaskManager();
				}
			}
		}
		return instance;
	}

	private void initTasks() {
		if (tasks == null) {
			tasks = new LinkedHashMap<String, DownloadTask2>();
		}
	}

	public DownloadTask2 getDownloadTask(String id) {
		return tasks.get(id);
	}

	/**
	 * A task with an existing id replaces the earlier one.
	 */
	public synchronized void addTask(DownloadTask2 task) {
		tasks.put(task.getTaskId(), task);
	}

	public synchronized void removeTask(String id) {
		tasks.remove(id);
	}

	public synchronized void cancelTask(String id) {

	}

}
