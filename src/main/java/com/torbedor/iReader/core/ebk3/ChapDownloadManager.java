/*
 * Queues and starts single-chapter downloads on top of the inherited task manager, and keys every
 * task by the chapter file path from PATH.getChapPathName. Reader-browser requests go through
 * startTask(bookID, chapID, downloadType). Immediate requests are added at once and handed to
 * FeeManager. Cache requests wait in an insertion-ordered map, and startNextWaitingTask drains it
 * oldest first while fewer than getMAXExecNum() tasks exist. The other startTask variants and
 * startTaskWithoutOpen add a ChapDownload directly, and each one first cancels any
 * ChapCacheTaskManager task for the same path. A per-book lowest fee chapter stops queued cache
 * downloads at that point.
 */
package com.torbedor.iReader.core.ebk3;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseIntArray;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DownloadTaskManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChapDownloadManager extends DownloadTaskManager {
	private static ChapDownloadManager instance = null;

	/**
	 * Lazily creates the shared instance under a class lock, so concurrent first calls get the
	 * same object.
	 */
	public static ChapDownloadManager getInstance() {
		synchronized (ChapDownloadManager.class) {
			if (instance != null) {
				return instance;
			}
			instance = new ChapDownloadManager();
			return instance;
		}
	}

	private ChapDownloadManager() {
		init();
	}

	/**
	 * Set true by the downloadType variant of startTask and false by every other start method, so
	 * getFromReaderBrowser reflects only the most recent call.
	 */
	private boolean fromReaderBrowser = false;
	private static final int DEFAULT_MAX_EXEC_NUM = 1;

	/**
	 * Caps running tasks at one, but only startNextWaitingTask consults this; the direct start
	 * paths add tasks regardless.
	 */
	@Override
	public int getMAXExecNum() {
		return DEFAULT_MAX_EXEC_NUM;
	}

	public final static int CHAP_DOWNLOAD_TYPE_NOW = 0;
	public final static int CHAP_DOWNLOAD_TYPE_CACHE = 1;

	/**
	 * One queued cache request; its key in waitingTasks is the chapter path.
	 */
	private class WaitingTask {
		public int bookID;
		public int chapID;
		public int downloadType;
	}

	/**
	 * Insertion order lets startNextWaitingTask take the oldest request first; startTask checks
	 * containsKey, so a chapter is never queued twice.
	 */
	private Map<String, WaitingTask> waitingTasks = new LinkedHashMap<String, WaitingTask>();

	/**
	 * Per book, the lowest chapter ID known to need a fee; a missing entry and a stored 0 both
	 * read as none.
	 */
	private SparseIntArray bookMinFeeChapIDs = new SparseIntArray();

	/**
	 * Keeps the minimum seen: with 12 stored, passing 8 stores 8 and passing 15 keeps 12. Because
	 * 0 means unset, any value replaces it.
	 */
	public void setBookMinFeeChapID(int bookID, int chapID) {
		int ID = getBookMinFeeChapID(bookID);
		if (ID == 0 || chapID < ID) {
			bookMinFeeChapIDs.put(bookID, chapID);
		}
	}

	public int getBookMinFeeChapID(int bookID) {
		int ID = 0;
		if (bookMinFeeChapIDs.indexOfKey(bookID) >= 0) {
			ID = bookMinFeeChapIDs.get(bookID);
		}
		return ID;
	}

	public synchronized String startTask(int bookID, int chapID,
			int downloadType) {
		fromReaderBrowser = true;
		String chapPathName = PATH.getChapPathName(bookID, chapID);
		// An immediate request takes over from a background cache download of the same chapter.
		if (downloadType == CHAP_DOWNLOAD_TYPE_NOW) {
			ChapCacheTaskManager.getInstance().cancelTask(chapPathName);
		}
		// Nothing happens when the file already exists or the manager already holds a task for
		// this path; the path is still returned so the caller can follow it.
		if (!FILE.isExist(chapPathName) && !isHaveTask(chapPathName)) {
			if (waitingTasks.containsKey(chapPathName)) {
				// Already queued: an immediate request pulls it out and starts it now, while a
				// cache request leaves it waiting.
				if (downloadType == CHAP_DOWNLOAD_TYPE_NOW) {
					startWaitingTaskByPath(chapPathName);
				}
				LOG.I("chap", "isHaveTask:" + chapPathName);
			} else {
				// Cache requests are only queued here; startNextWaitingTask below decides whether
				// one runs.
				if (downloadType != CHAP_DOWNLOAD_TYPE_NOW) {
					WaitingTask waitInfo = new WaitingTask();
					waitInfo.bookID = bookID;
					waitInfo.chapID = chapID;
					waitInfo.downloadType = downloadType;
					waitingTasks.put(chapPathName, waitInfo);
				} else {
					// Immediate requests bypass the queue and the one-task limit; the fee request
					// is sent only when the task was actually added.
					if (addChapTask(bookID, chapID, "", null)) {
						FeeManager.getInstance().startFee(
								getChapFeeURL(bookID, chapID), chapPathName,
								4);
					}
				}
				startNextWaitingTask();
			}
		}
		return chapPathName;
	}

	/**
	 * Starts at most one queued request per call. The entry leaves the queue before the checks, so
	 * a chapter that already exists or already has a task is simply dropped.
	 */
	public synchronized void startNextWaitingTask() {
		LOG.I("chap", "waiting count:" + waitingTasks.size());
		if (waitingTasks.isEmpty()) {
			return;
		}
		if (getTaskCount() >= getMAXExecNum()) {
			LOG.I("chap", "runing count:" + getTaskCount());

		} else {
			LOG.I("chap", "waiting start");

			String chapPathName = waitingTasks.keySet().iterator().next();
			WaitingTask waitInfo = waitingTasks.get(chapPathName);
			waitingTasks.remove(chapPathName);
			if (!FILE.isExist(chapPathName)) {
				if (isHaveTask(chapPathName)) {
					LOG.E("chap", "startNextWaitingTask:" + isTaskRun(chapPathName));
				} else {
					int bookID = waitInfo.bookID;
					int chapID = waitInfo.chapID;
					int ID = getBookMinFeeChapID(bookID);
					// A queued chapter at or past the book's first fee chapter is not downloaded,
					// and every cache request for that book is cleared instead. Example: with a
					// minimum of 10, chapter 12 clears the book's queue and chapter 9 is
					// downloaded.
					if (ID > 0 && chapID >= ID) {
						clearWaitingTasks(bookID, CHAP_DOWNLOAD_TYPE_CACHE);
					} else {
						if (addChapTask(bookID, chapID, "", null)) {
							FeeManager.getInstance().startFee(
									getChapFeeURL(bookID, chapID),
									chapPathName,
									3);
						}
					}
				}
			}
		}
	}

	/**
	 * Same as the immediate path in startTask, but for a request that is already waiting; a
	 * missing entry is ignored.
	 */
	private void startWaitingTaskByPath(String chapPathName) {
		WaitingTask waitInfo = waitingTasks.get(chapPathName);
		if (waitInfo != null) {
			waitingTasks.remove(chapPathName);
			int bookID = waitInfo.bookID;
			int chapID = waitInfo.chapID;
			if (addChapTask(bookID, chapID, "", null)) {
				FeeManager.getInstance().startFee(getChapFeeURL(bookID, chapID),
						chapPathName, 4);
			}
		}
	}

	/**
	 * Direct download from a given chapter URL into an ebk file; the task is started right away,
	 * with no queue or fee step.
	 */
	public synchronized String startTask(int bookID, int chapID,
			String ebkFilePathName, String chapURL) {
		fromReaderBrowser = false;
		String chapPathName = PATH.getChapPathName(bookID, chapID);
		if (!FILE.isExist(chapPathName)) {
			if (isHaveTask(chapPathName)) {
				LOG.E("chap", "startTask:" + isTaskRun(chapPathName));
			} else {
				ChapCacheTaskManager.getInstance().cancelTask(chapPathName);
				ChapDownload task = new ChapDownload();
				task.init(bookID, chapID, chapURL, ebkFilePathName, chapPathName);
				task.closeOpen();
				this.addTask(task);
				startTask(chapPathName);
			}
		}
		return chapPathName;
	}

	/**
	 * With a non-empty feeURL the task is added and the fee request is sent under the chapter path
	 * as its key, without starting the task. With a null or empty feeURL the task starts at once.
	 * Nothing starts if addChapTask fails.
	 */
	public synchronized String startTask(int bookID, int chapID,
			String ebkFilePathName, String feeURL, String chapURL) {
		fromReaderBrowser = false;
		String chapPathName = PATH.getChapPathName(bookID, chapID);
		if (!FILE.isExist(chapPathName)) {
			if (isHaveTask(chapPathName)) {
				LOG.E("chap", "startTask:" + isTaskRun(chapPathName));
			} else {
				ChapCacheTaskManager.getInstance().cancelTask(chapPathName);
				String taskKey = PATH.getChapPathName(bookID, chapID);
				boolean startTaskSucc = addChapTask(bookID, chapID, chapURL,
						ebkFilePathName);
				if (startTaskSucc) {
					if (feeURL != null && feeURL.length() > 0) {
						FeeManager
								.getInstance()
								.startFee(URL.appendURLParam(feeURL), taskKey,
										2);
					} else {
						startTask(taskKey);
					}
				}
				chapPathName = taskKey;
			}
		}
		return chapPathName;

	}

	/**
	 * Returns true only when the chapter file is missing, no task exists for its path, and the
	 * inherited addTask accepts the new ChapDownload.
	 */
	private boolean addChapTask(int bookID, int chapID, String chapURL,
			String filePathName) {
		String chapPathName = PATH.getChapPathName(bookID, chapID);
		if (!FILE.isExist(chapPathName)) {
			ChapDownload task = new ChapDownload();
			task.init(bookID, chapID, chapURL, filePathName, chapPathName);

			if (!isHaveTask(chapPathName)) {
				return addTask(task);
			}
		}
		return false;
	}

	/**
	 * Builds the fee URL with a one-based chapter number, so chapID 4 gives cp=5. The FeeManager
	 * key and the common params are appended before save_assets, which is 1 only for books with
	 * auto order on.
	 */
	public String getChapFeeURL(int bookID, int chapID) {
		String url = URL.URL_CHAP_FEE + bookID + "&cp=" + (chapID + 1)
				+ "&rt=3";
		url += FeeManager.getInstance().getPk();
		url = URL.appendURLParam(url);
		if (FeeManager.isAutoOrder(bookID)) {
			url += "&save_assets=1";
		} else {
			url += "&save_assets=0";
		}
		return url;
	}

	/**
	 * Removes the queued request for this path, if any; map keys are unique, so at most one entry
	 * matches.
	 */
	public synchronized void clearWaitingTask(String chapPathName) {
		Iterator<Map.Entry<String, WaitingTask>> iter = waitingTasks.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, WaitingTask> entry = iter.next();
			String tempKey = entry.getKey();
			if (tempKey != null && tempKey.equals(chapPathName)) {
				iter.remove();
				break;
			}
		}

	}

	/**
	 * Removes queued requests whose path maps back to bookID and whose type matches; removal goes
	 * through the iterator so the loop stays valid.
	 */
	public synchronized void clearWaitingTasks(int bookID, int downloadType) {
		Iterator<Map.Entry<String, WaitingTask>> iter = waitingTasks.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, WaitingTask> entry = iter.next();
			String chapPathName = entry.getKey();
			if (PATH.getBookIDByChapPathName(chapPathName) == bookID) {
				WaitingTask waitInfo = waitingTasks.get(chapPathName);
				if (waitInfo.downloadType == downloadType) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Posts message 110 with the book path, the chapter, the online flag and FromWeb set to true.
	 */
	public static void sendOpenBookMSG(String bookPathName, int chapID,
			boolean online) {
		Message msg = new Message();
		msg.what = 110;
		Bundle b = new Bundle();
		b.putString("BookPathName", bookPathName);
		b.putInt("ChapID", chapID);
		b.putBoolean("OnlineRead", online);
		b.putBoolean("FromWeb", true);
		msg.setData(b);
		APP.sendMessage(msg);
	}

	/**
	 * Sends chapter -1 and leaves out the OnlineRead and FromWeb extras.
	 */
	public static void sendOpenBookMSG(String bookPathName) {
		Message msg = new Message();
		msg.what = 110;
		Bundle b = new Bundle();
		b.putString("BookPathName", bookPathName);
		b.putInt("ChapID", -1);
		msg.setData(b);
		APP.sendMessage(msg);
	}

	/**
	 * The dialog hands chapPathName back to onCancel, which cancels that download task.
	 */
	public static void showTaskProgressDialog(String title,
			final String chapPathName) {
		APP.showProgressDialog(title, new APP.ProgressDialogListener() {
			@Override
			public void onCancel(Object o) {
				ChapDownloadManager.getInstance().cancelTask(
						(String) o);
			}
		}, chapPathName);

	}

	public boolean getFromReaderBrowser() {
		return fromReaderBrowser;
	}

	/**
	 * Like the chapter-URL startTask, but it skips the file-exists check and calls closeAutoOpen
	 * rather than closeOpen before adding and starting the task.
	 */
	public synchronized String startTaskWithoutOpen(int bookID, int chapID,
			String ebkFilePathName, String chapURL) {
		fromReaderBrowser = false;
		String chapPathName = PATH.getChapPathName(bookID, chapID);
		if (isHaveTask(chapPathName)) {
			LOG.E("chap", "startTask:" + isTaskRun(chapPathName));
		} else {
			ChapCacheTaskManager.getInstance().cancelTask(chapPathName);
			ChapDownload task = new ChapDownload();
			task.init(bookID, chapID, chapURL, ebkFilePathName, chapPathName);

			task.closeAutoOpen();
			this.addTask(task);
			startTask(chapPathName);
		}
		return chapPathName;
	}

}
