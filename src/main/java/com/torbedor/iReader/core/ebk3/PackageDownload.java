/*
 * Downloads a zip package holding a range of a book's chapters, unpacks each entry into its
 * chapter file, and keeps the book file and the reader in step through PackDownloadManager. init
 * builds the request URL with the book id and 1-based chapter bounds. onFinish unzips, deletes the
 * zip, opens the requested chapter when the book file exists, fetches the header file when it does
 * not, and asks PackDownloadManager for the next package. That continuation stops once an "end"
 * entry appears, the range is covered or unzipping fails. mNextStartChapId advances as entries are
 * unpacked and is read back through getNextStartChapId, while downloadClose clears isOpen so no
 * chapter is opened afterwards.
 */
package com.torbedor.iReader.core.ebk3;

import android.support.v4.util.ArrayMap;

import report.EpubFileChecker;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.BookshelfManager;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PackageDownload extends Download
{

	/**
	 * Size of the buffer used to copy each zip entry to its chapter file.
	 */
	public static final int BUF_SIZE = 8192;

	// 书籍地址
	private String mBookFullPath;
	private int mBookID;
	private int mStartChapID;//start章节
	private int mEndChapID;
	private String mDownURLSite;
	private HttpChannel mHeaderHttpChannel;
	/**
	 * Checked in append; downloadClose clears it so finished packages no longer open the chapter.
	 */
	private boolean isOpen = true;
	private boolean isExistFile = false;
	private boolean isPackDownSuccess= false;
	/**
	 * Set by unzip when the package contains an entry named "end", which stops the continuation in
	 * onFinish.
	 */
	private boolean isPackDownLoadEnd= false;
	
	/**
	 * Highest 0-based chapter unpacked so far; it only grows, starting from the start chapter.
	 */
	private int mNextStartChapId;//后台下载下一次start章节
	/**
	 * The chapter the reader asked for; the package task key is derived from it.
	 */
	private int mOpenBookChapID;

	public PackageDownload()
	{

	}

	public void init(int bookId, int openBookChapId, int startChapID, int endChapID, String downLoadURL, String bookFullpath, String packagePathName)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("bookId=" + bookId);
		// The server gets 1-based ids: chapters 0 to 9 are sent as startChapID=1&endChapID=10.
		buf.append("&startChapID=" + (startChapID + 1));
		buf.append("&endChapID=" + (endChapID + 1));
		String url = downLoadURL;
		// A URL that already has a query gets "&", otherwise "?" starts one.
		if (downLoadURL.indexOf("?") > 0)
		{
			url = downLoadURL + "&" + buf.toString();
		} else
		{
			url = downLoadURL + "?" + buf.toString();
		}

		super.init(URL.appendURLParam(url), packagePathName, 0, true);
		
		mOpenBookChapID = openBookChapId;
		isPackDownLoadEnd=false;
		mDownURLSite=downLoadURL;
		mBookID = bookId;
		mStartChapID = startChapID;
		mEndChapID = endChapID;
		mBookFullPath = bookFullpath;
		mNextStartChapId=mStartChapID;

		LOG.I("LOG", "LOG PackPath startChapID:" + startChapID + " endChapID:" + endChapID + " " + packagePathName);

		// Deletes any earlier package file at the target path.
		FILE.delete(packagePathName);
	}

	@Override
	public void cancel()
	{
		// Besides the main download, it stops the header channel, deletes its partial file and
		// drops the package task keyed by the open chapter.
		super.cancel();
		if (mHeaderHttpChannel != null)
		{
			mHeaderHttpChannel.cancel();
			mHeaderHttpChannel.deleteFile();
			mHeaderHttpChannel = null;
		}
		String packagePathName=PATH.getPACKPathName(mBookID,mOpenBookChapID);
		PackDownloadManager.getInstance().removeTask(packagePathName);
		PackDownloadManager.getInstance().cancelDownloadTask();
	}
	
	@Override
	protected void onError() {
		super.onError();
		String packagePathName=PATH.getPACKPathName(mBookID,mOpenBookChapID );
		PackDownloadManager.getInstance().removeTask(packagePathName);
		APP.sendEmptyMessage(119);
	}

	@Override
	protected void onFinish()
	{
		// 完成移除任务
		PackDownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
		// Unzip runs before the zip is deleted, and its result decides below whether another
		// package is requested.
		isPackDownSuccess=unzip(mDownloadInfo.filePathName, PATH.getChapDir(), mBookID);
		isExistFile=FILE.isExist(mBookFullPath);
		// 解压结束
		FILE.delete(mDownloadInfo.filePathName);

		String chapPath= PATH.getChapPathName(mBookID, mOpenBookChapID);
		// The chapter is opened only when this package began at the chapter the reader asked for
		// and both files exist.
		if (isExistFile&&FILE.isExist(chapPath) && mStartChapID==mOpenBookChapID)
		{
			append(chapPath);
		}
		
		// A non-null header channel means a header fetch is already running, so it is not started
		// twice.
		if(!isExistFile&&mHeaderHttpChannel==null){
			headerDownload();
		}

		// Continues while no "end" entry was seen and unpacking succeeded, e.g. next start 19
		// below end 50 requests another package; otherwise the task is removed.
		if(!isPackDownLoadEnd&&mNextStartChapId<mEndChapID&&isPackDownSuccess){
			PackDownloadManager.getInstance().startNextPackagetTask(this);
			
		}else{
			String packagePathName=PATH.getPACKPathName(mBookID,mOpenBookChapID);
			PackDownloadManager.getInstance().removeTask(packagePathName);
		}

	}
	

	/**
	 * Synchronized because both onFinish and the header callback can call it.
	 */
	private synchronized void append(String chapPath)
	{
		if (chapPath==null || chapPath.equals(""))
			return;
		if(isOpen){
			PackDownloadManager.getInstance().openBookChap(mBookFullPath, PATH.getChapPathName(mBookID, mOpenBookChapID), mBookID, mOpenBookChapID);			
		}
	}

	/*
	 * 下载序列文件
	 */
	private void headerDownload()
	{
		String url = URL.appendURLParam(URL.URL_HEADER_DOWNLOAD+mBookID);
		mHeaderHttpChannel = new HttpChannel();
		// The start chapter id rides along on the header channel as its added data.
		mHeaderHttpChannel.setAddedData(String.valueOf(mStartChapID));
		mHeaderHttpChannel.setOnHttpEventListener(new HttpEventListener()
		{
			@Override
			public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object obj)
			{
				switch(eventType)
				{
				case HttpConstants.EVENT_ON_ERROR:
					// A header failure marks the package as failed and clears every package task
					// before the error path runs.
					isPackDownSuccess=false;
					PackDownloadManager.getInstance().removeAllTask();
					PackageDownload.this.onError();
					mHeaderHttpChannel = null;
					break;
					
				case HttpConstants.EVENT_ON_FINISH_FILE:
					String chapPath= PATH.getChapPathName(mBookID, mOpenBookChapID);
					boolean isChapExist=FILE.isExist(chapPath);
					isExistFile=FILE.isExist(mBookFullPath);
					// The merge runs only once both the chapter and the book file are present.
					if(isChapExist&&isExistFile){
						ZLError error = new ZLError();
						boolean append =  core.appendChapFile(mBookFullPath, chapPath, mBookID,error);
						if(EpubFileChecker.shouldCollect(mBookFullPath) && !append && error.code != 205){
							ArrayMap<String, String> params = new ArrayMap<String, String>();
							params.put("book_id", mBookID + "");
							params.put("bookPath", mBookFullPath);
							String path = chapPath;
							if (FILE.isExist(path + ".error")) {
								path += ".error";
							}
							params.put("chapPath", path);
							params.put("scene_reason_code", error.code+"");
							params.put("error_msg","on PackageDownload.headerDownload::" + error.toString());
							params.put("scene_reason", "5");
							ReportManager.report(ReportField.OPEN_BOOK, params);
						}
						append(isChapExist?chapPath:"");
					}
					// Cleared on both events so a later onFinish may fetch the header again.
					mHeaderHttpChannel = null;
					break;
				}
			}
		});
		mHeaderHttpChannel.getUrlFile(url,mBookFullPath);
	}

	public int getBookID()
	{
		return mBookID;
	}

	public int getOpenBookChapID()
	{
		return mOpenBookChapID;
	}

	public String getDownURLSite()
	{
		return mDownURLSite;
	}

	public int getNextStartChapId()
	{
		return mNextStartChapId;
	}

	public int getStartChapID()
	{
		return mStartChapID;
	}

	public int getEndChapID()
	{
		return mEndChapID;
	}

	public String getBookFullPath()
	{
		return mBookFullPath;
	}

	/*
	 * 解压文件"打包"下载使用
	 */
	public boolean unzip(String zipFileString, String physicalRoot, int bookId)
	{
		// True means no exception so far; the method returns true only if that holds and at least
		// one chapter entry was processed.
		boolean exceptionHappen = true;
		boolean globalFind = false;

		ZipInputStream inZip = null;
		byte[] buffer = new byte[BUF_SIZE];
		try
		{
			File zipFile = new File(zipFileString);
			FileInputStream fileIn = new FileInputStream(zipFile);
			inZip = new ZipInputStream(fileIn);
			ZipEntry zipEntry = null;
			String szName = "";

			while ((zipEntry = inZip.getNextEntry()) != null)
			{
				szName = zipEntry.getName();
				// The "end" marker only sets the flag and is not written to disk.
				if (szName.equalsIgnoreCase("end"))
				{
					isPackDownLoadEnd=true;
					continue;
				}
				
				if (!physicalRoot.endsWith("/"))
					physicalRoot += File.separator;
				
				// Entry names take the form bookId_chapId.cap: "123_8.cap" gives book 123, chapter
				// 8, stored as chapter 7.
				String[] temps = szName.split("_");
				int tempBookId = Integer.parseInt(temps[0]);
				int tempChapId = Integer.parseInt(temps[1].substring(0,temps[1].indexOf(".cap")));
				if(tempChapId-1>=mNextStartChapId){
					mNextStartChapId=tempChapId-1;
					
				}
				//放入章节中的ID是接口传入ID的上一张
				String chapPathName = PATH.getChapPathName(tempBookId, tempChapId-1);
				LOG.I("LOG", "UNZIP chapPathTmp:" + chapPathName +" isPackDownLoadEnd:"+isPackDownLoadEnd);
				File file = null;
				FileOutputStream fileOut = null;
				try
				{
					file = new File(chapPathName);
					if (!zipEntry.isDirectory())
					{
						if (!file.exists())
						{
							// 创建文件父目录
							file.getParentFile().mkdirs();
							file.createNewFile();
						}
						// An existing chapter file is overwritten with the entry's bytes.
						fileOut = new FileOutputStream(file);
						int readedBytes = 0;
						while ((readedBytes = inZip.read(buffer, 0, BUF_SIZE)) != -1)
						{
							fileOut.write(buffer, 0, readedBytes);
						}
						fileOut.close();
					} else
					{
						if (!file.exists() && !file.mkdirs())
							LOG.E("LOG", "unzipFile mkDirs Fail");
					}
					globalFind = true;
				} catch (IOException ex)
				{
					ex.printStackTrace();
					// A partly written chapter file is deleted and unpacking stops, so the whole
					// call returns false.
					if (file != null && file.exists())
						file.delete();
					exceptionHappen = false;
					break;
				}
			}
			inZip.close();
			fileIn.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
			exceptionHappen = false;
		}
		return exceptionHappen && globalFind;
	}
	
	public void downloadClose()
	{
		isOpen=false;
	}

	@Override
	public void setURL(String url)
	{
		// Every URL set later gets the internal-book parameter for this book before it is passed
		// on.
		String newUrl = BookshelfManager.getInstance().appendInternalBookParam(url, mBookID);
		super.setURL(newUrl);
	}
	
	public boolean isOpen()
	{
		return isOpen;
	}

}
