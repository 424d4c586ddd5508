/*
 * Plain data record for one bookshelf entry, whose public fields mirror a database row. The path
 * constructor derives a display name from the file name. The pinyin getters fill their fields
 * lazily and cache them, and the status helpers read the numeric type codes.
 */
package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.JsonUtil;

import java.util.Calendar;

public class BookItem {

	public BookItem() {
	}

	/**
	 * Uses -1 as the id to mean "not yet stored"; the database insert supplies the real id later.
	 */
	public BookItem(String pathName) {
		mID = -1;
		setFileName(pathName);
	}

	public final void setLastDate() {
		Calendar temp = Calendar.getInstance();
		mLastDate = temp.getTimeInMillis();
	}

	/**
	 * Builds mName by cutting the path after the last '/', dropping the text from the last '.',
	 * then applying replaceBookTitle; for example "/books/a《Title》b.txt" becomes "a《Title》b" and
	 * then "Title".
	 */
	public void setFileName(String pathName) {
		mFile = pathName;
		int idx = mFile.lastIndexOf('/');
		if (-1 != idx)
			mName = mFile.substring(idx + 1, mFile.length());
		else
			mName = mFile;

		idx = mName.lastIndexOf(".");
		if (-1 != idx)
			mName = mName.substring(0, idx);
		mName = replaceBookTitle(mName);
	}

	/**
	 * Keeps only the text between the first 《 and the last 》 when the opening mark comes first;
	 * otherwise the name is returned unchanged.
	 */
	public String replaceBookTitle(String name) {
		int idx1 = name.indexOf("《");
		int idx2 = name.lastIndexOf("》");
		if (idx1 != -1 && idx2 != -1 && idx1 < idx2 && idx1 + 1 <= name.length())
			return name.substring(idx1 + 1, idx2);
		else
			return name;
	}

	/**
	 * Computes pinyin only when the cached value is null or empty and a name exists; later calls
	 * reuse the stored string.
	 */
	public String getPinYin() {

		if (mPinYin == null || mPinYin.equals("")) {
			LOG.I("LOG", "getPinYin:" + mPinYin);
			if (mName != null)
				mPinYin = core.getPinYinStr(mName);
		}
		return mPinYin;
	}

	/**
	 * Any exception from the conversion is swallowed, leaving the previous value, possibly null,
	 * as the result.
	 */
	public String getPinYinALL() {
		try {
			if (mPinYinAll == null || mPinYinAll.equals(""))
				mPinYinAll = SearchLocalBookUtil.getPinYin(mName);
		} catch (Exception e) {
		}
		return mPinYinAll;
	}

	public boolean isEnd() {
		if (mBookOverStatus == 1)
			return true;
		else
			return false;
	}

	public boolean isMagazine() {
		if (mResourceType == 1)
			return true;
		else
			return false;
	}

	public boolean isCartoon() {
		if (mResourceType == 2)
			return true;
		return false;
	}

	/**
	 * Serializes the whole object, public fields included, through JsonUtil.
	 */
	public String toJson() {
		return JsonUtil.toJSONString(this);
	}

	public long mID;
	public String mName;
	public String mPinYin;
	public String mPinYinAll;
	public String mFile;
	public int mAutoOrder;
	public int mType; //书籍类型
	public long mLastDate;
	public String mClass = "书架";
	public String mLastPageTitle;
	public String mPicUrl;
	public String mDownUrl;
	public String mLastUploadDate;
	public String mCoverPath;

	public String mPublisher;
	public String mISBN;
	public String mAuthor;
	public String mTags;

	public String mCharset;
	public int mBookOverStatus;
	public int mBookNoteNum = 0;
	public int mBookMarkNum = 0;
	public int mNewChapCount;
	public int mBookCloudStatus = 0;
	public long mLastUpdateDate;
	public String mLastRestoreDate;

	public boolean mIsDeleteable;

	public String mReadPosition;
	public float mReadPercent;
	public long mReadTime;
	public int mReadTotalTime;
	
	public String mReadSumary;
	public float mReadOffsetX;
	public float mReadOffsetY;
	public int mReadZoom;
	
	public boolean mIsUserDefCover;
	public String mDRMToken;
	
	public int mBookSrc; //4本地书籍
	public int mBookID;
	
	public int mResourceId;
	public String mResourceName;
	public int mResourceType; //1,周期期刊;2,漫画
	public int mResourceVersion;
	
	public int mDownStatus;

	public int mDownTotalSize;
	
	public int mShelfOrderWeight;
	public boolean mShelfHide;//书架隐藏
	
}
