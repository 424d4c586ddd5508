/*
 * Buffers behavior events in memory, numbers them, and appends each as one JSON line to a cache
 * file once enough have built up. enqueueEvent assigns a serial number and queues the event, then
 * calls flushToFile. flushToFile compares the queue size with the configured or default threshold
 * and, when it is reached, drains the whole queue into the file. The file lives under the config's
 * log path or, failing that, the shared BEvent path. A file created there gets a header line
 * first, and a file past 100 KB is renamed aside before writing continues.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 描述：行为事件的队列
 */
public class EventQueue {
	/**
	 * Checked before writing, so one flush can push the file past this; the rename happens on the
	 * next flush once it exceeds 102400 bytes.
	 */
	private static final int MAX_FILE_SIZE = 100 * 1024; // 最大文件100k
	/**
	 * Flush threshold used when no config is given.
	 */
	private static final int DEFAULT_CACHE_SIZE = 10; // 10条有个保存
	/**
	 * Resets to 0 on a session start, so the start event gets 0 and later events get 1, 2, 3 until
	 * the next start.
	 */
	private int serialNumber;
	private Queue<BaseEvent> eventList = new LinkedList<>();
	private EventConfig config;

	public EventQueue() {

	}

	public EventQueue(EventConfig config) {
		this.config = config;
	}

	public void enqueueEvent(BaseEvent event) {
		enqueueEvent(event, false);
	}

	/**
	 * Synchronized so numbering, queuing and the flush check happen together; ignoreCacheSize true
	 * writes the queue out whatever its size.
	 */
	public synchronized void enqueueEvent(BaseEvent event, boolean ignoreCacheSize) {
		if (event instanceof SessionStartEvent) {
			LOG.d("new session reset");
			serialNumber = 0;
		} else {
			serialNumber++;
		}
		event.mSerialnumber = serialNumber;
		eventList.offer(event);
		flushToFile(ignoreCacheSize);
	}

	public void flushToFile(boolean ignoreCacheSize) {
		try {
			int cacheSize = config == null ? DEFAULT_CACHE_SIZE : config.getCacheSize();
			LOG.dRealtime(config, "realtime2 EventQueue this: " + this + " flushToFile mConfig: " + config + " cacheSize: " + cacheSize + " mEventList.size: " + eventList.size());
			// With a threshold of 10, queuing the tenth event makes the size 10, which is at least
			// 10, so all ten are written.
			if (ignoreCacheSize || eventList.size() >= cacheSize) {
				String logPath = BEvent.sLogPath;
				boolean needHeader = false;
				// Only the shared default path gets a header; a path taken from the config never
				// does.
				if (config != null && !TextUtils.isEmpty(config.getLogPath())) {
					logPath = config.getLogPath();
				} else {
					needHeader = true;
				}
				final String cacheFileName = logPath + File.separator + "mob_analysis"
						+ EventUploadConstants.CACHE_SUFFIX;
				File cacheFile = new File(cacheFileName);
				boolean firstCreate = false;
				//如果文件不存在，在文件头部写入一些公共的属性
				if (!cacheFile.exists()) {
					LOG.d("cache file not exist create " + cacheFile.getAbsolutePath());
					cacheFile.createNewFile();
					firstCreate = true;
				} else {
					LOG.d("cache file exist " + cacheFile.getAbsolutePath());
				}
				LOG.dRealtime(config, "realtime2 EventQueue this: " + this
						+ " flushToFile length: " + cacheFile.length() + " FILE_MAX_SIZE: "
						+ MAX_FILE_SIZE);
				if (cacheFile.length() > MAX_FILE_SIZE) {
					LOG.d("cache file too large,backUpFile...");
					//备份文件
					String backUpFileName = logPath + File.separator + "mob_analysis"
							+ "_" + UUID.randomUUID() + EventUploadConstants.CACHE_SUFFIX;
					LOG.dRealtime(config, "realtime2 EventQueue this: " + this
							+ " flushToFile backUpFile: " + backUpFileName);
					FILE.rename(cacheFileName, backUpFileName);
					cacheFile.createNewFile();

					BEvent.trigUploadTimer(0L, 2, config);
					firstCreate = true;
				}

				FileOutputStream fos = new FileOutputStream(cacheFileName, true);
				PrintWriter writer = null;
				// Outside debug mode lines pass through EncryptingOutputStream; in debug mode they
				// are written as plain text.
				if (!EventUploadConstants.sDebugEnabled) {
					EncryptingOutputStream encryptingOutputStream = new EncryptingOutputStream(fos);
					writer = new PrintWriter(encryptingOutputStream);
				} else {
					writer = new PrintWriter(fos);
				}
				if (firstCreate && needHeader) {
					writer.println(createHeader());
				}
				BaseEvent event;
				// Drains the queue completely; if an exception occurs before this loop, the events
				// stay queued for the next flush.
				while (null != (event = eventList.poll())) {
					writer.println(event.toJsonString());
					writer.flush();
				}
				writer.close();
			}
		} catch (Exception e) {
			// Failures are only logged and never reach the caller.
			LOG.e("flushToFile::", e);
		}

	}

	private String createHeader() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", "header");
			// The stored session id is read with an empty default and written under the same key
			// name.
			String imei = SPHelperTemp.getInstance().getString(EventUploadConstants.SESSION_ID_KEY, "");
			jsonObject.put(EventUploadConstants.SESSION_ID_KEY, imei);
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("sn", 0);
			jsonObject.put("package_name", PackageUtils.getPackageName(BEvent.getAppContext()));
			jsonObject.put("app_version", Device.APP_UPDATE_VERSION);
			jsonObject.put("device_id", Account.getInstance().getUserID());
			jsonObject.put("user_id", Account.getInstance().getUserName());
			jsonObject.put("rgt", "7");
			jsonObject.put("channel_id", Device.CUSTOMER_ID);
			jsonObject.put("channel_id2", "");
			jsonObject.put("channel_inner", "");
		} catch (Throwable e) {
		}

		// A failure while filling the object still returns the fields put so far.
		return jsonObject.toString();
	}
}
