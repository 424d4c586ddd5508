/*
 * Holds, in public mutable fields with no logic, a book id, chapter ids and counts, a download URL
 * and a local path.
 */
package com.torbedor.iReader.core.ebk3;

/**
 * @Description:章节类
 * 
 */
public class BookChapterInfo 
{
    public int mBookId;
	public int mStartChapId;            //当前下载的第一个章节
	public int mNextStartChapId;        //需要下载的首个章节
	public int mMaxChapId;              //最大章节
	public int mDownloadChapCount;      //需要下载的总章节
	public int mCurrChapCount;          //当前章节下载个数
	public String mDownloadURL;         // 下载地址
	public String mBookPath;            // 本地地址
}
