/*
 * Holds the shared state of the message channel: application context, alarm scheduling, the task
 * lock pool, listener and old-user flag, plus the task ids and JSON keys used by callers. Alarms
 * go through one broadcast PendingIntent for MSG_ACTION, so setting a new alarm replaces the
 * pending one and cancelAlarm removes it. Static helpers build the default task query and find
 * default tasks that have no stored file.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 服务配置
 */
public class MsgConfig
{
	final Context context;
	final AlarmManager alarmManager;
	final TaskLockPool scheduler;
	final ArrayList<Integer> pendingTaskIds;
	final Map<Integer, Integer> taskVersions;
	final PendingIntent alarmIntent;
	final MsgEventListener listener;
	String oldUserFlag;
	public static final String MSG_ACTION = "com.torbedor.iReader.msg";
	public static final int MSG_TASK_ID_INIT = 0;
	public static final int MSG_TASK_ID_APP_UPDATE = 1;
	public static final int MSG_TASK_ID_SHELF_MSG = 2;
	public static final int MSG_TASK_ID_SHELF_UPDATE = 3;
	public static final int MSG_TASK_ID_APPSPLASH = 4;
	public static final int MSG_TASK_ID_REDPOINT = 5;
	public static final int MSG_TASK_ID_DATA_COLLECTION = 6;
	public static final int MSG_TASK_ID_POPSHELF = 7;
	public static final int MSG_TASK_ID_SLIDE = 8;
	public static final int MSG_TASK_ID_THRIDPLATFORM = 9;
	public static final int MSG_TASK_ID_SENDBOOK = 10;
	public static final int MSG_TASK_ID_SHARE = 11;
	public static final int MSG_TASK_ID_BOOKSHELF = 12;
	public static final int MSG_TASK_ID_AUTO_APP = 13;
	public static final int MSG_TASK_ID_BOOK_UPDATE = 14;
	public static final int MSG_TASK_ID_DNS_CONFIG = 18;
	public static final int MSG_TASK_ID_EXPERIENCE_CONFIG = 19;
	public static final int MSG_TASK_ID_RECOMMEND_BOOK = 20;
	public static final int MSG_TASK_ID_DIGEST = 21;
	public static final int MSG_TASK_ID_PLUG_LIST = 24;
	public static final int MSG_TASK_ID_VERSIONCODE_UPDATE = 25;
	public static final int MSG_TASK_ID_CONFIG = 999;
	public static final String MSG_JSON_TASK = "task";
	public static final String MSG_JSON_VERSION = "version";
	public static final String MSG_JSON_DATA = "data";
	public static final String MSG_JSON_FLAG = "flag";
	public static final String MSG_JSON_MAA_SWITCH = "maaSwitch";
	public static final String MSG_JSON_PRETIME = "preTime";
	public static final String MSG_JSON_THIRDAD_SWITCH = "thirdAdSwitch";
	public static final String MSG_JSON_THIRDAD_TIMEOUT = "thirdAdTimeOut";
	public static final String MSG_JSON_THIRDAD_SCHEDULE = "7.7thirdAdShowTime";
	public static final String MSG_JSON_DATA_ROUTE = "route";
	public static final String MSG_JSON_INTERVAL = "interval";
	/**
	 * 二级书架头部推荐消息
	 */
	public static final String MSG_JSON_BKSH_HEAD_RECOMMEND = "shelfMsgSwitch";
	/**
	 * 评论maa目库替换增加开关
	 */
	public static final String MSG_JSON_EVENENDMAASWITH = "evenEndMaaSwith";

	/**
	 * Both values are milliseconds: INTERVALMILLIS is one second, and INTERVALMILLIS_MSG is 5 * 60
	 * * 1000 = 300000 ms.
	 */
	public static final int INTERVALMILLIS = 1000;							// 配置
	public static final int INTERVALMILLIS_MSG = 5 * 60 * 1000;			// 消息启动间隔(5分钟)
	/**
	 * Holds task ids 0, 1, 9 and 25, checked by isFirstEnterShouldGetMsg.
	 */
	private static ArrayList<Integer> firstEnterTaskIds;
	static
	{
		firstEnterTaskIds = new ArrayList<Integer>();
		firstEnterTaskIds.add(MSG_TASK_ID_INIT);
		firstEnterTaskIds.add(MSG_TASK_ID_APP_UPDATE);
		firstEnterTaskIds.add(MSG_TASK_ID_THRIDPLATFORM);
		firstEnterTaskIds.add(MSG_TASK_ID_VERSIONCODE_UPDATE);
	}

	public MsgConfig(Context context, MsgEventListener listener, String oldUserFlag)
	{
		// Keeps the application context so this long-lived object does not hold on to the caller's
		// context; receivers and alarms are registered against it.
		this.context = context.getApplicationContext();
		scheduler = new TaskLockPool();
		taskVersions = new ArrayMap<Integer, Integer>();
		alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(MSG_ACTION);
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each call, which
		// lets cancelAlarm and later alarms match it.
		alarmIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		this.listener = listener;
		this.oldUserFlag = oldUserFlag;
		pendingTaskIds = new ArrayList<Integer>();
		pendingTaskIds.add(MSG_TASK_ID_DATA_COLLECTION);
	}

	/**
	 * 注册闹钟，API 19及以上使用setExact，失败或更低版本时使用重复闹钟
	 */
	public void registerReceiver(long interval)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{// 4.4以上
			try
			{
				// setExact fires only once, at now plus interval, so the caller must re-arm it.
				alarmManager.setExact(AlarmManager.RTC,
						System.currentTimeMillis() + interval, alarmIntent);
			} catch (Throwable e)
			{
				e.printStackTrace();
				// If the exact alarm fails, falls back to the pre-KITKAT schedule, ignoring
				// interval: first after one second, then every five minutes.
				alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + INTERVALMILLIS,
						INTERVALMILLIS_MSG, alarmIntent);
			}
		}else
		{ // 4.4以下
			alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + INTERVALMILLIS,
					INTERVALMILLIS_MSG, alarmIntent);
		}
	}

	// 标记新用户
	public void disableOldUser()
	{
		// Set to N once any server event is forwarded, so a user counts as old only until then.
		oldUserFlag = "N";
	}

	public void cancelAlarm()
	{
		alarmManager.cancel(alarmIntent);
	}

	/**
	 * 缺失tasker id
	 */
	protected static Integer[] getMissingTaskIds()
	{
		int[] mTaskIds = defaultTaskIds();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < mTaskIds.length; i++)
		{
			// A default task counts as missing when TaskStorage has no file at its path.
			String path = TaskStorage.getInstance().getPath(String.valueOf(mTaskIds[i]));
			if (!FILE.isExist(path))
			{
				ids.add(mTaskIds[i]);
			}
		}
		// Returns null rather than an empty array when every default task has a file.
		return ids.isEmpty() ? null : ids.toArray(new Integer[ids.size()]);
	}

	protected static String buildTaskQueryString()
	{
		int[] mTaskIds = defaultTaskIds();
		StringBuilder sb = new StringBuilder();
		StringBuilder sbv = new StringBuilder();
		JSONObject dataJson = null;
		int length = mTaskIds == null ? 0 : mTaskIds.length;
		sb.append("tasks=");
		sbv.append("&versions=");
		boolean containPlugin = false;
		// Every task is sent with version 0, and the plugin list task triggers adding the default
		// plugin JSON.
		for (int j = 0; j < length; ++j)
		{
			if (mTaskIds[j] == MSG_TASK_ID_PLUG_LIST)
			{
				containPlugin = true;
			}
			sb.append(mTaskIds[j] + ",");
			sbv.append("0,");
		}
		if (containPlugin)
		{
			dataJson = PluginManager.getDefaultPluginJson();
		}
		String str = "";
		// Trims the trailing commas. With the default ids this gives
		// tasks=0,1,6,8,9,11,13,24,25&versions= followed by nine comma-separated zeros, plus
		// &data= and the JSON when PluginManager returns one.
		if (length > 0)
		{
			sb.deleteCharAt(sb.length() - 1);
			sbv.deleteCharAt(sbv.length() - 1);
			if (dataJson != null)
			{
				str = sb.toString() + sbv.toString() + "&data=" + dataJson.toString();
			} else
			{
				str = sb.toString() + sbv.toString();
			}
		}
		return str;
	}

	private static int[] defaultTaskIds()
	{
		// The nine ids sent in each config query; a new array is built on every call.
		int[] mTaskIds = new int[] {
				MSG_TASK_ID_INIT,
				MSG_TASK_ID_APP_UPDATE,
				MSG_TASK_ID_DATA_COLLECTION,
				MSG_TASK_ID_SLIDE,
				MSG_TASK_ID_THRIDPLATFORM,
				MSG_TASK_ID_SHARE,
				MSG_TASK_ID_AUTO_APP,
				MSG_TASK_ID_PLUG_LIST,
				MSG_TASK_ID_VERSIONCODE_UPDATE
		};
		return mTaskIds;
	}

	public static boolean isFirstEnterShouldGetMsg(int id)
	{
		return firstEnterTaskIds.contains(id);
	}
}
