/*
 * Abstract base for a downloadable chapter entry, pairing book and chapter identity with a
 * download status and a selection status.
 */
package com.torbedor.iReader.batch.model;

public abstract class DownloadData<T> {

	public int downloadStatus;

	public int mCheckStatus = 0;

	public abstract String getBookId();

	public abstract int getChapterId();

	public abstract String getBookName();

	public abstract String getChapterName();

	public abstract int getType();

	public abstract boolean checkEquals(String bookId, int chapterId);

	public abstract boolean checkEquals(T chapter);

	/**
	 * The base versions of this method and of the asset, download and size methods do nothing,
	 * return false or return an empty string.
	 */
	public boolean checkEquals(int bookId, int chapterId) {
		return false;
	}

	public void setCheckStatus(int status) {
		mCheckStatus = status;
	}

	public int getCheckedStatus() {
		return mCheckStatus;
	}

	public void setAsset(boolean isAsset) {
	}

	public boolean isAsset() {
		return false;
	}

	public void setNeedsDownload() {

	}

	public void setDownloaded() {

	}

	public String getFileSize() {
		return "";
	}
}
