/*
 * Downloads the chapters of one EBK3 book as a series of zip packs. start fetches download info
 * over HTTP behind a cancellable progress dialog, and handleResponse checks the JSON and starts
 * the first pack. Each PackDownload unzips its chapters into chapter files, moves the next start
 * chapter forward, and starts the next pack until the end is reached. The book's BookChapterInfo
 * holds the shared progress state, and progressListener is told after every pack whether the run
 * has finished. cancelTask stops the HTTP request and the current pack and drops the book from
 * mTasks.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class Ebk3DownloadManager {
	private static Ebk3DownloadManager sInstance = null;

	/**
	 * Keyed by book path. start clears the map before adding, so it holds at most the book being
	 * downloaded.
	 */
	public LinkedHashMap<String, BookChapterInfo> mTasks = new LinkedHashMap<String, BookChapterInfo>();

	private HttpChannel httpChannel;
	private PackDownload currentDownload;
	private EbkProgressListener progressListener;

	private Ebk3DownloadManager() {

	}

	public static Ebk3DownloadManager getInstance() {
		if (sInstance == null) {
			synchronized (Ebk3DownloadManager.class) {
				sInstance = new Ebk3DownloadManager();
			}
		}
		return sInstance;
	}

	public synchronized void setEBK3DownloadProgressListener(
			EbkProgressListener listener) {
		this.progressListener = listener;
	}

	public synchronized void start(int bookId, int startChapId, String bookPath,
			int chapCount) {
		// A second start for the book that is already running only shows a toast.
		if (mTasks.containsKey(bookPath)) {
			APP.showToast(AppStrings.STR_CHAP_DOWNLOADING);
			return;
		}

		// Stops the request and pack of whatever ran before; clearing mTasks then drops any other
		// book's entry as well.
		cancelTask(bookPath);
		mTasks.clear();
		// startChapId seeds both the first and the next start chapter; the max chapter, count and
		// URL come from the server response.
		final BookChapterInfo key = createTask(bookId, bookPath, startChapId,
				0, 0, "");

		httpChannel = new HttpChannel();
		httpChannel.setOnHttpEventListener(new HttpEventListener() {
			public void onHttpEvent(BaseHttpRequest httpClient, int event,
					Object message) {
				// Event 0 is treated as failure: the task is dropped, the dialog is hidden and a
				// network-error toast is shown. Event 5 carries the response string.
				switch (event) {
				case 0:
					cancelTask(key.mBookPath);
					APP.hideProgressDialog();
					APP.showToast(AppStrings.STR_TIP_NET_ERROR);
					break;
				case 5:
					handleResponse((String) message, key);
					break;
				}
			}
		});

		APP.showProgressDialog(AppStrings.STR_CHAP_DOWN_FEE_INFO,
				new APP.ProgressDialogListener() {
					public void onCancel(Object o) {
						cancelTask(key.mBookPath);
					}
				}, bookPath);

		String url = URL.URL_EBK3_KEY_DOWNLOAD + key.mBookId;
		url = URL.appendURLParam(url);
		httpChannel.getUrlString(url);
	}

	public synchronized void cancelTask(String filePath) {
		if (httpChannel != null) {
			httpChannel.cancel();
		}
		if (currentDownload != null) {
			currentDownload.cancel();
		}
		mTasks.remove(filePath);
		if (currentDownload != null) {
			currentDownload.cancel();
		}
	}

	public boolean hasTask(String filePath) {
		return mTasks.containsKey(filePath);
	}
	
	private ArrayList<String> startedPaths = new ArrayList<String>();
	public boolean hasStarted(String filePath) {
		return startedPaths.contains(filePath);
	}

	/**
	 * Every failure lands in the catch, drops the task and shows the buy-fail toast. Failures are
	 * bad JSON, a missing body or required field, a non-zero code, type 0, or a start chapter not
	 * below maxChapId.
	 */
	private void handleResponse(String response, BookChapterInfo key) {
		APP.hideProgressDialog();
		try {
			JSONObject root = new JSONObject(response);
			int code = root.getInt("code");
			String msg = root.optString("msg", "");
			JSONObject body = root.optJSONObject("body");
			// Defaults to 0, which fails the start-below-max check.
			int maxChapId = body.optInt("maxChapId", 0);
			int type = body.getInt("type");
			String downloadURL = body.getString("downUrl");
			String assetInfo = body.getString("assetInfo");
			String fileName = body.getString("fileName");
			int downloadCount = body.optInt("downloadCount", 0);
			key.mMaxChapId = maxChapId;
			key.mDownloadURL = downloadURL;
			key.mDownloadChapCount = downloadCount;
			if (code == 0 && key.mStartChapId < key.mMaxChapId && type != 0) {
				startDownload(key);
			} else {
				throw new Exception();
			}
		} catch (Exception e) {
			mTasks.remove(key.mBookPath);
			APP.showToast(AppStrings.STR_CHAP_DOWN_BUY_FAIL);
		}
	}

	/**
	 * Each pack replaces the previous one at <cache dir><bookId>.pack, which is deleted first, and
	 * asks for chapters from mNextStartChapId onward.
	 */
	private void startDownload(BookChapterInfo key) {
		currentDownload = new PackDownload(key);
		String filePathName = PATH.getCacheDir() + key.mBookId + ".pack";
		FILE.delete(filePathName);
		String url = key.mDownloadURL;
		url += "&startChapID=" + key.mNextStartChapId;
		url = URL.appendURLParam(url);
		currentDownload.init(url, filePathName, 0, true);
		currentDownload.start();
	}

	private BookChapterInfo createTask(int bookId, String bookpath,
			int startChapId, int maxChapId, int downloadCount,
			String downloadURL) {
		BookChapterInfo key = new BookChapterInfo();
		key.mBookId = bookId;
		key.mBookPath = bookpath;
		key.mDownloadChapCount = downloadCount;
		key.mDownloadURL = downloadURL;
		key.mMaxChapId = maxChapId;
		key.mStartChapId = startChapId;
		key.mNextStartChapId = startChapId;
		mTasks.put(bookpath, key);
		return key;
	}

	/**
	 * Downloads one pack; all packs of a run share the same key object and update it in place.
	 */
	private class PackDownload extends Download {
		private BookChapterInfo key;
		/**
		 * Set by cancel so that onFinish neither continues the run nor shows a failure toast.
		 */
		private boolean cancelled;
		/**
		 * Set by unzipChapters when the pack holds an "end" entry or a chapter at or past
		 * mMaxChapId.
		 */
		private boolean endReached = false;

		protected PackDownload(BookChapterInfo key) {
			this.key = key;
			this.cancelled = false;
		}

		public void cancel() {
			cancelled = true;
			super.cancel();
		}

		protected void onError() {
			super.onError();
			Ebk3DownloadManager.getInstance().cancelTask(key.mBookPath);
			APP.showToast(AppStrings.STR_DOWNLOAD_FAIL);
		}

		@Override
		protected void onFinish() {
			// The book joins startedPaths before the unzip result is checked, so a failed unzip
			// also counts as started.
			boolean unZipSuccess = unzipChapters(mDownloadInfo.filePathName,
					PATH.getChapDir(), key.mBookId);
			startedPaths.add(key.mBookPath);
			if (!unZipSuccess) {
				FILE.delete(mDownloadInfo.filePathName);
				cancelTask(key.mBookPath);
				if (!cancelled) {
					APP.showToast(AppStrings.STR_DOWNLOAD_FAIL);
				}
				return;
			}
			if (cancelled) {
				cancelTask(key.mBookPath);
			} else {
				// Pack chapter IDs are one higher than file chapter IDs, hence the -1; the loop
				// steps past chapters that Ebk3Book says need no download.
				while (!Ebk3Book.needDownloadChap(key.mBookPath,
						key.mNextStartChapId - 1)) {
					key.mNextStartChapId++;
				}

				// Stops and reports finished when the pack signalled the end or the next chapter
				// reached the max; otherwise it reports progress and requests the next pack.
				if (endReached || key.mNextStartChapId >= key.mMaxChapId) {
					cancelTask(key.mBookPath);
					if (progressListener != null) {
						progressListener.onEventProgress(key, true);
					}
				} else {
					if (progressListener != null) {
						progressListener.onEventProgress(key, false);
					}
					startDownload(key);
				}
			}
		}

		// Entries are named "<bookId>_<chapId>.cap"; an entry named "end" marks the last pack
		private boolean unzipChapters(String filePathName, String outputPath,
				int bookId) {
			// Success needs no I/O error and at least one chapter written, so a pack holding only
			// "end" counts as a failure.
			boolean unZipSuccess = true;
			boolean isAnyChapterUnziped = false;
			byte buffer[] = new byte[4096];
			// Tracks the highest chapter ID in the pack, starting from the current next start
			// chapter.
			int maxChapId = key.mNextStartChapId;
			try {
				File file = new File(filePathName);
				InputStream is = new FileInputStream(file);
				ZipInputStream zis = new ZipInputStream(is);
				ZipEntry entry = null;
				while ((entry = zis.getNextEntry()) != null) {
					String str = entry.getName();
					if (str.equalsIgnoreCase("end")) {
						endReached = true;
						continue;
					}
					File itemFile = null;
					int bookIDtmp = 0;
					int chapterIDtmp = 0;
					if (!outputPath.endsWith("/")) {
						outputPath += File.separator;
					}
					String[] bcpNames = str.split("_");
					String chapterNameStr = null;
					String chapPathTmp = null;
					// Example: "123_45.cap" gives book 123 and chapter 45, written to the file for
					// chapter 44. A name without "_" or ".cap" throws into the outer catch and
					// fails the unzip.
					bookIDtmp = Integer.parseInt(bcpNames[0]);
					chapterNameStr = bcpNames[1];
					chapterIDtmp = Integer.parseInt(chapterNameStr.substring(0,
							chapterNameStr.indexOf(".cap")));
					if (!endReached) {
						endReached = chapterIDtmp >= key.mMaxChapId;
					}
					if (chapterIDtmp > maxChapId) {
						maxChapId = chapterIDtmp;
					}
					// Counted before writing, so a chapter whose write fails is still counted.
					key.mCurrChapCount++;
					chapPathTmp = PATH.getChapPathName(bookIDtmp,
							chapterIDtmp - 1);
					try {
						itemFile = new File(chapPathTmp);
						if (!entry.isDirectory()) {
							if (!itemFile.exists()) {
								File pFile = itemFile.getParentFile();
								pFile.mkdirs();
							}
							itemFile.createNewFile();
							FileOutputStream out = new FileOutputStream(
									itemFile);
							int n = 0;
							// Reads only the current entry's bytes; read returns -1 at the end of
							// the entry.
							while ((n = zis.read(buffer, 0, 4096)) != -1) {
								out.write(buffer, 0, n);
							}
							out.close();
						} else {
							if (!itemFile.exists()) {
								itemFile.mkdirs();
							}
						}
						isAnyChapterUnziped = true;
					} catch (IOException ex) {
						ex.printStackTrace();
						if (itemFile != null && itemFile.exists()) {
							itemFile.delete();
						}
						unZipSuccess = false;
						break;
					}
				}
				zis.close();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				unZipSuccess = false;
			}

			// If no chapter beyond the start was seen, mMaxChapId shrinks to it so that the >=
			// check in onFinish ends the run. Otherwise the next start moves to the highest
			// chapter seen: start 1 with chapters 1..20 gives 20.
			if (key.mNextStartChapId == maxChapId) {
				key.mMaxChapId = maxChapId;
			} else {
				key.mNextStartChapId = maxChapId;
			}
			unZipSuccess = unZipSuccess && isAnyChapterUnziped;
			return unZipSuccess;
		}
	}
}
