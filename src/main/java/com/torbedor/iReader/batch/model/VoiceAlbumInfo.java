/*
 * Album record read from JSON, with the fastjson names mapping server keys to the fields. It also
 * serves as a DownloadData whose book id is the album id and whose chapter id is always 0. count
 * and storageSpace are excluded from JSON in both directions and are filled locally. Comparison is
 * by timeStamp alone.
 */
package com.torbedor.iReader.batch.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 听书专辑信息：服务端专辑详情（body）缓存在本地 info 文件里，下载管理页据此显示已下载的专辑。
 * mAlbumType is "26" (听书) or "27" (知识付费). Albums sort by timeStamp, the latest first.
 */
public class VoiceAlbumInfo extends DownloadData<VoiceAlbumInfo> implements Serializable, Comparable<VoiceAlbumInfo> {

    private static final long serialVersionUID = -2314402381453328410L;

    @JSONField(name = "id")
    public int mVoiceAlbumId;
    @JSONField(name = "name")
    public String mAlbumName;
    @JSONField(name = "type")
    public String mAlbumType;
    @JSONField(name = "author")
    public String mAuthor;
    @JSONField(name = "player")
    public String mPlayer;
    @JSONField(name = "cover")
    public String mPicUrl;
    @JSONField(name = "smallCover")
    public String mCoverPic;
    @JSONField(name = "totalPrograms")
    public String mTotalPrograms;
    /** 首次缓存的时间 */
    public long timeStamp;

    /** 已下载的章节数与占用空间，本地统计 */
    @JSONField(serialize = false, deserialize = false)
    public int count;
    @JSONField(serialize = false, deserialize = false)
    public long storageSpace;

    /** 听书显示作者 */
    public String getTingAuthor() {
        return mAuthor;
    }

    /** 知识付费显示 "作者 主播" 中有的部分 */
    public String getAlbumSpeakerDesc() {
        StringBuilder sb = new StringBuilder();
        if (mAuthor != null && mAuthor.length() > 0) sb.append(mAuthor);
        // For example, author "A" and player "B" give "A  B" with two spaces. An empty player, or
        // one equal to the author, gives only "A". An empty author gives only the player.
        if (mPlayer != null && mPlayer.length() > 0 && !mPlayer.equals(mAuthor)) {
            if (sb.length() > 0) sb.append("  ");
            sb.append(mPlayer);
        }
        return sb.toString();
    }

    @Override
    public String getBookId() {
        return String.valueOf(mVoiceAlbumId);
    }

    @Override
    public int getChapterId() {
        return 0;
    }

    @Override
    public String getBookName() {
        return mAlbumName;
    }

    @Override
    public String getChapterName() {
        return null;
    }

    @Override
    public int getType() {
        try {
            // A null or non-numeric type gives 0, which is neither 26 nor 27.
            return Integer.parseInt(mAlbumType);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public boolean checkEquals(String bookId, int chapterId) {
        // chapterId is ignored because an album has no chapter. Any id string equal to the album
        // id matches.
        return getBookId().equals(bookId);
    }

    @Override
    public boolean checkEquals(VoiceAlbumInfo other) {
        return other != null && other.mVoiceAlbumId == mVoiceAlbumId;
    }

    @Override
    public int compareTo(VoiceAlbumInfo other) {
        // The operands are reversed (other before this) to get descending order. Long.compare
        // avoids the overflow that casting a subtraction to int could cause.
        return Long.compare(other.timeStamp, timeStamp);
    }
}
