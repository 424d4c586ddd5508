/*
 * Started service that runs the three intent actions AdManager sends: downloading a resource file,
 * fetching the ad schedule and posting log reports. Each request uses its own LoggingNetwork with
 * a listener callback. activeCount tracks requests in flight, and a handler checks it every 30
 * seconds: when nothing is active it stops the service and ends the process, otherwise it checks
 * again. Downloads write to a ".tmp" path listed in tmpFiles and are renamed on finish, which lets
 * repeated intents be skipped. A fetched schedule is written to the schedule file and announced by
 * broadcast.
 */
package com.torbedor.ad;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import ad.AdStorage;
import ad.DeviceUtils;
import ad.FileUtils;
import ad.LogUtil;

import app.net.log.LoggingNetwork;

import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.NetWork;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AdService extends Service {

	/**
	 * Message code for the periodic idle check.
	 */
	private static final int MSG_CHECK_ACTIVE = 10000;
	/**
	 * Number of sends for a report when the intent has no max_retry extra.
	 */
	private static final int DEFAULT_MAX_RETRY = 3;
	/**
	 * Delay between idle checks, in milliseconds.
	 */
	private static final int DELAY_MILLIS = 30000;
	
	private NetWork netInfo;

	private Handler handler;
	/**
	 * Incremented before each request and decremented in its error or finish callback, always
	 * through the synchronized helpers.
	 */
	private int     activeCount;
			
	/**
	 * A single thread, so queued downloads run one at a time.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();
	
	//临时文件列表
	private List<String> tmpFiles = new ArrayList<String>();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Storage is set up before any intent is handled. The handler must exist before
		// scheduleTimeout posts to it.
		initAdSdk();
		
		initNetwork();
		
		initHandler();
		
		scheduleTimeout();
		
		LogUtil.E("LOG", "AdService create");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
				
		if (intent != null) {
			String action = intent.getAction();
			
			if (action != null) {
				if (action.equals("com.torbedor.ad.download.resource")) {
					//下载广告资源
					downloadResource(intent);
				} else if (action.equals("com.torbedor.ad.update.adschedule")) {
					//更新广告方案
					updateSchedule(intent);
				} else if (action.equals("com.torbedor.ad.report.log")) {
					//上报运营日志
					reportLog(intent);
				}
			}
		}
		
		// After the system kills a sticky service it may restart it with a null intent, which the
		// null check above ignores.
		return START_STICKY;
	}
	
	private void downloadResource(Intent intent) {		
		// Type is 0 when the extra is missing.
		int    resType = intent.getIntExtra("type", 0);
		String resUrl  = intent.getStringExtra("url");
		
		if (!TextUtils.isEmpty(resUrl)) {
			final String file    = DeviceUtils.getAdResourceFileString(resUrl, resType);
			final String tmpFile = file + ".tmp";
			
			// Checked here so duplicates are not queued, and checked again inside the task because
			// an earlier queued task may already have started or finished the same file.
			if (!containsTmpFile(tmpFile) && !new File(file).exists()) {
				executor.execute(new Runnable() {
					public void run() {
						if (!containsTmpFile(tmpFile) && !new File(file).exists()) {
							//创建通道
							LoggingNetwork channel = new LoggingNetwork(netInfo);
							channel.setOnHttpEventListener(new HttpEventListener() {
								@Override
								public void onHttpEvent(BaseHttpRequest httpClient, int flagId, Object paramObj) {
									switch (flagId) {
									case HttpConstants.EVENT_ON_ERROR:
										decrementActive();
										removeTmpFile(tmpFile);
										break;
									case HttpConstants.EVENT_ON_FINISH_FILE:
										LogUtil.E("LOG", "downloaded ad file res");
										// The file is renamed only when the temp file exists. Both
										// outcomes release the counter and the temp entry so the
										// idle check can stop the service.
										if (FileUtils.isExist(tmpFile)) {
											FileUtils.rename(tmpFile, file);
										}
										decrementActive();
										removeTmpFile(tmpFile);
										break;
									}
								}
							});
							// The download is counted and marked before it starts, so the idle
							// check and duplicate checks already see it.
							incrementActive();
							addTmpFile(tmpFile);
							channel.getUrlFile(resUrl, tmpFile);
						}
					}
				});
			}
		}
	}
	
	//调度方案更新
	private void updateSchedule(Intent intent) {
		String adScheduleUrl = intent.getStringExtra("url");
		byte[] postData      = intent.getByteArrayExtra("data");
		
		if (!TextUtils.isEmpty(adScheduleUrl)) {
			// Resolved once and captured by the listener for the save.
			final String file    = DeviceUtils.getScheduleFileString(getApplicationContext());
			
			LoggingNetwork channel = new LoggingNetwork(netInfo);
			channel.setOnHttpEventListener(new HttpEventListener() {
				@Override
				public void onHttpEvent(BaseHttpRequest httpClient, int flagId, Object paramObj) {
					switch (flagId) {
					case HttpConstants.EVENT_ON_ERROR:
						decrementActive();
						break;
					case HttpConstants.EVENT_ON_FINISH_STRING:
						// The response is handled before the decrement, so the request still
						// counts as active while it is parsed and saved.
						handleSchedule((String)paramObj, file);
						decrementActive();
						break;
					}
				}
			});
			incrementActive();
			channel.getUrlString(adScheduleUrl, postData);
		}
	}
	
	//上传运营日志
	private void reportLog(Intent intent) {
		int    maxRetry  = intent.getIntExtra("max_retry", DEFAULT_MAX_RETRY);
		String reportUrl = intent.getStringExtra("url");
		byte[] postData  = intent.getByteArrayExtra("data");
		if (!TextUtils.isEmpty(reportUrl)) {
			// Skipped entirely when the network type is -1.
			if (netInfo.getNetWorkType() != -1) {
				sendReport(reportUrl, postData, maxRetry);
			}
		}
	}
	
	/**
	 * Each error starts a new attempt with one fewer retry. With 3, attempts run at 3, 2 and 1 and
	 * stop at 0, so at most three sends. The new attempt increments before the old one decrements,
	 * so activeCount does not drop to zero between retries.
	 */
	private void sendReport(final String reportUrl, final byte[] reportData, final int leftRetry) {
		if (leftRetry <= 0) {
			return;
		}
		
		LoggingNetwork channel = new LoggingNetwork(netInfo);
		channel.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(BaseHttpRequest httpClient, int flagId, Object paramObj) {
				switch (flagId) {
				case HttpConstants.EVENT_ON_ERROR:
					sendReport(reportUrl, reportData, leftRetry - 1);
					decrementActive();
					
					break ;
				case HttpConstants.EVENT_ON_FINISH_STRING:
					LogUtil.E("LOG", "report log success");
					decrementActive();
					break;
				}
			}
		});
		incrementActive();
		
		// Without data, the overload without a body is used.
		if (reportData != null) {
			channel.getUrlString(reportUrl, reportData);
		} else {
			channel.getUrlString(reportUrl);
		}
	}
		
	private void initAdSdk() {
		AdStorage.init(this);
	}
	
	private void initNetwork() {
		// The network type is read fresh from the application context on every call.
		netInfo = new NetWork() {
			@Override
			public int getNetWorkType() {
				return DeviceUtils.getNetworkType(getApplicationContext());
			}
		};
	}
	
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				int what = msg.what;
				switch (what) {
				case MSG_CHECK_ACTIVE:
					int activieCount = AdService.this.activeCount;
					// Stops and exits when no requests are counted; otherwise it re-arms the check
					// for another 30 seconds.
					if (activieCount <= 0) {
						stopSelf();
						System.exit(0);
					} else {
						scheduleTimeout();
					}
					break;
				default:
					break;
				}
			}
		};
	}
	
	private void scheduleTimeout() {
		handler.sendEmptyMessageDelayed(MSG_CHECK_ACTIVE, DELAY_MILLIS);
	}
	
	//处理下发的ad方案
	private void handleSchedule(String schedule, final String file) {
		// Only code 0 is handled. With body.route 0 the response itself is saved; with route 1,
		// body.data is a URL whose response is saved. For example, {"code":0,"body":{"route":0}}
		// is written as is. Other codes or routes are ignored, and JSON errors are swallowed.
		if (!TextUtils.isEmpty(schedule)) {
			try {
				JSONObject rootObj = new JSONObject(schedule);
				int code = rootObj.getInt("code");
				if (code == 0) {
					JSONObject contenObj = rootObj.getJSONObject("body");
					if (contenObj != null) {
						int route = contenObj.getInt("route");
						LogUtil.E("LOG", "route:" + route);
						if (route == 0) {
							saveSchedule(schedule, file);
						} else if (route == 1) {
							String url = contenObj.getString("data");
							if (!TextUtils.isEmpty(url)) {
								LoggingNetwork channel = new LoggingNetwork(netInfo);
								channel.setOnHttpEventListener(new HttpEventListener() {
									@Override
									public void onHttpEvent(BaseHttpRequest httpClient, int flagId, Object paramObj) {
										switch (flagId) {
										case HttpConstants.EVENT_ON_FINISH_STRING:
											saveSchedule((String) paramObj, file);
											break;
										}
									}
								});
								channel.getUrlString(url);
							}
						}
					}
				}
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Writes the UTF-8 bytes to the file, then broadcasts the update. If encoding or writing
	 * throws, no broadcast is sent.
	 */
	private void saveSchedule(String schedule, String file) {
		try {
			LogUtil.I("LOG", "newSchedule:" + schedule);
			byte[] data = schedule.getBytes("utf-8");
			FileUtils.writeFile(data, file);
			
			//发出广播
			sendBroadcast(new Intent("com.torbedor.ad.schedule.updated"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Locks on the service instance, the same lock the tmpFiles helpers use.
	 */
	private synchronized void incrementActive() {
		activeCount++;
	}
	
	private synchronized void decrementActive() {
		activeCount--;
	}
	
	private synchronized void addTmpFile(String file) {
		tmpFiles.add(file);
	}
	
	private synchronized void removeTmpFile(String file) {
		tmpFiles.remove(file);
	}
	
	private synchronized boolean containsTmpFile(String file) {
		return tmpFiles.contains(file);
	}
}
