/*
 * Represents one chapter download and adapts the Download base class to a DownloadListener. The
 * constructor picks a DownloadProcesser from the type and book id and derives token and media file
 * paths from its storage manager. start copies mMediaUrl into the download info and starts the
 * base download. The onFinish, onRecv, onFileTotalSize and onError hooks forward to the listener,
 * with progress notices throttled by bytes received, and setStatus mirrors the integer status into
 * the mStatus enum.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;

/**
 * 下载任务
 *
 */
public class DownloadTask extends Download implements Serializable {

    public int      mBookId;
    public String mBookName;
    public int      mChapterId;
    public String mChapterName;

    public int    type;
    public String mMediaFilePath;// 文件本地存放路径
    public String mMediaUrl;// 文件网络url
    public String mMediaToken;// 文件token

    public int          mProgress;
    public String    mTokenFilePath;
    public long mFileSize;
    public DownloadStatus mStatus;
    public boolean isBatchTask = true;// 是否是从批量下载添加的
    private DownloadProcesser mProcessor;

    /**
     * Byte count at the last progress notice, used by onRecv to throttle notices.
     */
    private int mFileCurrentSize = 0;// 防止频繁通知

    private com.torbedor.iReader.core.download.logic.DownloadListener mCallback;// 进度

    public DownloadTask(int bookId, String bookName, int chapterId, String chapterName, int type)
    {
        this.mBookId = bookId;
        this.mBookName = bookName;
        this.mChapterId = chapterId;
        this.mChapterName = chapterName;
        this.type = type;
        mProcessor = DownloadProcesserFactory.createProcesser(type, bookId);
        mTokenFilePath = mProcessor.getStroageManager().getTokenPath(String.valueOf(mBookId), chapterId);
        mMediaFilePath = mProcessor.getStroageManager().getResourcePath(String.valueOf(mBookId), chapterId);
        // The URL starts empty and start fills it from mMediaUrl, so mMediaUrl must be set before
        // start is called.
        init("", mMediaFilePath, 0, true, true);
    }

    public void start(com.torbedor.iReader.core.download.logic.DownloadListener downloadListener)
    {
        mCallback = downloadListener;
        mDownloadInfo.mDownloadURL = mMediaUrl;
        super.start();
    }

    @Override
    protected void onFinish()
    {
        super.onFinish();
        if (mCallback != null)
            mCallback.onDownloadFinish(this);
    }

    @Override
    protected void onRecv()
    {
        super.onRecv();
        // Notifies only after more than 102400 bytes since the last notice: from 0, reaching
        // 150000 fires and records 150000; then 200000 is a gap of only 50000 and stays quiet.
        if (mCallback != null && mDownloadInfo != null && mDownloadInfo.fileCurrSize - mFileCurrentSize > 102400)
        {
            mFileCurrentSize = mDownloadInfo.fileCurrSize;
            mCallback.onDownloadPositionChanged(this);
        }
    }

    @Override
    protected void onFileTotalSize()
    {
        super.onFileTotalSize();
        if (mCallback != null)
            mCallback.onFileTotalSize(this);
    }

    @Override
    protected void onError()
    {
        super.onError();
        if (mCallback != null)
            mCallback.onError(mBookId, mChapterId, type, new Exception("文件下载异常"));
    }

    public DownloadProcesser getProcessor()
    {
        return mProcessor;
    }

    public int getStatus()
    {
        // Returns -1 when no download info exists.
        return mDownloadInfo != null ? mDownloadInfo.downloadStatus : -1;
    }

    public void setStatus(int status)
    {
        if (mDownloadInfo != null)
            mDownloadInfo.downloadStatus = status;
        // Values outside the listed cases leave mStatus unchanged, while the int in the download
        // info is still updated.
        switch (status)
        {
            case -1:
                mStatus = DownloadStatus.ERROR;
                break;
            case 2:
                mStatus = DownloadStatus.STOP;
                break;
            case 1:
                mStatus = DownloadStatus.RUN;
                break;
            case 4:
                mStatus = DownloadStatus.FINISH;
                break;
            case 3:
                mStatus = DownloadStatus.WAIT;
                break;
            case 8:
                mStatus = DownloadStatus.LOADING_FEE;
                break;
            case -2:
                mStatus = DownloadStatus.DEFAULT;
                break;
        }
    }
}
