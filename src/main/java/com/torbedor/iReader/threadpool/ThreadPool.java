package com.torbedor.iReader.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The app's shared pool for background work; after shutDown the next submit starts a new one. */
public class ThreadPool {

	private static ExecutorService sExecutor;

	private static synchronized ExecutorService executor() {
		if (sExecutor == null || sExecutor.isShutdown()) {
			int threads = Math.max(2, Runtime.getRuntime().availableProcessors());
			sExecutor = Executors.newFixedThreadPool(threads);
		}
		return sExecutor;
	}

	public static Future<?> submit(Runnable task) {
		return executor().submit(task);
	}

	/** Lets the queued tasks finish and takes no more. */
	public static synchronized void shutDown() {
		if (sExecutor != null) {
			sExecutor.shutdown();
			sExecutor = null;
		}
	}
}
