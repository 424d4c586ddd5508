/*
 * Downloads serial EPUB files keyed by filePathName and keeps the matching BookItem row in
 * DBAdapter in step. It also posts numbered APP messages on error, progress and finish. start
 * triggers an immediate onRecv so progress is reported at once. On finish the task is marked
 * status 4 and removed from TaskManager's download manager. The book's download status is then
 * cleared and listeners are notified. Pausing, cancelling, errors and most finishes schedule
 * startWaitingTask on the UI thread so a queued task can run next.
 */
package com.torbedor.iReader.core.serialEpub;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.read.Book.BookItem;

import app.serialepub.task.TaskManager;

public final class SerialEpubDownload extends Download
{

	/**
	 * When true, onFinish posts the extra message 123 after message 122.
	 */
	private boolean mShowToast = false;

	public SerialEpubDownload(boolean showToast)
	{
		this.mShowToast = showToast;

		setRecvBufSize(4096);
	}

	@Override
	protected void onError()
	{
		// Pausing first also schedules the next waiting task before the error messages and the
		// base handling.
		pause();
		APP.sendMessage(124, mDownloadInfo.filePathName);
		APP.sendMessage(120, mDownloadInfo.filePathName);

		super.onError();
	}

	@Override
	public void start()
	{
		super.start();
		// The account fix runs after the base start and before the first progress report.
		AccountLoginBase.tryFixAccount();
		onRecv();
	}

	@Override
	protected void onFileTotalSize()
	{
        // The total size is saved only when a book row exists for this path.
        BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
		if (book != null)
		{
			book.mDownTotalSize = mDownloadInfo.fileTotalSize;
			DBAdapter.getInstance().updateBook(book);
		}

	}

	@Override
	protected void onRecv()
	{
		super.onRecv();
		// Progress messages go out only for paths with a book row. They carry the whole
		// DownloadInfo plus a fromSerialEpub flag of 1.
		recvSize();
	}

	private void recvSize()
	{
        BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
		if (book != null)
		{
			Message msg = new Message();
			msg.what = 121;
			Bundle bundle = new Bundle();
			bundle.putSerializable("downloadInfo", mDownloadInfo);
			bundle.putInt("fromSerialEpub",1);
			msg.setData(bundle);
			APP.sendMessage(msg);
		}
	}

	@Override
	protected void onFinish()
	{
		mDownloadInfo.downloadStatus = 4;
		TaskManager.getInstance().getDownloadManager().removeTask(mDownloadInfo.filePathName);
		BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
		// With no book row only message 120 is sent: listeners are not called and no waiting task
		// is started.
		if (book == null){
			APP.sendMessage(120, mDownloadInfo.filePathName);
		}else{

			book.mDownStatus = 0;
			DBAdapter.getInstance().updateBook(book);
			if (mDownloadListenerList != null)
			{
				for (DownloadListener list : mDownloadListenerList)
				{
					list.onFinish();
				}
			}

			APP.sendMessage(122, mDownloadInfo.filePathName);
			if (mShowToast)
				APP.sendMessage(123, mDownloadInfo.filePathName);
			// For a sync-book download whose cloud temp path is registered, that entry is finished
			// instead of starting the next waiting task.
			if(mIsDownloadSyncBook && EbookDownloadManager.getInstance().get(mCloudTmpPath)!=null){
				EbookDownloadManager.getInstance().get(mCloudTmpPath).finish();
			}else{

				IreaderApplication.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TaskManager.getInstance().getDownloadManager().startWaitingTask();
					}
				});

			}
		}
	}

	@Override
	public void pause() {
		super.pause();
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TaskManager.getInstance().getDownloadManager().startWaitingTask();
			}
		});
	}

	@Override
	public void cancel() {
		// Cancel is identical to pause, so the task is not removed anywhere here.
		pause();
	}


}
