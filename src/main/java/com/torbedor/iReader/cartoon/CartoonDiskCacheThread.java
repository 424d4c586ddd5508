/*
 * Runs a background thread that keeps the cartoon cache directory from growing past 2000 files.
 * Callers queue actions with add, and run takes them one at a time, blocking while the queue is
 * empty. Each ordinary action triggers a full trim. quit sets a flag and queues a sentinel action
 * that makes run return.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

public class CartoonDiskCacheThread extends Thread {

	private final PriorityBlockingQueue<DiskCacheAction> actionQueue = new PriorityBlockingQueue<DiskCacheAction>();
	/**
	 * Read only when take is interrupted: an interrupt before quit is ignored and the loop waits
	 * again, while one after quit ends the loop.
	 */
	private boolean quitting;

	public CartoonDiskCacheThread() {
		super("---Cartoon DiskCache Thread---");
	}

	public void add(DiskCacheAction action) {
		actionQueue.add(action);
	}

	public void quit() {
		quitting = true;

		DiskCacheAction action = new DiskCacheAction();
		action.isQuit = true;

		add(action);
	}

	@Override
	public void run() {
		boolean isInterrupte = false;
		DiskCacheAction action = null;
		while (!isInterrupte) {
			try {
				action = actionQueue.take();
				if (action != null) {

					if (action.isQuit) {
						return;
					}

					// The action's fields are not read here; any non-quit action just causes one
					// trim pass.
					trimCartoonCache();
				}
			} catch (InterruptedException e) {
				if (quitting) {
					isInterrupte = true;
				}
			}
		}
	}

	private void trimCartoonCache() {
		try {
			File file = new File(PATH.getCartoonCacheDir());
			if (file.exists() && file.isDirectory()) {
				File[] files = file.listFiles();
				// The trim runs only above 2000 entries. Sorting newest-first by lastModified puts
				// the oldest files at index 2000 onward, so with 2500 files the 500 oldest are
				// deleted. Any exception is swallowed.
				if (files != null && files.length > 2000) {
					List<File> fileList = Arrays.asList(files);
					Collections.sort(fileList, new Comparator<File>() {

						@Override
						public int compare(File lhs, File rhs) {
							long l = lhs.lastModified();
							long r = rhs.lastModified();
							return l > r ? -1 : (l < r ? 1 : 0);
						}
					});
					int size = fileList.size();
					for (int i = 2000; i < size; i++) {
						FILE.deleteFileSafe(fileList.get(i));
					}
				}
			}
		} catch (Exception e) {
		}

	}

	public static class DiskCacheAction implements Comparable<DiskCacheAction> {

		/**
		 * Set when the action is created.
		 */
		public long mLoadDate = System.currentTimeMillis();
		public boolean isQuit;

		public DiskCacheAction() {
			super();
		}

		@Override
		public int compareTo(DiskCacheAction another) {
			return another.mLoadDate > mLoadDate ? 1 : 0;
		}
	}

}
