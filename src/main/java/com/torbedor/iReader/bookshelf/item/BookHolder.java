package com.torbedor.iReader.bookshelf.item;

/**
 * One book as the bookshelf shows it: the row of the shelf table with its cover, reading state,
 * shelf place and download state.
 */
public class BookHolder {

    /** Row id in the shelf table. */
    public long mID;
    /** Id of an online book; 0 for a local file. */
    public int mBookId;
    public String mBookName;
    public int mBookType;
    /** Where the book came from (4: a local file). */
    public int mBookSrc;
    public String mBookPath;
    public String mCoverPath;
    public String mAuthor;
    /** Whether the cover is the book's own rather than one the user set. */
    public boolean mIsUpdateCover;
    /** Whether there are chapters the reader hasn't seen yet. */
    public boolean mNewChapter;
    public String mReadsummary;
    public String mReadPosition;
    public String mReadPercent;
    /** Folder (shelf class) the book is in. */
    public String mBookClass;
    public long mShelfOrder;
    public long mFolderOrder;
    public byte mBookEditType;
    public int mDownTotalSize;
    public DownloadState bookStatus;
    public int mdownloadId;
    public boolean mIsPlayingVoice;
    public boolean mIsShelfRecommend;
    public boolean mIsShowRemindTag;
    public String mPinYin;
    /** Full pinyin of the name, for searching. */
    public String mQuanPin;
    public int mResourceId;
    public String mResourceName;
    public int mResourceType;
    public int mResourceVersion;

    public String getBookPath() {
        return mBookPath;
    }
}
