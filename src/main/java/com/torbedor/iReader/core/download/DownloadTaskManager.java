/*
 * Keeps download tasks in a concurrent map keyed by target file path and drives them by the status
 * code in each task's DOWNLOAD_INFO. Status 1 counts as running, 2 as paused and 3 as waiting. At
 * most getMAXExecNum tasks (one) may run, so changeTaskStatus queues a resumed task when another
 * is running, and startWaitingTask promotes one waiting task when the slot frees. init must be
 * called first: until then addTask fails and lookups return null, false or zero.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.LOG;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadTaskManager
{ // 下载队列管理
	/**
	 * True only while pauseAll loops, so any startWaitingTask call made in that window starts
	 * nothing.
	 */
	private boolean                                paused; // 下载暂停标志
	private ConcurrentHashMap<String, Download> tasks;  // 下载队列

	public void init()
	{
		if (tasks == null)
		{
			tasks = new ConcurrentHashMap<String, Download>();
			paused = false;
		}
	}

	public synchronized boolean addTask(Download task)
	{
		if(task == null || task.mDownloadInfo == null){
			return false;
		}		
		
		if (task.mDownloadInfo.filePathName == null || tasks == null)
			return false;
		
		// A task with the same file path replaces the earlier one without cancelling it.
		tasks.put(task.mDownloadInfo.filePathName, task);
		return true;
	}
	
	public void setTaskURL(String filePathName, String URL){
		Download task = get(filePathName);
		if (task != null)
		{
			task.setURL(URL);
		}
	}
	
	public void startTask(String filePathName){
		Download task = get(filePathName);
		if (task != null)
		{
			task.start();
		}		
	}

	public synchronized Download get(String filePathName)
	{
		if (tasks == null)
			return null;
		return tasks.get(filePathName);
	}

	/**
	 * A null URL keeps the task's current URL; an empty one is still set, unlike in saveTask.
	 */
	public void startTask(String filePathName, String URL)
	{
		Download task = get(filePathName);
		if (task != null)
		{
			if (URL != null)
			{
				task.setURL(URL);
			}
			task.start();
		}
	}

	public void pauseTask(String filePathName)
	{
		Download task = get(filePathName);
		if (task != null)
		{
			task.pause();
		}
	}

	public void waitingTask(String filePathName)
	{
		Download task = get(filePathName);

		if (task != null)
		{
			task.waiting();
		}
	}

	public void cancelTask(String filePathName)
	{
		Download task = null;
		// The fee is cancelled and the entry removed under the lock, but cancel runs outside it.
		synchronized (this)
		{
			FeeManager.getInstance().cancelFee(filePathName);//停止下载时 取消支付
			if (tasks != null)
			{
				task = tasks.get(filePathName);
				tasks.remove(filePathName);
			}
		}
		if (task != null)
		{
			task.cancel();
		}
	}

	public synchronized void cancelAllTask()
	{
		if (tasks != null)
		{
			Set<String> keys = tasks.keySet();
			for (String key : keys)
			{
				Download task = tasks.get(key);
				if (task != null)
				{
					task.cancel();
				}
			}
			// Every task is cancelled before the map is cleared, all under the manager lock.
			tasks.clear();
		}
	}

	/**
	 * Drops the entry without cancelling the task.
	 */
	public synchronized void removeTask(String filePathName)
	{
		if (tasks != null)
		{
			tasks.remove(filePathName);
		}
	}

	public synchronized void removeAllTask()
	{
		if (tasks != null)
		{
			tasks.clear();
		}
	}

	public void pauseAll()
	{
		paused = true;

		if (tasks != null)
		{
			Set<String> keys = tasks.keySet();

			for (String key : keys)
			{
				Download task = get(key);
				if (task != null && task.mDownloadInfo != null)
				{
					// Tasks in status 2 or 4 are left untouched; all others are paused.
					if (task.mDownloadInfo.downloadStatus != 2
							&& task.mDownloadInfo.downloadStatus != 4)
					{
						task.pause();
					}
				}
			}
		}

		paused = false;
	}

	public DOWNLOAD_INFO getDownloadInfo(String filePathName)
	{
		Download task = get(filePathName);

		if (task != null)
		{
			return task.mDownloadInfo;
		}

		return null;
	}

	public void saveTask(String filePathName)
	{
		Download task = get(filePathName);

		if (task != null)
		{
			task.save();
		}
	}

	public void saveTask(String filePathName, String URL)
	{
		Download task = get(filePathName);

		if (task != null)
		{
			// A null or empty URL keeps the task's current one.
			if (URL != null && !URL.equals(""))
			{
				task.setURL(URL);
			}
			task.save();
		}
	}

	public synchronized boolean isHaveTask(String filePathName)
	{
		if (tasks == null)
			return false;

		return tasks.get(filePathName) != null;
	}

	public boolean isTaskRun(String filePathName)
	{
		Download task = get(filePathName);

		if (task != null)
		{
			return task.mDownloadInfo.downloadStatus == 1;
		}
		return false;
	}

	public boolean isTaskPause(String filePathName)
	{
		Download task = get(filePathName);

		if (task != null)
		{
			return task.mDownloadInfo.downloadStatus == 2;
		}

		return false;
	}

	public boolean isTaskWaiting(String filePathName)
	{
		Download task = get(filePathName);

		if (task != null)
		{
			return task.mDownloadInfo.downloadStatus == 3;
		}
		return false;
	}

	public synchronized int getTaskCount()
	{
		return (tasks == null) ? 0 : tasks.size();
	}

	public int getRunTaskCount()
	{
		int count = 0;
		if (tasks == null)
			return 0;

		Set<String> keys = tasks.keySet();

		for (String key : keys)
		{
			Download task = get(key);

			if (task != null && task.mDownloadInfo != null)
			{
				if (task.mDownloadInfo.downloadStatus == 1)
				{
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * Returns the first task in status 1 in map iteration order, which is not insertion order.
	 */
	public Download getRunTask()
	{
		if (tasks == null)
			return null;

		Set<String> keys = tasks.keySet();

		for (String key : keys)
		{
			Download task = get(key);

			if (task != null && task.mDownloadInfo != null)
			{
				if (task.mDownloadInfo.downloadStatus == 1)
				{
					return task;
				}
			}
		}

		return null;
	}

	/**
	 * One slot: while a task is in status 1, resumed or waiting tasks are not started.
	 */
	public int getMAXExecNum()
	{
		return 1;
	}

	public void changeTaskStatus(String filePathName)
	{
		Download task = get(filePathName);

		if (task != null)
		{
			int status = task.mDownloadInfo.downloadStatus;

			// Status 1 or 3 becomes paused; status 2 starts, or is set waiting when one task
			// already runs, since 1 >= getMAXExecNum.
			if (status == 1
					|| status == 3)
			{
				task.pause();
			} else if (status == 2)
			{
				if (getRunTaskCount() >= getMAXExecNum())
				{
					task.waiting();
				} else
				{
					task.start();
				}
			}

			LOG.I("ireader2", "changeTaskStatus end");
		}
	}

	public void startWaitingTask()
	{
		if (paused)
			return;
		if (getRunTaskCount() >= getMAXExecNum())
			return;
		if (tasks == null)
			return;

		Set<String> keys = tasks.keySet();

		// Starts at most one waiting task, the first one the map iteration yields.
		for (String key : keys)
		{
			Download task = get(key);

			if (task != null && task.mDownloadInfo != null)
			{
				if (task.mDownloadInfo.downloadStatus == 3)
				{ 
					task.start();
					return;
				}
			}
		}
	}
	
	/**
	 * Counts tasks whose "resourceId" param is an Integer equal to resourceId and whose status is
	 * 1 or 3; tasks without that param are skipped.
	 */
	public synchronized int getResourceTaskCount(int resourceId){
		int count = 0;
		
		if (tasks == null)
			return 0;
		Set<String> keys = tasks.keySet();
		Iterator<String> mIterator = keys.iterator();
		String key = null;
		Download task = null;
		while(mIterator.hasNext()){
			key = mIterator.next();
			task = tasks.get(key);
			if (task != null && task instanceof Download) {
				Object value = task.getParamByKey("resourceId");
				if (value != null && value instanceof Integer) {
					if (task != null && task.mDownloadInfo != null && (task.mDownloadInfo.downloadStatus == 1 || task.mDownloadInfo.downloadStatus == 3)) {
						if (((Integer)value).intValue() == resourceId) {
							count++;
						}
					}
				}
			}
		}

		return count;
	}
}
