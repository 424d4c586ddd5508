/*
 * Downloads one cartoon paint to its epub path and reports each state change to
 * CartoonDownloadManager. Without a direct download URL, startDownload first queues a head task in
 * CartoonHeadManager. When that head arrives, headListener parses it and downloads the epub from
 * the URL it names. The inner PaintDownloadTask holds the download state and forwards its
 * callbacks. Errors and head failures leave the paint paused and send a finish message, progress
 * sends updates, and completion loads the DRM token if it is not yet on disk.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonDrmLoader;
import com.torbedor.iReader.cartoon.CartoonHeadWorker;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

public class CartoonPaintDownloader {
		public int mPaintId;
		public String mCartoonId;
		public String mCartoonName;
		public String mPaintName;
	/**
	 * Holds the DOWNLOAD_INFO that getDownload exposes; created in both constructors and used by
	 * both the head route and the direct route.
	 */
	private PaintDownloadTask download;
	/**
	 * Set only on the head route in startDownload; cancelDownload2 checks it for null because
	 * direct downloads never create it.
	 */
	private HeadDownloadTask headDownloadTask;
	private boolean sendDownHeadFinish;

	// 漫画预下，下载完头文件，需要把结果通知给关系
	public void setIsSendDownHeadFinish(boolean isSend){
		sendDownHeadFinish=isSend;
	}

	protected String feeUrl;

	protected String downloadHeadUrl;

	/**
	 * Head route: the download starts with an empty URL, which makes startDownload fetch the head
	 * using downloadHeadUrl and feeUrl before the epub.
	 */
	protected CartoonPaintDownloader(String mCartoonId, int mPaintId, String feeURL,String donwloadHeadURL) {
			this.mCartoonId = mCartoonId;
			this.mPaintId = mPaintId;
			feeUrl = feeURL;
			downloadHeadUrl = donwloadHeadURL;
			download = new PaintDownloadTask();
			download.init("", PATH.getPaintPath(this.mCartoonId, String.valueOf(this.mPaintId)), 0, true);
			sendDownHeadFinish=false;
	}

		/**
		 * Direct route: the epub URL is known, so startDownload skips the head step; feeUrl is
		 * empty and downloadHeadUrl stays null.
		 */
		protected CartoonPaintDownloader(String mCartoonId, int mPaintId, String donwloadURL) {
				this.mCartoonId = mCartoonId;
				this.mPaintId = mPaintId;
				feeUrl = "";
				download = new PaintDownloadTask();
				download.init(URL.appendURLParam(donwloadURL), PATH.getPaintPath(this.mCartoonId, String.valueOf(this.mPaintId)), 0, true);
				sendDownHeadFinish=false;
		}


	/**
	 * 获取DownloadInfo
	 */
	public DOWNLOAD_INFO getDownload() {
		return download == null ? null : download.mDownloadInfo;
	}

	protected void startDownload() {
		// An empty download URL marks the head route chosen by the four-argument constructor.
		if(StringUtil.isEmptyNull(download.mDownloadInfo.mDownloadURL)) {
			String headPath = PATH.getCartoonPaintHeadPath(mCartoonId, String.valueOf(mPaintId));
			String epubPath = PATH.getPaintPath(mCartoonId, String.valueOf(mPaintId));
			CartoonHeadWorker.HeadTask header = new CartoonHeadWorker.HeadTask(mCartoonId, mPaintId, 0, epubPath, 11, headPath);
			headDownloadTask = new HeadDownloadTask(feeUrl, header);
			headDownloadTask.setDownloadHeadURL(downloadHeadUrl);
			// The listener is attached after the task is added but before it is started by its
			// head path.
			CartoonHeadManager.getInstance().add(headDownloadTask);

			headDownloadTask.setListener(headListener);

			CartoonHeadManager.getInstance().start(headDownloadTask.getPaintHeadPath());
		}else{
			downloadEpub(PATH.getPaintPath(mCartoonId, String.valueOf(mPaintId)),download.mDownloadInfo.mDownloadURL);
		}
	}

	private HeadDownloadListener headListener = new HeadDownloadListener() {

		@Override
		public void onDownloadHead(int type, CartoonHeadWorker.HeadTask headTask) {
			switch (type) {
			case 1: // 头文件下载完成
				// The head file supplies the epub URL; if it cannot be parsed, the paint fails
				// instead of downloading.
				CartoonPaintHead paintHead = CartoonHeadManager.getInstance().onParserCartoonHead(headTask.mHeadPath);
				if (paintHead == null) {
					onHeadFailed();
					return;
				}
				downloadEpub(headTask.mEpubPath, paintHead.mEpubURL);
				// 通知关系
				if(sendDownHeadFinish){
					CartoonHeadManager.getInstance().sendHeadResult(headTask.mFeeType,headTask,paintHead);
				}
				break;
			case 3: // 取消
				// Cancelling the head also cancels this paint in the download manager.
				CartoonDownloadManager.getInstance().cancel(mCartoonId, headTask.mPaintId);
				break;
			case 2: // 下载失败
				onHeadFailed();
				break;
			}
		}
	};

	public void waiting() {
		if (download != null)
			download.waiting();
	}

	/**
	 * Stops both stages: the head task if one was created, then the epub download.
	 */
	protected void cancelDownload2() {
		if (headDownloadTask != null)
			headDownloadTask.cancelDownload();
		if (download != null)
			download.cancel();
	}

	protected void pause2() {
		if (download != null)
			download.pause();
	}

	private void onHeadFailed() {
		// A failed paint stops paused, as a failed epub download does, so the queue does not
		// start it again at once.
		download.setDownloadStatus(Download.STATUS_PAUSE);
		CartoonDownloadManager.getInstance().sendFinishMessage(this);
	}

	/**
	 * An empty URL counts as a failure, and an epub already on disk is treated as finished without
	 * fetching it again.
	 */
	private void downloadEpub(String epubPath, String url) {
		if (StringUtil.isEmptyNull(url)) {
			onHeadFailed();
		} else {
			if (FILE.isExist(epubPath)) {
				onFinish2();
			} else {
				if (download != null) {
					download.setURL(url);
					download.start();
				}
			}
		}
	}

	/**
	 * Sends the manager's error message; the inner task calls this after start, pause, waiting and
	 * both cancels.
	 */
	private void notifyStopped() {
		CartoonDownloadManager.getInstance().sendErrorMessage(this);
	}

	/**
	 * Reports completion through sendPauseMessage, then starts loading the DRM token only when its
	 * cache file is missing, so a later finish does not load it again. mCartoonId must be numeric
	 * or parseInt throws here.
	 */
	private void onFinish2() {
		CartoonDownloadManager.getInstance().sendPauseMessage(this);
		String drmcachePath = DrmPaths.getDRMTokenDownloadPath(Integer.parseInt(mCartoonId), mPaintId);
		if(!FILE.isExist(drmcachePath)) {
			CartoonDrmLoader drm = new CartoonDrmLoader(mCartoonId, mPaintId, false, new CartoonDrmLoader.DrmLockToken());
			drm.tryLoadDRM();	
		}
	}

	private void onProgress() {
		LOG.I("1Tasker", " Status:" + getDownload().downloadStatus + " PaintId:" + mPaintId);
		CartoonDownloadManager.getInstance().sendUpdateMessage(this);
	}

	private class PaintDownloadTask extends Download {

		@Override
		protected void onError() {
			super.onError();
			onHeadFailed();

		}

		@Override
		protected void onFinish() {
			super.onFinish();
			onFinish2();
		}

		@Override
		protected void onRecv() {
			super.onRecv();
			onProgress();
		}

		@Override
		public void start() {
			// An exception from the base start is printed and swallowed, and in that case the
			// manager is not notified.
			try {
				super.start();
				notifyStopped();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void pause() {
			super.pause();
			notifyStopped();
		}

		/**
		 * After the base save, the book name is read back from the paint's head file and recorded
		 * with CartoonUtil; with no readable head, nothing is recorded.
		 */
		@Override
		public void save() {
			super.save();
			String headPath = PATH.getCartoonPaintHeadPath(mCartoonId, String.valueOf(mPaintId));
			CartoonPaintHead head = CartoonHeadManager.getInstance().onParserCartoonHead(headPath);
			if (head != null)
				CartoonUtil.updateOrInsert(mCartoonId, mPaintId, 1, head.mBookName);
		}

		@Override
		public void waiting() {
			super.waiting();
			notifyStopped();
		}

		@Override
		public void cancel() {
			super.cancel();
			notifyStopped();
		}

		@Override
		public void cancelDownload() {
			super.cancelDownload();
			notifyStopped();
		}
	}
}
