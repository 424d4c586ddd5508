package com.torbedor.iReader.cloud3.vo;

/**
 * One row of the cloud shelf lists (books, albums, notebooks, reserved books): its selection and
 * shelf flags, its download status, and the two sort keys, name pinyin and time.
 */
public abstract class CloudItem {

	/** Selected in edit mode. */
	public boolean mSelect;
	/** Already on the local bookshelf. */
	public boolean mIsInBookShelf;
	/** Download status; 0 means not resolved yet. */
	public int mDownStatus;

	/** Sort key for ordering by name. */
	public abstract String getPinYin();

	/** Sort key for ordering by time, newest first. */
	public abstract long getTime();
}
