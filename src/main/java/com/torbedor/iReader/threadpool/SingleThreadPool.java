package com.torbedor.iReader.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** A one-thread pool: its tasks run one after another, in the order they came. */
public class SingleThreadPool {

	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	public static Future<?> submit(Runnable task) {
		return EXECUTOR.submit(task);
	}
}
