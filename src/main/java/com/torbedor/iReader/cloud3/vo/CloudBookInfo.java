package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.core.serialEpub.bean.BookCatalog;

/**
 * Download details of one cloud book, as the book detail request returns them.
 */
public class CloudBookInfo {

	public String mBookId;
	public String mBookName;
	public int mType;
	public String mDownloadURL;
	public String mSuffix;
	public int mBookVersion;
	public boolean mGetDRMAuth;
	public int mReadingDataCount;
	public String mAuthor;
	public int mChapterId;
	public int mSId;
	public boolean mIsEpubSerial;
	public BookCatalog mBookCatalog;
	public long mUpdateTime;
}
