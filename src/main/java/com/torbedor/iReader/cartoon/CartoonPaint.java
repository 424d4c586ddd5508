/*
 * A single cartoon image handled as one chapter by the batch download framework, identified by
 * cartoon id and image id. mStatus carries the download state: FINISH means downloaded, and null
 * means it needs downloading. initPaintStatus checks whether the image file exists locally. When
 * it does not, initPaintStatus looks up a head URL in CartoonHeadCache, and isCanDownload depends
 * on that URL.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.cartoon.download.CartoonHeadCache;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;

/**
 * 卡通图实体
 */
public class CartoonPaint extends DownloadData<CartoonPaint> implements Serializable
{
    public static final int PAINT_STATUS_HAVA = 1;
    public static final int PAINT_STATUS_DOWNLOAD = 2;
    /**
     * 图的ID
     */
    public int mPaintId;
    /**
     * 所属的卡通ID
     */
    public String mCartoonId;
    /**
     * 图的名称
     */
    public String mPaintName;
    /**
     * 图的大小
     */
    public int mPaintSize;
    /**
     * 下载状态
     */
    public DownloadStatus mStatus;
    /**
     * 进度
     */
    public double mProgress;
    /**
     * 头文件信息
     */
    public String mHeadURL;
    /**
     * 是否是免费图
     */
    public boolean isFree;
    /**
     * 是否是购买
     */
    public boolean isBuy;
    /**
     * 卡通的名称
     */
    public String mCartoonName;
    /**
     * 该卡通图是否选中
     */
    public boolean isSelected;
    
    /**
     * 创建实例
     * @param bookId 卡通的ID
     * @param mPaintId 图的ID
     * @param paintName 图的名称
     * @param paintSize 图的大小
     */
    public CartoonPaint(String bookId, int mPaintId, String paintName, int paintSize)
    {
        this.mPaintId = mPaintId;
        this.mCartoonId = bookId;
        this.mPaintName = paintName;
        this.mPaintSize = paintSize;
    }
    
    /**
     * 初始化状态
     */
    public boolean initPaintStatus()
    {
    
        // Resets the head URL and the progress first, so a value from an earlier call does not
        // carry over.
        boolean isHave = false;
        mHeadURL = "";
        mProgress = 0;
        
        String path = PATH.getPaintPath(mCartoonId, String.valueOf(mPaintId));
        isHave = FILE.isExist(path);
        // The head cache is consulted only for images not on disk. Images already present keep an
        // empty head URL.
        if (!isHave)
        {
            // 检测本地是否有头文件
            mHeadURL = CartoonHeadCache.getInstance().hasChapter(mCartoonId, mPaintId);
        }
        
        return isHave;
    }
    
    /**
     * 当前图是否能下载
     */
    public boolean isCanDownload()
    {
        return !StringUtil.isEmptyNull(mHeadURL);
    }
    
    public boolean isDownloaded()
    {
        // Safe when the status is null, which setNeedsDownload uses to mean not downloaded.
        return (mStatus != null && mStatus.equals(DownloadStatus.FINISH));
    }
    
    @Override
    public void setDownloaded()
    {
        mStatus = DownloadStatus.FINISH;
    }
    
    @Override
    public void setNeedsDownload()
    {
        mStatus = null;
    }
    
    @Override
    public String getFileSize()
    {
        // The int size is returned as its decimal text, e.g. 2048 becomes "2048".
        return String.valueOf(mPaintSize);
    }
    
    /**
     * Two null cartoon ids compare equal here.
     */
    @Override
    public boolean checkEquals(CartoonPaint other)
    {
        // Equality is by image id and cartoon id.
        return other != null && mPaintId == other.mPaintId
                && (mCartoonId == null ? other.mCartoonId == null : mCartoonId.equals(other.mCartoonId));
    }
    
    @Override
    public int getChapterId()
    {
        return mPaintId;
    }
    
    @Override
    public String getChapterName()
    {
        return mPaintName;
    }
    
    @Override
    public String getBookId()
    {
        return mCartoonId;
    }
    
    @Override
    public boolean checkEquals(String bookId, int chapterId)
    {
        // An empty or null bookId never matches. Otherwise both the cartoon id and the image id
        // must match.
        return !StringUtil.isEmptyNull(bookId) && mCartoonId.equals(bookId) && chapterId == mPaintId;
    }
    
    @Override
    public int getType()
    {
        return 28;
    }
    
    @Override
    public String getBookName()
    {
        return mCartoonName;
    }
    
    @Override
    public boolean isAsset()
    {
        // A free image counts as an asset whether or not it was bought.
        return isFree || isBuy;
    }
    
    @Override
    public void setAsset(boolean isAsset)
    {
        // Only isBuy changes, so setAsset(false) leaves a free image as an asset.
        this.isBuy = isAsset;
    }

	@Override
	public boolean checkEquals(int bookId, int index) {

		// The int book id is compared as decimal text: 123 matches "123" but not "0123".
		return mCartoonId.equals(String.valueOf(bookId)) && index == mPaintId;
	}
}
