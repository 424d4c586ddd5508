/*
 * Holds the single MsgConfig and drives periodic configuration fetching. init must run first,
 * since the other methods read msgConfig. enableAlarmChannel registers BroadcastReceiverRate for
 * the message action and arms the first alarm. Each broadcast then calls execute, which submits a
 * config fetch task and re-arms the alarm, until stopAlarmChannel tears this down.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 统一获取服务配置
 */
public class MsgChannelManager
{
	private static volatile MsgChannelManager instance;
	private MsgConfig msgConfig;
	private BroadcastReceiverRate rateReceiver;
	private boolean taskInit = false;

	private MsgChannelManager()
	{
	}

	public boolean isTaskInit()
	{
		return taskInit;
	}

	public void setTaskInit(boolean taskInit)
	{
		this.taskInit = taskInit;
	}

	/**
	 * Double-checked locking; the volatile field ensures a thread that sees a non-null instance
	 * also sees it fully constructed.
	 */
	public static MsgChannelManager getInstance()
	{
		if (instance == null)
		{
			synchronized (MsgChannelManager.class)
			{
				if (instance == null)
				{
					instance = new MsgChannelManager();
				}
			}
		}
		return instance;
	}

	public synchronized MsgConfig getMsgConfig()
	{
		return msgConfig;
	}

	public synchronized void init(Context context, MsgEventListener listener, String oldUserFlag)
	{
		msgConfig = new MsgConfig(context, listener, oldUserFlag);
		rateReceiver = new BroadcastReceiverRate();
	}
	
	/**
	 * 未指定老用户标记时按"N"处理
	 */
	public synchronized void init(Context context, MsgEventListener listener)
	{
		msgConfig = new MsgConfig(context, listener, "N");
		rateReceiver = new BroadcastReceiverRate();
	}

	/**
	 * 支持时间间隔
	 */
	public synchronized void enableAlarmChannel()
	{
		LOG.I("LOG", "----enableAlarmChannel-----");
		try
		{
			//监听消息广播
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(MsgConfig.MSG_ACTION);
			if (msgConfig != null && msgConfig.context != null)
			{
				msgConfig.context.registerReceiver(rateReceiver, iFilter);
				// The first alarm fires INTERVALMILLIS, one second, after enabling.
				msgConfig.registerReceiver(MsgConfig.INTERVALMILLIS);
			}
		} catch (Throwable e)
		{
			LOG.I("LOG", "----enableAlarmChannel-----Exception");
			LOG.e(e);
		}
	}

	/**
	 * 停止定时任务
	 */
	public synchronized void stopAlarmChannel()
	{
		// All three steps sit in one try. An exception, for example from unregistering a receiver
		// that was never registered, skips the remaining steps and is only logged.
		try
		{
			LOG.I("LOG", "----stopAlarmChannel-----");
			msgConfig.scheduler.shutdown();
			msgConfig.context.unregisterReceiver(rateReceiver);
			msgConfig.cancelAlarm();
		} catch (Exception e)
		{
			LOG.I("LOG", "----stopAlarmChannel-----Exception");
		}
	}

	public synchronized void execute()
	{
		submitConfigTask();
		// From KITKAT on the alarm is one-shot, so each run schedules the next one five minutes
		// later; older versions use a repeating alarm instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			msgConfig.registerReceiver(MsgConfig.INTERVALMILLIS_MSG);
		}
	}

	public synchronized void submit(Task tasker)
	{
		attachLock(tasker);
		msgConfig.scheduler.submitIfUnlocked(tasker);
	}

	final void forwardEventMsg(int taskId, int interval, String version, String dataPath, String msg)
	{
		// Any server event clears the old-user flag, so later config fetches send N.
		msgConfig.disableOldUser();
		if (msgConfig.listener != null)
		{
			msgConfig.listener.onEventMsg(taskId, interval, version, dataPath, msg);
		}
	}

	final void forwardEventVersion(int taskId, String version, String dataPath, String oldMsg, String newMsg)
	{
		msgConfig.disableOldUser();
		if (msgConfig.listener != null)
		{
			msgConfig.listener.onEventVersion(taskId, version, dataPath, oldMsg, newMsg);
		}
	}

	private void submitConfigTask()
	{
		MsgTaskFetcher tasker = new MsgTaskFetcher(MsgConfig.MSG_TASK_ID_CONFIG, msgConfig.oldUserFlag);
		submit(tasker);
	}

	private void attachLock(Task tasker)
	{
		if (tasker != null)
		{
			// Tasks with the same id share one lock taken from the scheduler's pool.
			ReentrantLock lock = msgConfig.scheduler.getOrCreateLock(tasker.getId());
			tasker.setLock(lock);
		}
	}

}
