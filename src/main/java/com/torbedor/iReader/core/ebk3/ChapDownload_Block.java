/*
 * Downloads one chapter and, once it arrives, merges it into the book file with
 * core.appendChapFile on the application handler. If the book file is not on disk yet, it first
 * fetches the book's header file into the book path through a separate HttpChannel and merges
 * after that finishes. The EbkDownloadListener gets downloadStart on start, downloadError on
 * failure and downloadFinish after any merge attempt. A failed merge with an error code other than
 * 205 is sent to ReportManager when EpubFileChecker.shouldCollect allows it. setListener must be
 * called before start, because every callback uses the listener without a null check.
 */
package com.torbedor.iReader.core.ebk3;

import android.support.v4.util.ArrayMap;

import report.EpubFileChecker;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;

/** 
 * 
 * 正文下载<br/>
 */
public class ChapDownload_Block extends Download
{
	private int mBookID;
	private int mChapID;
	private String mBookFileName;
	private EbkDownloadListener mListener;
	private HttpChannel mHeaderHttpChannel;
	
	/*
	 * 构造方法
	 * @param url 下载地址
	 * @param BookPathName 书籍路径
	 * @param ChapPathName 下载路径
	 * @param bookID bookid
	 * @param chapID 章节id
	 */
	public ChapDownload_Block(String url, String BookPathName, String ChapPathName, int bookID, int chapID)
	{
		// The chapter path is the download target, while the book path is only the file the
		// chapter is merged into.
		super.init(url, ChapPathName, 0, true);
		mBookID = bookID;
		mChapID = chapID;
		mBookFileName = BookPathName;
		// Removes any earlier copy at the chapter path before the download begins.
		FILE.delete(ChapPathName);				   
	}

	/*
	 * 正文下载监听
	 * @param listener 接口类
	 */
	public void setListener(EbkDownloadListener listener)
	{
		mListener = listener;
	}
	
	/*
	 * 正文下载失败
	 */
	@Override
	protected void onError()
	{           
		// Also reached from the header channel's error event, so both failures end in the same
		// listener call.
		mListener.downloadError();
	}

	
	/*
	 * 正文下载完成
	 */
	@Override
	protected void onFinish()
	{
		// The book file decides the route: merge now if it exists, otherwise fetch the header
		// first and merge in its callback.
		if(FILE.isExist(mBookFileName))
			IreaderApplication.getInstance().getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					ZLError error = new ZLError();
					boolean append =  core.appendChapFile(mBookFileName, mDownloadInfo.filePathName, mBookID,error);
					mListener.downloadFinish();
					// Reports only a failed merge; error code 205 is excluded from reporting.
					if(EpubFileChecker.shouldCollect(mBookFileName) && !append && error.code != 205){
						ArrayMap<String, String> params = new ArrayMap<String, String>();
						params.put("book_id", mBookID + "");
						params.put("bookPath", mBookFileName);
						String path = mDownloadInfo.filePathName;
						// When a ".error" file sits next to the chapter, that path is reported
						// instead of the chapter path.
						if (FILE.isExist(path + ".error")) {
							path += ".error";
						}
						params.put("chapPath", path);
						params.put("scene_reason_code", error.code+"");
						params.put("error_msg","on ChapDownload_Block.onFinish::" + error.toString());
						params.put("scene_reason", "5");
						ReportManager.report(ReportField.OPEN_BOOK, params);
					}
				}
			});
		else
			headerDownload();
	}
	
	@Override
	public void start()
	{
		// The listener hears about the start before the transfer is begun.
		mListener.downloadStart();
		super.start();
	};
	
	/*
	 * 下载序列文件
	 */
	private void headerDownload()
	{
		// The header URL is the header base URL followed by the book id, passed through
		// appendURLParam.
		String url = URL.appendURLParam(URL.URL_HEADER_DOWNLOAD+mBookID);
		mHeaderHttpChannel = new HttpChannel();
		// The chapter id rides along on the channel as its added data.
		mHeaderHttpChannel.setAddedData(String.valueOf(mChapID));
		mHeaderHttpChannel.setOnHttpEventListener(new HttpEventListener()
		{
			@Override
			public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object obj)
			{
				switch(eventType)
				{
				// EVENT_ON_ERROR is treated as failure and EVENT_ON_FINISH_FILE as completion;
				// other events are ignored.
				case HttpConstants.EVENT_ON_ERROR:
					ChapDownload_Block.this.onError();
					break;
				case HttpConstants.EVENT_ON_FINISH_FILE:
					IreaderApplication.getInstance().getHandler().post(new Runnable()
					{
						@Override
						public void run()
						{
							ZLError error = new ZLError();
							boolean append = core.appendChapFile(mBookFileName, mDownloadInfo.filePathName, mBookID,error);
							// downloadFinish is called whatever the append result, as it is in
							// onFinish when the book file already exists.
							mListener.downloadFinish();
							if(EpubFileChecker.shouldCollect(mBookFileName) && !append && error.code != 205){
								ArrayMap<String, String> params = new ArrayMap<String, String>();
								params.put("book_id", mBookID + "");
								params.put("bookPath", mBookFileName);
								String path = mDownloadInfo.filePathName;
								if (FILE.isExist(path + ".error")) {
									path += ".error";
								}
								params.put("chapPath", path);
								params.put("scene_reason_code", error.code+"");
								params.put("error_msg","on ChapDownload_Block.headerDownload::" + error.toString());
								params.put("scene_reason", "5");
								ReportManager.report(ReportField.OPEN_BOOK, params);
							}
						}
					});
					break;
				}
			}
		});
		// The header is written to the book path, so the merge in the finish callback finds the
		// book file there.
		mHeaderHttpChannel.getUrlFile(url,mBookFileName);
	}
}
