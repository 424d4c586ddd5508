package com.torbedor.iReader.voice.entity;

import android.os.Bundle;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;

/**
 * 有声书的一个章节（节目）：列表、播放任务与下载任务共用。The chapter list comes from
 * body.detail.programList; the play task is saved as this bean's JSON.
 */
public class ChapterBean extends DownloadData<ChapterBean> implements Serializable {

    private static final long serialVersionUID = 7062446932171437245L;

    @JSONField(name = "albumId")
    public int mBookId;
    @JSONField(name = "albumName")
    public String mBookName;
    @JSONField(name = "id")
    public int mChapterId;
    @JSONField(name = "name")
    public String mChapterName;
    /** 26 听书，27 知识付费 */
    @JSONField(name = "type")
    public int mType;
    /** 时长，毫秒 */
    @JSONField(name = "duration")
    public int mDuration;
    /** 文件大小，字节 */
    @JSONField(name = "size")
    public String mSize;
    /** 1 免费 */
    @JSONField(name = "isFree")
    public int isFree;
    @JSONField(name = "nextId")
    public int mNextId;
    @JSONField(name = "quality")
    public int mQuality;
    /** 试听时长，毫秒 */
    @JSONField(name = "preAudioDuration")
    public int preAudioDuration;

    /** 播放到的位置，毫秒 */
    public int mPosition;
    public float percent;
    public int seekBy;
    public int mBufferingProgress;
    public String mToken;
    public String mMediaUrl;
    public String mFilePath;
    /** 1 已购买 */
    public int isBuy;
    /** 是否只能试听 */
    public boolean isPreview;
    public String preAudioUrl;
    /** 播放前检查网络（非 WiFi 时提示） */
    public boolean checkNet;
    /** 免费试听，不走购买 */
    public boolean playFree;

    @JSONField(serialize = false, deserialize = false)
    public boolean canDownload;
    @JSONField(serialize = false, deserialize = false)
    public DownloadStatus mStatus;
    @JSONField(serialize = false, deserialize = false)
    private boolean mIsAsset;

    public ChapterBean() {
    }

    @Override
    public String getBookId() {
        return String.valueOf(mBookId);
    }

    @Override
    public int getChapterId() {
        return mChapterId;
    }

    @Override
    public String getBookName() {
        return mBookName;
    }

    @Override
    public String getChapterName() {
        return mChapterName;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public boolean checkEquals(String bookId, int chapterId) {
        return String.valueOf(mBookId).equals(bookId) && mChapterId == chapterId;
    }

    @Override
    public boolean checkEquals(int bookId, int chapterId) {
        return mBookId == bookId && mChapterId == chapterId;
    }

    @Override
    public boolean checkEquals(ChapterBean chapter) {
        return chapter != null && checkEquals(chapter.mBookId, chapter.mChapterId);
    }

    @Override
    public boolean isAsset() {
        return isFree == 1 || isBuy == 1 || mIsAsset;
    }

    @Override
    public void setAsset(boolean isAsset) {
        mIsAsset = isAsset;
    }

    @Override
    public void setDownloaded() {
        mStatus = DownloadStatus.FINISH;
    }

    @Override
    public void setNeedsDownload() {
        mStatus = null;
    }

    public boolean isDownloaded() {
        return mStatus == DownloadStatus.FINISH;
    }

    /** 字节数 */
    @Override
    public String getFileSize() {
        return mSize == null ? "" : mSize;
    }

    /** 书架记录的阅读位置："章节#位置#时长" */
    public String getReadPosition() {
        return mChapterId + "#" + mPosition + "#" + mDuration;
    }

    /** 交给插件的播放任务 */
    public Bundle bean2Bundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("bookId", mBookId);
        bundle.putString("bookName", mBookName);
        bundle.putInt("chapterId", mChapterId);
        bundle.putString("chapterName", mChapterName);
        bundle.putInt("type", mType);
        bundle.putInt("duration", mDuration);
        bundle.putInt("position", mPosition);
        bundle.putFloat("percent", percent);
        bundle.putInt("bufferingProgress", mBufferingProgress);
        bundle.putBoolean("isPreview", isPreview);
        return bundle;
    }
}
