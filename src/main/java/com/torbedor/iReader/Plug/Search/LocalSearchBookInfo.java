package com.torbedor.iReader.Plug.Search;

import java.io.Serializable;

/**
 * A book on the shelf as the search plugin sees it.
 */
public class LocalSearchBookInfo implements Serializable {

    /** The shelf record's id */
    public long mID;
    /** The store's id of the book, 0 for a local file */
    public int mBookId;
    public String mBookName;
    public String mBookAuth;
    public String mBookPath;
    public String mCoverPath;
    /** The book's file type */
    public int mType;
    /** 1 to 3 while downloading or paused, 4 when the file is complete */
    public int mDownloadStatus;
    public float mDownloadPercent;
}
