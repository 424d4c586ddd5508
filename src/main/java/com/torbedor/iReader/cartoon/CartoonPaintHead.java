/*
 * One chapter's page list plus per-page danmaku counts. Each CartoonPage points back to its
 * chapter. Through that link a page reads and increments its count, and it creates its
 * DanmuPathManager lazily to fetch, publish and release danmaku. mPages is guarded by its own
 * monitor for add, get and size, but getPages hands out the live list. In the count map, -1 means
 * no map has been fetched yet, and 0 means a fetched chapter with no danmaku on that page.
 */
package com.torbedor.iReader.cartoon;

import app.danmu.manager.DanmuPathManager;
import app.danmu.ui.DanmuUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CartoonPaintHead implements Serializable
{
    /**
     * 章节ID
     */
    public int mChapID;
    /**
     * 章节所属的书籍ID
     */
    public String mBookId;
    /**
     * ePub下载的路径
     */
    public String mEpubURL;
    /**
     * 页面总数
     */
    public int mSize;
    /**
     * 卡通的页
     */
    public List<CartoonPage> mPages = new ArrayList<CartoonPage>();
    /**
     * 所属的卡通名称
     */
    public String mBookName;
    /**
     * 章节的名称
     */
    public String mChapName;
    /**
     * 卡通阅读的类型
     */
    public int mReadType;
    /**
     * 阅读的类型
     */
    public int mOpenType;
    
    /**
     * 本章节各页面的弹幕个数
     */
    public ConcurrentHashMap<Integer, Integer> mChapteDanmuCounts;
    
    /**
     * 获取本章节弹幕信息超时时间
     */
    public long mFetchChapterDanmuInfoTime;
    
    /**
     * 卡通的章节页
     */
    public static class CartoonPage
    {
    
        /**
         * 弹幕控制器
         */
        private DanmuPathManager danmuController;
        
        /**
         * 当前页面弹幕信息的超时时间
         */
        public long mFetchPageDanmuInfoTime;
        
        /**
         * 所属的章节信息,用于读取弹幕数
         */
        public CartoonPaintHead mChapter;
        
        /**
         * 页面在卡通的链接
         */
        public String mUrl;
        
        /**
         * 顺序
         */
        public int mIndex;
        
        /**
         * 图的宽度
         */
        public int mWidth;
        
        /**
         * 图的高度
         */
        public int mHeigh;
        
        /**
         * 页面的类型
         */
        public String mType;
        
        /**
         * 页面的大小
         */
        public int mSize;
        
        /**
         * 页面图顶端位置
         */
        public int mTop;
        
        /**
         * 页面图底部位置
         */
        public int mButtom;
        
        public int mChapterPageIndex;
        
        public CartoonPage(CartoonPaintHead head)
        {
            mChapter = head;
        }
        
        public boolean hasCartoonLine()
        {
            return mHeigh >= 2000;
        }
        
        /**
         * 获取当前页面弹幕信息
         * 
         * @param fetch 是否获取弹幕信息
         */
        public synchronized DanmuPathManager fetchPageDanmuInfo(boolean fetch)
        {
            // This method is synchronized, as is release, so the controller cannot be nulled in
            // the middle of a call.
            if (danmuController == null)
                danmuController = new DanmuPathManager();
            
            if (mChapter == null)
                return danmuController;
            
            // 如果没有弹幕数据或者超时，重新获取弹幕信息
            if (mChapter.getPageDanmuCount(mIndex) == -1
                    || DanmuUtils.isOutTimeDelay(mChapter.mFetchChapterDanmuInfoTime, 5 * 60 * 1000L))
                fetchChapterDanmu();
            
            // The page-level fetch is skipped when the page has no danmaku or when the caller
            // passes false. The controller is still returned.
            if (mChapter.getPageDanmuCount(mIndex) == 0 || !fetch) // 当前页面弹幕数0或者不需要添加弹幕
                return danmuController;
            
            danmuController.fetchPageDanmuInfo(this);
            return danmuController;
            
        }
        
        public DanmuPathManager getDanmuController()
        {
            if (danmuController == null)
                danmuController = new DanmuPathManager();
            return danmuController;
        }
        
        /**
         * 获取本章节弹幕信息
         */
        private void fetchChapterDanmu()
        {
            // Creates the controller if it is missing, because release may have cleared it.
            if (danmuController == null)
                danmuController = new DanmuPathManager();
            if (mChapter != null)
                danmuController.fetchChapterDanmuInfo(this);
        }

        
        /**
         * 发布弹幕
         */
        public void publishDanmu(String danmuContent)
        {
            // With no chapter, the content is not sent, but a controller is still created.
            if (danmuController == null)
                danmuController = new DanmuPathManager();
            if (mChapter != null)
                danmuController.insertDanmu(danmuContent, this);
        }
        
        /** 取消发布弹幕 */
        public void cancelPublishDanmu() {
            // Does nothing if no controller was ever created or if it has been released.
            if (danmuController != null)
                danmuController.cancelPublishDanmu();
        }
        
        public void addDanmu()
        {
            // Zeroing the fetch time marks this page's danmaku info as stale. Unlike the other
            // methods, this one needs mChapter to be set.
            mFetchPageDanmuInfoTime = 0;
            mChapter.addPageDanmuCount(mIndex);
        }
        
        public int getDanmuCount()
        {
            
            // Returns -1 when the page has no chapter, the same value used when counts have not
            // been fetched.
            return mChapter != null ? mChapter.getPageDanmuCount(mIndex) : -1;
            
        }
        
        /**
         * 横看漫画行的高度都默认为1000
         */
        public int getLinesHei()
        {
            return CartoonHelper.CARTOON_LINE_HEI;
        }
        
        /**
         * The controller is dropped after its resources are freed. The next fetch or publish
         * creates a new one.
         */
        public synchronized void release()
        {
            
            if (danmuController != null)
            {
                
                danmuController.releaseResource();
                danmuController = null;
                
            }
        }
    }
    
    public boolean isCartoonLine()
    {
        // Line mode is mReadType 2, the value that changeReaderTypeToLine writes.
        return mReadType == 2;
    }
    
    public void changeReaderTypeToLine()
    {
        mReadType = 2;
    }
    
    public int getPageSize()
    {
        synchronized (mPages)
        {
            return mPages.size();
        }
    }
    
    /**
     * The lock covers only the return. Callers that iterate the live list must synchronize on it
     * themselves.
     */
    public List<CartoonPage> getPages()
    {
        synchronized (mPages)
        {
            return mPages;
        }
    }
    
    public CartoonPaintHead()
    {
    }
    
    /**
     * 增加页
     * 判断的规则是通过页的唯一标示符
     */
    public void addPage(CartoonPage page)
    {
        // Pages are unique by mIndex. The first page added with an index wins, and later ones with
        // the same index are ignored. Each add scans the whole list.
        synchronized (mPages)
        {
            int size = mPages.size();
            for (int i = 0; i < size; i++)
            {
                CartoonPage currt = mPages.get(i);
                if (currt.mIndex == page.mIndex) { return; }
            }
            
            mPages.add(page);
        }
        
    }
    
    public CartoonPage getPage(int position)
    {
        synchronized (mPages)
        {
            int size = mPages.size();
            // Out-of-range positions give null. With 5 pages, positions 5 and -1 both return null.
            return (position < size && position >= 0) ? mPages.get(position) : null;
        }
    }
    
    private int getPageDanmuCount(int pageNumber)
    {
        try
        {
            // A missing entry counts as 0 once the map exists. A null map, or any thrown error,
            // gives -1.
            if (mChapteDanmuCounts != null)
                return mChapteDanmuCounts.get(pageNumber) == null ? 0 : mChapteDanmuCounts.get(pageNumber);
        }
        catch (Throwable e)
        {
        }
        
        return -1;
    }
    
    private void addPageDanmuCount(int pageNumber)
    {
        if (mChapteDanmuCounts != null)
        {
            // The first danmaku on a page stores 1. Nothing is recorded while the map is null.
            int count = mChapteDanmuCounts.get(pageNumber) == null ? 1 : mChapteDanmuCounts.get(pageNumber) + 1;
            mChapteDanmuCounts.put(pageNumber, count);
        }
    }
    
}
