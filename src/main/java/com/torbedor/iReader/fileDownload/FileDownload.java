/*
 * Wraps one download described by a FileDownloadInfor and reports its state changes to the
 * FileDownloadManager singleton, keyed by the target file path. For apk tasks (type 6), pause,
 * cancel, finish and error each ask the manager to start the next waiting apk task. Tasks are
 * Comparable: higher priority comes first, then earlier creation.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.download.RangeSupportCache;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

public class FileDownload extends Download implements Comparable<FileDownload> {
	public final FileDownloadInfor mFileProperty;
	// Taken once when the task is made, so tasks of equal priority keep the order they were made in.
	private final int mSequence = sequenceGenerator();

	public FileDownload(FileDownloadInfor task) {
		mFileProperty = task;
		init(mFileProperty.mDownload_INFO);
	}
	
	protected void onError() {
		super.onError();
		FileDownloadManager.getInstance().notifyStart(mFileProperty.mDownload_INFO.filePathName);
		// 类型6为apk
		if (mFileProperty.mType == 6) {
			FileDownloadManager.getInstance().startAPKWaitingTask();
		}
		LOG.I("Download", this.mErrorMsg);
	}
	
	public void start() {
		mDownloadInfo.mDownloadURL = URL.appendURLParam(mDownloadInfo.mDownloadURL);
		// When the server cannot resume by range, a partial apk temp file cannot be continued, so
		// it is deleted and the apk downloads from the start.
		if (!RangeSupportCache.instance().supportRange(mDownloadInfo.mDownloadURL) && mFileProperty.mType == 6) {
			FILE.delete(mDownloadInfo.mTmpFilePath);
		}
		super.start();
		FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
	}
	
	public void waiting() {
		super.waiting();
		FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
	}

	public void pause() {
		super.pause();
		FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
		
		if (mFileProperty.mType == 6) {
			FileDownloadManager.getInstance().startAPKWaitingTask();
		}
	}
	
	public void cancel(){
		super.cancel();
		if (mFileProperty.mType == 6) {
			FileDownloadManager.getInstance().startAPKWaitingTask();
		}
	}
	
	protected void onRecv() {
		super.onRecv();
		FileDownloadManager.getInstance().notifyError(mFileProperty.mDownload_INFO.filePathName);
	}
	
	protected void onFinish() {
		super.onFinish();
		FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
		if (mFileProperty.mType == 6) {
			FileDownloadManager.getInstance().startAPKWaitingTask();
		}
	}
	
	/**
	 * Status 1 pauses. Status 4 resets and restarts only when the final file is gone. Any other
	 * status resets the info if the file is missing and then starts, so a task whose file exists
	 * starts with its current info. The manager is notified afterwards in every case.
	 */
	protected void onChangeStatus() {
		switch (mDownloadInfo.downloadStatus) {
		case 1:
			pause();
			break;
		case 4:
			if (!FILE.isExist(mDownloadInfo.filePathName)) {
				mDownloadInfo.reset();
				start();
			}
			break;
		default:
			if (!FILE.isExist(mDownloadInfo.filePathName)) {
				mDownloadInfo.reset();
			}
			start();
			break;
		}
		FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
	}
	
	/**
	 * Persists the task record through the manager, keyed by this task's file path.
	 */
	@Override
	protected void onFileTotalSize() {
		FileDownloadManager.getInstance().saveTaskRecord(mFileProperty.mDownload_INFO.filePathName);
	}
	
	/**
	 * Runs from the field initializer, before the constructor body, to give each task its place in
	 * creation order.
	 */
	protected int sequenceGenerator(){
		return FileDownloadConfig.SequenceGenerator.incrementAndGet();
	}
	
	protected Priority getPriority(){
		return Priority.NORMAL;
	}
	
	/**
	 * A negative result sorts this task first. For different priorities it returns right minus
	 * left ordinal: this HIGH (2) against NORMAL (1) gives 1 - 2 = -1, so the higher priority
	 * leads. Equal priorities compare sequences, so sequence 3 against 7 gives -4. Since
	 * getPriority here always returns NORMAL, order comes down to creation order.
	 */
	public int compareTo(FileDownload another) {
		Priority left = this.getPriority() ;
        Priority right = another.getPriority();
        return  left == right ?
        		this.mSequence - another.mSequence :
                right.ordinal() - left.ordinal();
	}
	
	private enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }
}
