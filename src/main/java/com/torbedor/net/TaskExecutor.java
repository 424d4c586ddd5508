/*
 * Shared thread pool for background work such as HostResolveTask.
 */
package com.torbedor.net;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
	private TaskExecutor() {
	}

	/**
	 * SynchronousQueue holds no tasks, so each submission that finds no idle thread starts a new
	 * one. Threads beyond three end after 600 idle seconds.
	 */
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(3,
			Integer.MAX_VALUE, 600L, TimeUnit.SECONDS,
			new SynchronousQueue<Runnable>());

	public static void execute(Runnable task) {
		executor.execute(task);
	}
}
