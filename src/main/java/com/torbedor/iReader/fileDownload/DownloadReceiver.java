/*
 * Receives the app's download broadcasts and relays them two ways: as a JSON status to one
 * registered listener, and to the currently attached web view through JsBridge. It is a lazily
 * created singleton, and registering and unregistering both act on that shared instance. The web
 * view is held weakly and replaced by switchWebView, so a closed page is not kept alive here.
 * Listener access is synchronized, and progress updates to the listener are throttled through
 * lastUpdateTime.
 */
package com.torbedor.iReader.fileDownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;

import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.StringUtil;

import java.lang.ref.WeakReference;

import app.jsbridge.JsBridge;

import org.json.JSONObject;

public class DownloadReceiver extends BroadcastReceiver{
	/**
	 * Created once by getIntance; register and unregister both pass this field to the Context
	 * rather than this.
	 */
	private static DownloadReceiver instance;
	private DownloadStatusListener callback;
	private WeakReference<CustomWebView> webViewRef = null;
	/**
	 * Uptime in milliseconds of the last progress status sent to the listener; only Change actions
	 * read or update it.
	 */
	protected long lastUpdateTime;
	
	private DownloadReceiver() {
	}

	/**
	 * Creates the instance on first call with a second check inside the lock, so two threads
	 * cannot both construct it; the inner else returns the same object the final return would.
	 */
	public final static DownloadReceiver getIntance() {
		if (instance == null) {
			synchronized (DownloadReceiver.class) {
				if (instance == null) {
					instance = new DownloadReceiver();
				}else{
					return instance;
				}
			}
		}
		return instance;
	}

	public synchronized void setIBookDownloadStatusCallback(DownloadStatusListener listener){
		this.callback = listener;
	}
	
	private synchronized DownloadStatusListener getCallback() {
		return this.callback;
	}
	
	public void switchWebView(CustomWebView webView) {
		webViewRef = new WeakReference<CustomWebView>(webView);
	}

	/**
	 * Listens for all eight download actions; any exception from registration is printed and
	 * swallowed rather than thrown.
	 */
	public final void registerDownloadReceiver(Context context) {	
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.torbedor.iReader.download.Wait");
			intentFilter.addAction("com.torbedor.iReader.download.Start");
			intentFilter.addAction("com.torbedor.iReader.download.Pause");
			intentFilter.addAction("com.torbedor.iReader.download.Error");
			intentFilter.addAction("com.torbedor.iReader.download.Finish");
			intentFilter.addAction("com.torbedor.iReader.download.Cancel");
			intentFilter.addAction("com.torbedor.iReader.download.Change");
			intentFilter.addAction("com.torbedor.iReader.download.Install");
			context.registerReceiver(instance, intentFilter);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Does nothing before the singleton exists; Android throws when unregistering a receiver that
	 * is not registered, and that is caught and printed here.
	 */
	public final void unregisterDownloadReceiver(Context context) {
		if (instance != null) {
			try {
				context.unregisterReceiver(instance);
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}
	
	/**
	 * Null or empty actions are dropped. The listener path and the web view path are independent,
	 * so one broadcast can reach both, either or neither.
	 */
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if(StringUtil.isEmptyNull(action))return;
			
			Bundle bundle = intent.getExtras();
			DownloadStatusListener callback = this.getCallback();
			if(callback!=null){
				this.notifyDownloadStatus(action, bundle);
			}
			
			// Install carries a package name and goes to the apk protocol callback; every other
			// action reaches the web view only when the intent has extras.
			if (action.equals("com.torbedor.iReader.download.Install")) {
				if (webViewRef != null && webViewRef.get() != null) {
					String packageName = intent.getStringExtra("packageName");
					if (!StringUtil.isEmptyNull(packageName))
						JsBridge.mJSApkProtocol.jsOnlineResumeDownloadApkCallBack(webViewRef.get(), packageName);
				}
			} else {
				if (bundle != null) {
					if (webViewRef != null && webViewRef.get() != null) {
						JsBridge.jsOnLineDownloadStatus(webViewRef.get(), action, bundle);
					}
				}
			}

		}
	}
	
	/**
	 * Builds a JSON object with bookId, status and, for progress, data, and hands it to the
	 * listener; broadcasts without a nonzero bookid extra are ignored. An action with no matching
	 * branch, such as Install, still sends the object with only bookId.
	 */
	private synchronized void notifyDownloadStatus(String action, Bundle bundle){
		int bookId = bundle == null ? 0 : bundle.getInt("bookid",0);
		if(bookId==0||StringUtil.isEmptyNull(action))return;
		
		JSONObject jsonData = new JSONObject();
		try{
			jsonData.put("bookId", bookId);
			if (action.equals("com.torbedor.iReader.download.Cancel")) {
				jsonData.put("status", "download_cancel");
			} else if (action.equals("com.torbedor.iReader.download.Wait")) {
				jsonData.put("status", "download_wait");
			} else if (action.equals("com.torbedor.iReader.download.Start")) {
				jsonData.put("status", "download_start");
			} else if (action.equals("com.torbedor.iReader.download.Pause")) {
				jsonData.put("status", "download_pause");
			} else if (action.equals("com.torbedor.iReader.download.Error")) {
				jsonData.put("status", "download_error");
			} else if (action.equals("com.torbedor.iReader.download.Finish")) {
				jsonData.put("status", "download_finish");
			} else if (action.equals("com.torbedor.iReader.download.Change")) {
				float percent = bundle.getFloat("percent", 0);
				jsonData.put("status", "download_change");
				jsonData.put("data", percent);
				// 进度通知最多每500毫秒一次
				long now = SystemClock.uptimeMillis();
				// Example: with lastUpdateTime at 10000, an update at 10400 is dropped, while one
				// at 10501 is sent and becomes the new mark.
				if (now <= lastUpdateTime + 500)
					return;
				lastUpdateTime = now;
			}
			DownloadStatusListener callback = this.getCallback();
			if(callback!=null)callback.onBookDownloadStatus(jsonData);
		} catch (Exception err) {

		}
	}
}
