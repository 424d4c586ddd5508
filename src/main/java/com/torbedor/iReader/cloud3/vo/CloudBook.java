package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.tools.FILE;

/**
 * A book of the cloud shelf. The server gives its file name; the local path defaults to that name
 * in the book directory until a known path is set.
 */
public class CloudBook extends CloudItem {

	public int mBookId;
	/** File name as the server gives it, e.g. "Name.epub". */
	public String mFileName;
	public String mBookName;
	public String mAuthor;
	public long mUpdateTime;
	public int mLastestCid;
	public int mResType;
	public int mStatus;
	/** 1 for a serialized epub. */
	public int mEpubSerial;
	public int mRelEbkId;
	/** 1 when the book is an owned asset. */
	public int mIsAsset;

	private String mFilePath;
	private String mPinYinAll;

	public String getFilePath() {
		if (mFilePath == null && mFileName != null) {
			return PATH.getBookDir() + mFileName;
		}
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}

	public String getBookName() {
		if (mBookName == null) {
			String path = getFilePath();
			return path == null ? null : FILE.getNameNoPostfix(path);
		}
		return mBookName;
	}

	public void setBookName(String bookName) {
		mBookName = bookName;
	}

	public boolean isEpubSerial() {
		return mEpubSerial == 1;
	}

	@Override
	public String getPinYin() {
		return SearchLocalBookUtil.getPinYin(getBookName());
	}

	public String getPinYinALL() {
		if (mPinYinAll == null) {
			String name = getBookName();
			mPinYinAll = name == null ? "" : core.getPinYinStr(name);
		}
		return mPinYinAll;
	}

	public void setPinYinAll(String pinYinAll) {
		mPinYinAll = pinYinAll;
	}

	@Override
	public long getTime() {
		return mUpdateTime;
	}
}
