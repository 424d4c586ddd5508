/*
 * Pre-caches chapters as a singleton on top of DownloadTaskManager. startTask either hands a
 * chapter straight to ChapDownloadManager or runs it here, and FeeManager.startFee is called with
 * code 7 only after a task is actually added. When the running count reaches getMAXExecNum,
 * requests are parked in an insertion-ordered waiting map keyed by chapter path, and
 * startNextWaitingTask later takes the oldest one. mNextCacheMaxNum and bookAutoOrder are shared
 * state that choose the route in startTask, and bookAutoOrder reflects only the book last passed
 * to setBookAutoOrder. All state-changing methods synchronize on the instance.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.DownloadTaskManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 预缓存任务管理类
 */
public class ChapCacheTaskManager extends DownloadTaskManager
{
	private static ChapCacheTaskManager instance;
	//预缓存
	public static final int CHACHE_FEE_MAX_NUM = 5;
	/**
	 * Only its zero value matters here: with zero and auto-order off, startTask skips caching and
	 * downloads directly.
	 */
	public int mNextCacheMaxNum = 0;
	private boolean bookAutoOrder = false;
	/**
	 * LinkedHashMap keeps insertion order, so the first key is always the oldest waiting request.
	 */
	private Map<String, ChapCacheDownload> cacheTasks = new LinkedHashMap<String, ChapCacheDownload>();

	private ChapCacheTaskManager()
	{
		//无要求预加载一章内容
		mNextCacheMaxNum = 1;
		bookAutoOrder = false;
		init();
	}

	public static ChapCacheTaskManager getInstance()
	{
		// The lock is taken on every call, so concurrent first calls still create exactly one
		// instance.
		synchronized (ChapCacheTaskManager.class)
		{
			if (instance == null)
				instance = new ChapCacheTaskManager();
		}
		return instance;
	}

	public synchronized void setBookAutoOrder(int bookID)
	{
		bookAutoOrder = FeeManager.isAutoOrder(bookID);
	}
	
	public synchronized boolean getBookAutoOrder()
	{
		return bookAutoOrder;
	}
	
	/**
	 * Returns the chapter path in every branch, whether the chapter was started, parked or
	 * skipped.
	 */
	public synchronized String startTask(int bookID, int chapID)
	{
		String path = PATH.getChapPathName(bookID, chapID);
		//章节已在正文下载任务中，直接返回
		if(ChapDownloadManager.getInstance().isHaveTask(path)) return path;
		// Drops any entry ChapDownloadManager has waiting for this path, so the chapter is not
		// also started from that queue.
		ChapDownloadManager.getInstance().clearWaitingTask(path);
		if (!bookAutoOrder && mNextCacheMaxNum == 0)
		{
			ChapDownloadManager.getInstance().startTask(bookID, chapID, 1);
		}
		else if (!FILE.isExist(path) && !isHaveTask(path))
		{
			if (getTaskCount() < getMAXExecNum())
			{
				// 如果任务添加至等待队列，移除，重新添加
				if(cacheTasks.containsKey(path))
				{
					ChapCacheDownload down = cacheTasks.remove(path);
					if (down != null)
					{
						int bookId = down.getBookId();
						int chapId = down.getChapId();						
						addTask(down);
						FeeManager.getInstance().startFee(ChapDownloadManager.getInstance().getChapFeeURL(bookId, chapId) , path, 7);
					}
				}else
				{
					// The fee call runs only if addCacheTask accepted the task, so an existing
					// file or a running task triggers no fee.
					if(addCacheTask(bookID, chapID, "", null))
					{
		   				FeeManager.getInstance().startFee(ChapDownloadManager.getInstance().getChapFeeURL(bookID, chapID) , path, 7);
					}
				}
			}
			else
			{
				// 当前队列正在下载的数量
				if (!cacheTasks.containsKey(path))
				{
					ChapCacheDownload down = new ChapCacheDownload();
					// Parked only while the file is still missing; the containsKey check above
					// keeps duplicates out of the queue.
					if(!FILE.isExist(path))
					{
						down.init(bookID, chapID, "", path);
						// 添加至等待队列
						cacheTasks.put(path, down);
					}
				}
			}
		}
		return path;
	}
	
	public synchronized void setNextCacheChapMaxNum(int maxNum)
	{
		// The value is stored before clamping, so 0 clears the queue and 7 ends up as 5; negative
		// values are kept as given.
		mNextCacheMaxNum = maxNum;
		//停止缓存，清空等待队列
		if (mNextCacheMaxNum == 0)
		{
			clearCacheWaitingTasks();
		}
		if (mNextCacheMaxNum > CHACHE_FEE_MAX_NUM)
			mNextCacheMaxNum = CHACHE_FEE_MAX_NUM;
	}

	public synchronized int getNextCacheChapMaxNum()
	{
		return mNextCacheMaxNum;
	}
	
	public synchronized void startNextWaitingTask()
	{
		if(!cacheTasks.isEmpty())
		{
			if (getTaskCount() >= getMAXExecNum())
			{
				// 当前队列正在下载的数量
				LOG.I("chap", "runing count:" + getTaskCount());
			}else
			{
				// Takes the oldest waiting path; the entry stays in the map here.
				String path = cacheTasks.keySet().iterator().next();
				ChapCacheDownload down = cacheTasks.get(path);				
				if (down != null && !isHaveTask(down.mDownloadInfo.filePathName))
				{
					int bookId = down.getBookId();
					int chapId = down.getChapId();
					// Auto-order is read fresh for the queued book instead of the bookAutoOrder
					// field; if it is off or the add fails, the chapter goes to
					// ChapDownloadManager.
					if(FeeManager.isAutoOrder(bookId) && addCacheTask(bookId, chapId, "", null))
					{
						// 自动订阅直接下载
						FeeManager.getInstance().startFee(ChapDownloadManager.getInstance().getChapFeeURL(bookId, chapId) , path, 7);
					}else
					{
						// 其他为预缓存
						ChapDownloadManager.getInstance().startTask(bookId, chapId, 1);
					}
				}
			}
		}
	}
	
	@Override
	public synchronized void removeTask(String file)
	{
		// Also drops the waiting entry so a removed path cannot be started again from the queue.
		super.removeTask(file);
		// 如果是任务缓存
		if (cacheTasks.containsKey(file))
		{
			cacheTasks.remove(file);
		}
	}
	
	/**
	 * Returns true only when the chapter file is absent, no task runs for that path and addTask
	 * accepts it; both callers already hold the instance lock.
	 */
	private boolean addCacheTask(int bookID, int chapID, String downloadURL, String ebk3PathName)
	{
		String path = PATH.getChapPathName(bookID, chapID);
		//章节文件不存在且不在下载中才加入,避免下载重复
		if(!FILE.isExist(path))
		{
			ChapCacheDownload down = new ChapCacheDownload();
			down.init(bookID, chapID, downloadURL, path);
			if(!isHaveTask(path))
			{	
				return addTask(down);
			}	
		}
		return false;
	}
	
	@Override
	public synchronized void cancelTask(String filePathName)
	{
		super.cancelTask(filePathName);
		//如果在等待队列中则将其移除
		if(cacheTasks.containsKey(filePathName))
		{
			cacheTasks.remove(filePathName);
		}
	}

	public synchronized void clearCacheWaitingTasks()
	{
		// The waiting queue is emptied before running tasks are cancelled, so nothing queued is
		// started in between.
		cacheTasks.clear();
		cancelAllTask();
	}
}
