/*
 * Holds one polling task's schedule and payload and runs it under a per-task lock given through
 * setLock. Each run checks whether the interval has passed, saves the task state as JSON through
 * TaskStorage, and passes the payload and its storage path to MsgChannelManager when due. On the
 * HTTP route the payload is first fetched from the URL held in taskInfo.
 */
package com.torbedor.iReader.Platform.msg.channel;

import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class Task implements Runnable {
	protected int taskId;
	/**
	 * Polling interval in seconds; isDue multiplies it by 1000 before comparing it with
	 * millisecond times.
	 */
	protected long interval;
	protected long lastRunTime;
	protected boolean enabled;
	protected String version;
	protected String taskInfo;
	protected int route;
	
	/**
	 * 数据来源：0本地  1http
	 */
	private static final int DATA_ROUTE_LOCAL = 0;
	private static final int DATA_ROUTE_HTTP = 1;	
	
	private ReentrantLock lock;

    public Task(int taskerId) {
        taskId = taskerId;
    }

	public void init(long preStartTime, long interval, boolean isEnable, String taskVersion, String taskInfor, int dataRoute) {
		this.lastRunTime = preStartTime; // 任务最后一次执行的时间
		this.interval = interval; // 轮询间隔
		enabled = isEnable; // 是否启用
		version = taskVersion; //版本号
		taskInfo = taskInfor; //任务信息
		route = dataRoute; //数据来源
	}

    public int getId() {
        return taskId;
    }

    public ReentrantLock getLock() {
        return lock;
    }

    public void setLock(ReentrantLock lock) {
        this.lock = lock;
    }

    @Override
	public void run() {
		// Without a lock from setLock, run does nothing.
		if(lock != null) {
			lock.lock();
            execute();
            lock.unlock();
		}
	}
	
	protected String toJson() {
		String res = "";
		try {
			JSONObject object = new JSONObject();
			object.put("task", taskId);
			object.put("interval", interval);
			object.put("version", version);
			object.put("preTime", lastRunTime);
			object.put("flag", enabled ? "Y" : "N");
			object.put("data", taskInfo);
			res = object.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * 记录最后一次执行时间
	 */
	protected void recordRun() {
		long currTime = System.currentTimeMillis();
		this.lastRunTime = currTime;
		String json = toJson();
		TaskStorage.getInstance().save(String.valueOf(taskId), json);
	}
	
	protected boolean isDue() {
		// Due only when strictly more than interval seconds have passed and the task is enabled;
		// e.g. interval 60, lastRunTime 1,000,000 and now 1,060,001 give a delta of 60,001 ms,
		// which exceeds 60,000, so the task is due.
		long deltaTime = System.currentTimeMillis() - lastRunTime;
		return (deltaTime > interval * 1000 && enabled);
	}
	
	public void execute(){
		// The due check must come before recordRun, which moves lastRunTime to now and would make
		// the task look not due.
		boolean execute = isDue();
		switch (route) {
		case DATA_ROUTE_LOCAL:
			// The run time is saved on every local execution, whether or not the message is
			// forwarded.
			recordRun();
			if(execute) {
				MsgChannelManager.getInstance().forwardEventMsg(taskId, (int)interval, version, TaskStorage.getInstance().getPath(String.valueOf(taskId)), taskInfo);
			}
			break;
		case DATA_ROUTE_HTTP:
			fetchFromUrl();
			break;
		}
	}
	
	/**
	 * 获取url数据
	 */
	private void fetchFromUrl() {
		if(StringUtil.isEmptyNull(taskInfo)) {
			return;
		}
		String url = taskInfo;
		HttpChannel httpChannel = new HttpChannel();
		httpChannel.setOnHttpEventListener(new HttpEventListener(){
			@Override
			public void onHttpEvent(BaseHttpRequest client, int event, Object o) {
				switch (event) {
					case HttpConstants.EVENT_ON_FINISH_STRING:
						if(o != null) {
							taskInfo = (String)o;
							// The fetched text replaces the URL and the route becomes local, so
							// later executions reuse that text instead of fetching again.
							route = DATA_ROUTE_LOCAL;
							boolean execute = isDue();
							recordRun();
							if(execute) {
								MsgChannelManager.getInstance().forwardEventMsg(taskId, (int)interval, version, TaskStorage.getInstance().getPath(String.valueOf(taskId)), taskInfo);
							}
						}
						break;
	
					default:
						break;
				}
			}});
		httpChannel.getUrlString(url);
	}
}
