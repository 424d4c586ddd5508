/*
 * A whole cartoon's image list, treated as one download record. It keeps CartoonPaint entries in a
 * list guarded by its own monitor, counts finished images and sums their sizes for progress and
 * storage use. Identity is by cartoon id alone, and compareTo sorts the newest timestamp first.
 */
package com.torbedor.iReader.cartoon;

import android.support.annotation.NonNull;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ParserPaints extends DownloadData<ParserPaints> implements Serializable, Comparable<ParserPaints>
{
    /** 漫画ID */
    public String mCartoonId;
    /** 漫画名 */
    public String mCartoonName;
    
    /** 漫画作者 */
    public String mCartoonAuthor;
    
    /** 漫画缓存时间戳 */
    public long timeStamp;

    /** 漫画状态 */
    String mCartoonStatus;

    /** 漫画总章节 */
    int mCartoonTotalPaint;

    /** 该漫画的图列表 */
    private final List<CartoonPaint> mList = new ArrayList<CartoonPaint>();
    
    protected void add(CartoonPaint paint)

    {
        synchronized (mList)
        {
            mList.add(paint);
        }
    }
    
    protected void add(int key, List<CartoonPaint> value)
    {
        synchronized (mList)
        {
            // key is the insert position and must lie between 0 and the current size, otherwise
            // addAll throws IndexOutOfBoundsException.
            mList.addAll(key, value);
        }
    }
    
    /**
     * Returns the live list, so callers that iterate it outside this lock must synchronize on it.
     */
    public List<CartoonPaint> getPaints()
    {
        synchronized (mList)
        {
            return mList;
        }
    }
    
    public long storageSpace;
    public int count;
    int mVersion;// 该卡通的版本信息
    
    public int getSize()
    {
        synchronized (mList)
        {
            return mList.size();
        }
    }
    
    /**
     * Only the first image with this id is marked. If no image has the id, nothing changes.
     */
    public void markAsDownloaded(int paintId)
    {
        synchronized (mList)
        {
            for (CartoonPaint paint : mList)
            {
                if (paint.getChapterId() == paintId)
                {
                    paint.mStatus = DownloadStatus.FINISH;
                    break;
                }
            }
        }
    }
    
    public int getDownloadedSize()
    {
        synchronized (mList)
        {
            int size = 0;
            for (CartoonPaint item : mList)
            {
                // Counts only images whose status is FINISH. A null status counts as not
                // downloaded.
                if (item.mStatus != null && DownloadStatus.FINISH.equals(item.mStatus)) ++size;
            }
            
            return size;
        }
    }
    
    public long getDownloadedStorageSpace()
    {
        synchronized (mList)
        {
            long size = 0;
            for (CartoonPaint item : mList)
            {
                if (item.mStatus != null && DownloadStatus.FINISH.equals(item.mStatus))
                {
                    // Summing int sizes into a long keeps large totals from overflowing. Three
                    // finished images of 1000 bytes each give 3000.
                    size = (size + item.mPaintSize);
                }
            }
            return size;
        }
    }
    
    protected ParserPaints()
    {
    }
    
    public String getCartoonId()
    {
        return mCartoonId;
    }
    
    public void setCartoonId(String mCartoonId)
    {
        this.mCartoonId = mCartoonId;
    }
    
    @Override
    public boolean checkEquals(ParserPaints other)
    {
        // Both ids must be non-empty, so two records with empty ids are never equal.
        return !StringUtil.isEmptyNull(mCartoonId) && other != null && !StringUtil.isEmptyNull(other.mCartoonId)
            && mCartoonId.equals(other.mCartoonId);
    }
    
    @Override
    public String getBookId()
    {
        return mCartoonId;
    }
    
    @Override
    public String getBookName()
    {
        return mCartoonName;
    }
    
    @Override
    public int getChapterId()
    {
        // The record stands for a whole book, so chapter id is 0, chapter name is null and type is
        // 0.
        return 0;
    }
    
    @Override
    public String getChapterName()
    {
        return null;
    }
    
    @Override
    public int getType()
    {
        return 0;
    }
    
    /**
     * The second argument is ignored, and the match is made on the cartoon id only.
     */
    @Override
    public boolean checkEquals(String mCartoonId, int mCartoonTotalPaint)
    {
        // 此处只比较漫画ID
        return !StringUtil.isEmptyNull(mCartoonId) && mCartoonId.equals(this.mCartoonId);
    }

    /** 按照时间戳降序排序 */
    @Override public int compareTo(@NonNull ParserPaints o)
    {
        // Descending order: a record with timestamp 200 sorts before one with 100, and equal
        // timestamps compare as 0.
        return o.timeStamp>this.timeStamp?1:o.timeStamp==this.timeStamp?0:-1;
    }
}
