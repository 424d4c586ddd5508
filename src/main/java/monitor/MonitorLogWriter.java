/*
 * Runs a background thread that takes TopicMessage items from the MonitorLogQueue singleton, joins
 * their data into CRLF-separated batches, and appends each batch as UTF-8 through an
 * EncodingOutputStream to numbered files in the monitor log directory. The files roll by size: a
 * new, higher-numbered file is started when the newest reaches the limit, and the oldest is
 * deleted when the set is full. flushAndLock lets another thread ask for a flush and wait up to
 * five seconds. The request passes through flushRequested to collectBatch, then through
 * notifyPending to writeBytes, which wakes the waiter.
 */
package monitor;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

public class MonitorLogWriter extends Thread {

	private TopicMessage currentItem;
	private StringBuilder buffer = new StringBuilder();
	private OutputStream outputStream;
	private String currentFilePath;
	private boolean stopped;
	/**
	 * Set by the thread calling flushAndLock and read by the writer thread, so it is volatile.
	 */
	private volatile boolean flushRequested;
	/**
	 * Set once a flush drain is batched and cleared by writeBytes just before it notifies the
	 * waiter.
	 */
	private volatile boolean notifyPending;

	/**
	 * 200 * 1024 = 204800 bytes. With five files present and the newest over this size, the oldest
	 * is deleted before a new file is opened, so the count stays at five.
	 */
	private static final int MAX_LOG_FILE_SIZE = 200 * 1024;
	private static final int MAX_LOG_FILE_COUNT = 5;
	private static final int QUEUE_CAPACITY = 10000;
	/**
	 * A batch stops after 50 non-empty messages unless a flush request ends it first.
	 */
	private static final int MAX_BATCH_SIZE = 50;

	private Object lock = new Object();

	public MonitorLogWriter() {
		setName("Thread_Monitor");
	}

	@Override
	public void run() {
		while (!stopped) {
			String logStr = collectBatch();
			if (!TextUtils.isEmpty(logStr)) {
				try {
					byte[] data = logStr.getBytes("utf-8");
					OutputStream out = openOutputStream();
					// A new EncodingOutputStream wraps the cached file stream for every batch;
					// only the underlying stream is kept between batches.
					EncodingOutputStream encryptOutStream = new EncodingOutputStream(out);
					writeBytes(encryptOutStream, data);
				} catch (Exception ex) {
				}
			}
		}
	}

	public void flushAndLock() {
		flushRequested = true;
		try {
			// The marker has null data, so collectBatch appends nothing for it; it only puts an
			// item in the queue after the flag is set.
			MonitorLogQueue.getInstance().add(new TopicMessage(1, null));
			synchronized (lock) {
				// Returns after writeBytes notifies or after 5000 ms, whichever comes first.
				lock.wait(5000);
			}
		} catch (Exception e) {}
	}

	public void unlockFlush() {

	}

	/**
	 * With 50 items taken before any flush, it returns early and leaves flushRequested set, so the
	 * next call's loop condition ends after one read and drains the queue.
	 */
	private String collectBatch() {
		int count = 0;
		buffer.delete(0, buffer.length());
		try {
			do {
				if (stopped || count >= MAX_BATCH_SIZE) {
					return buffer.toString();
				}
				currentItem = MonitorLogQueue.getInstance().obtains();
				if (currentItem != null && !TextUtils.isEmpty(currentItem.data)) {
					buffer.append(currentItem.data).append("\r\n");
					count++;
				}
			} while (!flushRequested);

			flushRequested = false;
			// notifyPending is set before the drain, so the waiter is woken by the next writeBytes
			// even if the drained batch is empty.
			notifyPending = true;
			LinkedList<TopicMessage> c = new LinkedList<TopicMessage>();
			MonitorLogQueue.getInstance().drainTo(c);
			for (TopicMessage item : c) {
				if (item == null || TextUtils.isEmpty(item.data)) {
					continue;
				}
				buffer.append(item.data).append("\r\n");
			}
		} catch (Exception e) {}
		return buffer.toString();
	}

	private OutputStream openOutputStream() {
		String dir = PATH.getMonitorLogPath();
		LogFileInfo info = scanLogFiles(dir);
		OutputStream newStream = null;
		String dstFile;
		int fileSize = (int) FILE.getSize(info.newestFilePath);

		if (fileSize > MAX_LOG_FILE_SIZE && info.fileCount >= MAX_LOG_FILE_COUNT) {
			FILE.delete(info.oldestFilePath);
		}
		boolean isMaxVaild = !TextUtils.isEmpty(info.newestFilePath) && fileSize < MAX_LOG_FILE_SIZE;
		if (!isMaxVaild) {
			// The directory string is joined directly to the number, so it must already end with a
			// separator. With no numbered files, newestVersion is -1 and the first file is named
			// "0".
			dstFile = dir + (info.newestVersion + 1);
		} else {
			dstFile = info.newestFilePath;
		}

		File file = null;
		try {
			// The cached stream is reused only while the target path is unchanged; otherwise a new
			// stream is opened in append mode.
			if (outputStream != null && dstFile.equals(currentFilePath)) {
				newStream = outputStream;
			} else {
				file = new File(dstFile);
				if (!file.exists()) {
					boolean ret = file.createNewFile();
					if (!ret) {
						throw new IOException();
					}
				}
				LOG.E("LOG", "LogFile:" + dstFile);
				currentFilePath = dstFile;
				outputStream = new BufferedOutputStream(new FileOutputStream(file, true));
				newStream = outputStream;
			}
		} catch (Exception ex) {
		}

		return newStream;
	}

	private void writeBytes(OutputStream out, byte[] data) {
		if (out != null && data != null) {
			try {
				out.write(data);
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The notify runs even when out is null or the write failed, so a waiting flushAndLock
		// caller is still released.
		if (notifyPending) {
			notifyPending = false;
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	class LogFileInfo {
		int oldestVersion = -1;
		int newestVersion = -1;
		String oldestFilePath;
		String newestFilePath;
		int fileCount;
	}

	/**
	 * Only plain files whose whole name parses as an int are counted; others fail in parseInt and
	 * are skipped. Example: "0", "3" and "x" give count 2, newest 3, oldest 0.
	 */
	private LogFileInfo scanLogFiles(String dir) {
		File path = new File(dir);
		LogFileInfo result = new LogFileInfo();
		if (!path.exists() || !path.isDirectory()) {
			return result;
		}
		File[] files = path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.isFile();
			}
		});
		if (files == null) {
			return result;
		}
		for (int i = 0; i < files.length; i++) {
			try {
				String fileName = files[i].getName();
				// 必须是整数
				int ver = Integer.parseInt(fileName);
				result.fileCount++;
				// 取最新文件版本
				if (ver > result.newestVersion) {
					result.newestVersion = ver;
					result.newestFilePath = dir + fileName;
				}
				// 取最小文件版本
				if (ver < result.oldestVersion || result.oldestVersion == -1) {
					result.oldestVersion = ver;
					result.oldestFilePath = dir + fileName;
				}
			} catch (Exception ex) {
			}
		}
		return result;
	}
}
