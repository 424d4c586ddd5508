/*
 * Holds a singleton, insertion-ordered table of offline zip downloads, one per book, keyed by the
 * chapter directory plus the book id and ".z". addTask only registers a download; startTask
 * deletes any old zip at that path and starts the registered one; cancel stops and drops an entry,
 * then starts whichever entry is now first. All table methods are synchronized on the instance.
 */
package com.torbedor.iReader.core.ebk3;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * 离线下载zip
 */
public final class ChapZipDownloadManager
{
	private LinkedHashMap<String, ChapCacheZipDownload> zipTasks = new LinkedHashMap<String, ChapCacheZipDownload>();

	private static ChapZipDownloadManager instance;

	public static ChapZipDownloadManager getInstance()
	{
		if (instance == null)
		{
			synchronized (ChapZipDownloadManager.class)
			{
				instance = new ChapZipDownloadManager();
			}
		}
		return instance;
	}

	private ChapZipDownloadManager()
	{

	}

	public synchronized void addTask(int bookId, String downLoadURL)
	{
		if (!TextUtils.isEmpty(downLoadURL))
		{
			// For book 123 the key and target file are the chapter directory followed by "123.z".
			String mPathZip = PATH.getChapDir() +bookId + ".z";
			// A second add for the same book is ignored and the first URL is kept.
			if (!zipTasks.containsKey(mPathZip))
			{
				ChapCacheZipDownload zipDownLoad = new ChapCacheZipDownload();
				zipDownLoad.init(downLoadURL, mPathZip, 0, true);
				zipTasks.put(mPathZip, zipDownLoad);
			}
		}
	}

	public synchronized void startTask(int bookId)
	{
		// A book id of 0 is ignored.
		if (bookId != 0)
		{
			String mPathZip = PATH.getChapDir() +bookId + ".z";
			// The old zip is deleted even when no download is registered for this book.
			FILE.delete(mPathZip);
			ChapCacheZipDownload zipDownLoad = zipTasks.get(mPathZip);
			if (zipDownLoad != null)
			{
				zipDownLoad.start();
			}
		}
	}

	public synchronized void cancel(String filePath)
	{
		if (!TextUtils.isEmpty(filePath))
		{
			ChapCacheZipDownload zipDownLoad = zipTasks.get(filePath);
			if (zipDownLoad != null)
			{
				zipDownLoad.cancel();
			}
			// The entry is removed even if it held no download, and the next task starts either
			// way.
			zipTasks.remove(filePath);
			startNextTask();
		}
	}

	public synchronized void remove(String filePath)
	{
		// Unlike cancel, this neither stops the download nor starts another one.
		if (!TextUtils.isEmpty(filePath) && zipTasks.containsKey(filePath))
		{
			zipTasks.remove(filePath);
		}
	}

	public synchronized void startNextTask()
	{
		if (!zipTasks.isEmpty())
		{
			// Only the first entry in insertion order is started; the loop breaks after one.
			Iterator<Map.Entry<String, ChapCacheZipDownload>> iterator = zipTasks.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, ChapCacheZipDownload> entry = iterator.next();
				entry.getValue().start();
				break;
			}
		}
	}
}
