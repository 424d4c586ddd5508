/*
 * Serializable holder for the outcome of a cartoon download. It is built either for one page index
 * or for a chapter with its DOWNLOAD_INFO, and callers fill in the status, code, error text and
 * bitmap.
 */
package com.torbedor.iReader.cartoon.download;

import android.graphics.Bitmap;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

import java.io.Serializable;

public class CartoonDownloadResult implements Serializable {

    public int mStatus;
    public int mCode;
    public String mErrorStr;
    public String mCartoonId;
    public int mPaintId;
    public int mPageId;
    public Bitmap mBitmap;
    public DOWNLOAD_INFO mDOWNLOAD_INFO;

    public CartoonDownloadResult(String id, int chapterId, int pageIndex)
    {
        mCartoonId = id;
        // The chapter id is stored in mPaintId.
        mPaintId = chapterId;
        mPageId = pageIndex;
    }

    public CartoonDownloadResult(String id, int chapterId, DOWNLOAD_INFO download_info)
    {
        mCartoonId = id;
        mPaintId = chapterId;
        mDOWNLOAD_INFO = download_info;
    }
}
