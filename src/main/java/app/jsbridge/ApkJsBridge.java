/*
 * Bridges web page requests about app packages to the download, install and launch helpers, and
 * reports package state back to page JavaScript. Requests arrive as an action string plus a JSON
 * payload. Each request either enqueues, pauses, installs or opens a package, or builds status
 * JSON through the nested ApkStatus. Status replies go to a page callback, either one named in the
 * request or one the page registered earlier on the web view. Download broadcasts reuse that
 * registered callback, throttled through the shared JsBridge.lastCallbackTime.
 */
package app.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.apk.ApkDownloadScheduler;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.AbsDownloadWebView.ApkCallback;
import com.torbedor.net.HttpConstants;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkJsBridge {
	/**
	 * Action names that switchDownloadStatus compares case-insensitively, so "Download" and
	 * "DOWNLOAD" both select the download branch.
	 */
	private String downloadAction = "download";
	private String openAction = "open";
	private String installAction = "install";
	private String pauseAction = "pause";
	private String uninstallAction = "uninstall";

	public ApkJsBridge() {
	}

	/**
	 * Parses the payload, builds download info keyed by its "ApkUrl" value, and then routes on the
	 * action. JSON parse errors are printed and the request is dropped.
	 */
	public void switchDownloadStatus(Activity act, String action,
			String jsonData) {
		try {
			JSONObject jsObj = new JSONObject(jsonData);
			String appkey = jsObj.optString("ApkUrl", "");
			FileDownloadInfor mDownloadInfor = AppLinkParser.onParserApk(jsObj,
					appkey);

			if (StringUtil.isEmptyNull(action) || StringUtil.isEmptyNull(jsonData))
				return;

			if (action.equalsIgnoreCase(downloadAction)) {
				ApkDownloadScheduler.add(act, mDownloadInfor);
			} else if (action.equalsIgnoreCase(openAction)) {
				// The package is opened only when download info has package details and that
				// package is reported installed; otherwise it is queued for download.
				if (mDownloadInfor.mFileInforExt != null
						&& ApkInstaller.isInstalled(act, mDownloadInfor.mFileInforExt.getPackName())) {
					ApkInstaller.openApk(act, mDownloadInfor.mFileInforExt.getPackName());
				} else {
					ApkDownloadScheduler.add(act, mDownloadInfor);
				}
			} else if (action.equalsIgnoreCase(installAction)) {
				// Installs the local file if it is already on disk, and otherwise queues the
				// download that would produce it.
				String path = mDownloadInfor.getFilePath();
				if (FILE.isExist(path))
					ApkInstaller.install(act, path);
				else
					ApkDownloadScheduler.add(act, mDownloadInfor);

			} else if (action.equalsIgnoreCase(pauseAction)) {
				ApkDownloadScheduler.pause(act, mDownloadInfor);
			} else if (action.equalsIgnoreCase(uninstallAction)) {

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the URL from the "Data" key. A null object or an empty value launches nothing.
	 */
	public void openURL(Activity atc, JSONObject jsObj) {
		String url = "";
		if (jsObj != null)
			url = jsObj.optString("Data", "");

		if (!StringUtil.isEmptyNull(url))
			OnlineUrlLauncher.startOnlineURL(atc, url, true);
	}

	/**
	 * Same lookup as openURL, but starts the full-screen launcher, which takes no extra flag.
	 */
	public void openURLFull(Activity atc, JSONObject jsObj) {
		String url = "";
		if (jsObj != null)
			url = jsObj.optString("Data", "");

		if (!StringUtil.isEmptyNull(url))
			OnlineUrlLauncher.startOnlineURLFull(atc, url);
	}

	/**
	 * Entry point for download-related page actions. It ignores an empty action or a null payload,
	 * and also any action other than "addSoft" and "UseApp".
	 */
	public void onDownloadParser(Activity activity, AbsDownloadWebView webView, String action, JSONObject jsObj) {
		if (StringUtil.isEmptyNull(action) || jsObj == null)
			return;

		if (action.equalsIgnoreCase("addSoft")) {
			addSoft(activity, jsObj);
		} else if (action.equalsIgnoreCase("UseApp")) {
			handleUseApp(activity, webView, jsObj);
		}
	}
	
	/**
	 * Builds download info from the payload alone, with no separate URL, and queues it.
	 */
	private void addSoft(Activity activity, JSONObject jsonData) {
		FileDownloadInfor mDownloadInfor = AppLinkParser.onParserApk(jsonData);
		ApkDownloadScheduler.add(activity, mDownloadInfor);
	}

	/**
	 * Routes on "AppAction". "apkPage" and "BeginHtmlGame" both open the "Url" value full screen.
	 * Any exception in a branch is printed and swallowed.
	 */
	private void handleUseApp(final Activity activity, AbsDownloadWebView webView, JSONObject jsonData) {
		try {
			String actonUrl = jsonData.optString("Url", "");
			String appAction = jsonData.optString("AppAction", "");
			if (appAction.equalsIgnoreCase("apkDown")) {
				JSONObject appData = jsonData.optJSONObject("AppData");

				startApkDownload(activity, actonUrl, appData);
			} else if (appAction.equalsIgnoreCase("apkPage")) {
				OnlineUrlLauncher.startOnlineURLFull(activity, actonUrl);
			} else if (appAction.equalsIgnoreCase("CheckAppStatus")) {
				onUseAppCheckAppStatus(activity, webView, jsonData);
			} else if (appAction.equalsIgnoreCase("RegisterDownloadedCallback")) {
			} else if (appAction.equalsIgnoreCase("BeginHtmlGame")) {
				OnlineUrlLauncher.startOnlineURLFull(activity, actonUrl);
			} else if (appAction.equalsIgnoreCase("OpenApp")) {
				String packName = jsonData.optString("packName");
				ApkInstaller.openApk(activity, packName);
			} else if (appAction.equalsIgnoreCase("RegisterProgressCallbackSingle")) {
				// Both register variants parse the same fields into a new callback. Each
				// registration replaces the method that the broadcast and resume handlers read
				// back through getRegisterApkMethod.
				AbsDownloadWebView.ApkCallback method = new ApkCallback();
				method.onParser(jsonData);
				webView.registerApkMethod(method);
			} else if (appAction.equalsIgnoreCase("RegisterProgressCallbackBatch")) {
				AbsDownloadWebView.ApkCallback method = new ApkCallback();
				method.onParser(jsonData);
				webView.registerApkMethod(method);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds one status entry per "AppList" item and sends the whole array, wrapped as {"result":
	 * [...]}, to the named callback on the UI thread.
	 */
	public void onUseAppCheckAppStatus(final Activity activity, final WebView webView, JSONObject jsonData) {
		try {
			final String callBack = jsonData.optString("Callback", "");
			// getJSONArray throws when "AppList" is absent. The empty catch below then ends the
			// call, so no callback is sent. The same happens when an item lacks "PackageName" or
			// "Id".
			JSONArray jsonList = jsonData.getJSONArray("AppList");
			int size = jsonList == null ? 0 : jsonList.length();
			JSONObject resultObj = new JSONObject();
			JSONArray resultList = new JSONArray();
			for (int i = 0; i < size; i++) {
				JSONObject tmp = jsonList.getJSONObject(i);
				String packName = tmp.getString("PackageName");
				String id = tmp.getString("Id");
				String apkName = tmp.optString("ApkName", "");

				String mZyMark = tmp.optString("InstallSource");
				// Items with an empty package name are skipped, so the result can hold fewer
				// entries than the request.
				if (StringUtil.isEmptyNull(packName))
					continue;
				ApkStatus apkMark = new ApkStatus(packName, id, apkName, mZyMark);
				JSONObject apkStatusJson = apkMark.buildStatusJson(activity);
				if (apkStatusJson != null) {
					resultList.put(apkStatusJson);
				}
			}
			resultObj.put("result", resultList);
			final String result = resultObj.toString();
			// The status JSON is built on the calling thread, and only the JavaScript call is
			// moved to the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					JsBridge.onJSCallBackServer(webView, callBack, result);
				}
			});
		} catch (JSONException e) {

		}
	}

	/**
	 * The name is passed into the package-name slot, and the apk-name slot is left empty.
	 * buildStatusJson therefore finds the download by scanning for a matching package name, not by
	 * file path.
	 */
	public void jsOnlineResumeDownloadApkCallBack(CustomWebView mWebView, String apkName) {
		if (StringUtil.isEmptyNull(apkName) || mWebView == null)
			return;

		ApkStatus apkStatus = new ApkStatus(apkName, "", "", "");
		ApkCallback method = mWebView.getRegisterApkMethod();
		if (method != null) {
			JsBridge.onJSCallBackServer(mWebView, method.mCallbackMethod, apkStatus
					.buildStatusJson(mWebView.getContext()).toString());
		}
	}

	/**
	 * Reacts to download broadcasts whose bundle has a "FileName". It pushes fresh status to the
	 * registered callback only when that callback's package filter is empty or equals the package
	 * of the download.
	 */
	protected void onDownloadBroadcast(CustomWebView mWebView, String action, Bundle bundle) {
		if (mWebView == null || bundle == null)
			return;
		
		String apkName = bundle.getString("FileName");
		if (StringUtil.isEmptyNull(apkName))
			return;

		long nowTime = SystemClock.uptimeMillis();
		// 下载返回数据
		if (!StringUtil.isEmptyNull(action)) {
			if (action.equals("com.torbedor.iReader.download.Change")) {
				// Progress broadcasts are throttled through a timestamp shared in JsBridge. For
				// example, after a callback at 1000 ms, a change at 1300 ms is dropped and one at
				// 1501 ms goes through.
				if (nowTime > JsBridge.lastCallbackTime + 500) {
					JsBridge.lastCallbackTime = nowTime;
					FileDownloadInfor changeInfor = FileDownloadManager.getInstance().getProperty(FileDownloadConfig.getDownloadFullPath(apkName));
					if (changeInfor != null && changeInfor.mFileInforExt != null) {
						String changePackName = changeInfor.mFileInforExt.getPackName();
						ApkCallback method = mWebView.getRegisterApkMethod();
						if (method != null && method.canCallBack()
								&& (StringUtil.isEmptyNull(method.mPackName) || method.mPackName.equals(changePackName))) {
							JsBridge.onJSCallBackServer(mWebView, method.mCallbackMethod, new ApkStatus(changePackName, "", apkName, "")
									.buildStatusJson(mWebView.getContext()).toString());
						}
					}
				}
			} else if (action.equals("com.torbedor.iReader.download.Cancel")) {
				// Cancel broadcasts carry the package name in the bundle, because the stored
				// download info is not consulted here. A missing name becomes "", which only
				// passes the filter when the callback has none.
				String packName = bundle.getString("PackageName");
				if (StringUtil.isEmptyNull(packName))
					packName = "";
				ApkStatus apkStatus = new ApkStatus(packName, "", apkName, "");
				ApkCallback method = mWebView.getRegisterApkMethod();
				if (method != null && method.canCallBack()
						&& (StringUtil.isEmptyNull(method.mPackName) || method.mPackName.equals(packName))) {
					JsBridge.onJSCallBackServer(mWebView, method.mCallbackMethod, apkStatus
							.buildStatusJson(mWebView.getContext()).toString());
				}
			} else {
				// Every other broadcast action looks up the stored download info by file path.
				// Nothing is sent if that info or its package details are missing.
				String path = FileDownloadConfig.getDownloadFullPath(apkName);
				FileDownloadInfor mDownloadInfor = FileDownloadManager.getInstance().getProperty(path);
				ApkStatus apkStatus;
				if (mDownloadInfor != null && mDownloadInfor.mFileInforExt != null) {
					apkStatus = new ApkStatus(mDownloadInfor.mFileInforExt.getPackName(), "", apkName, "");
					ApkCallback method = mWebView.getRegisterApkMethod();
					if (method != null && method.canCallBack()
							&& (StringUtil.isEmptyNull(method.mPackName) || method.mPackName.equals(mDownloadInfor.mFileInforExt.getPackName()))) {
						JsBridge.onJSCallBackServer(mWebView, method.mCallbackMethod, apkStatus
								.buildStatusJson(mWebView.getContext()).toString());
					}
				}
			}
			 
		}
	}

	private void startApkDownload(Activity activity, String url, JSONObject appData) {
		FileDownloadInfor downloadInfor = AppLinkParser.onParserApk(appData, url);
		ApkDownloadScheduler.add(activity, downloadInfor);
	}

	/**
	 * Reads the network type on the calling thread and posts the JavaScript call to the view. The
	 * page receives true when the type is not NET_TYPE_INVALID.
	 */
	public void checkNetWork(final AbsDownloadWebView webView) {
		// -1 means no network available
		final boolean isNetInValid = Device.getNetType() == HttpConstants.NET_TYPE_INVALID;
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:netWorkCheck(" + !isNetInValid + ")");
			}
		});
	}

	/**
	 * 打开扫码
	 */
	public void onScanCode(JSONObject jsObj) {
		// Records the "sd05" event with pos 2, then starts the capture screen on the current
		// activity instead of one passed in.
		IPlatform mPlatform = new PlatForm();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pos", 2 + "");
		mPlatform.event("sd05", map);
		mPlatform.startCaptureActivity(APP.getCurrActivity());
	}

	/**
	 * Computes a single status code for one package from two sources: the download manager's
	 * stored state and the installed package info. It serializes that code with the installed
	 * version code and the download progress.
	 */
	public static final class ApkStatus {

		private static final String KEY_PACKAGE_NAME = "PackageName";

		private static final String KEY_ID = "Id";

		private static final String KEY_STATUS = "Status";

		private static final String KEY_VERSION = "Version";

		private static final String KEY_PROGRESS = "Progress";

		private static final String KEY_APK_NAME = "ApkName";

		private static final String KEY_INSTALL_SOURCE = "InstallSource";

		/**
		 * The JSON "Status" codes the page receives. 100 stays in place when no download or
		 * installed package is found.
		 */
		public static final int APK_STATUS_DWONLOAD_NONE = 100;
		public static final int APK_STATUS_DOWNLOAD_RUNNING = 200;
		public static final int APK_STATUS_DOWNLOAD_OPEN  = 300;
		public static final int APK_STATUS_OPEN_TORBEDOR  = 301;
		public static final int APK_STATUS_DOWNLOAD_INSTALL = 400;
		public static final int APK_STATUS_DOWNLOAD_PAUES = 500;
		public static final int APK_STATUS_DOWNLOAD_ERROR = 600;
		public String mPackageName;
		public String mApkId;
		public String mApkName;

		public String mZyMark;

		/**
		 * Private, so only this bridge creates instances. An empty apkName selects lookup by
		 * package name in buildStatusJson.
		 */
		private ApkStatus(String mPackageName, String mApkId, String apkName, String zyMark) {
			this.mPackageName = mPackageName;
			this.mApkId = mApkId;
			this.mApkName = apkName;
			this.mZyMark = zyMark;
		}

		protected JSONObject buildStatusJson(Context ctx) {
			JSONObject mReturnApk = new JSONObject();
			int status = APK_STATUS_DWONLOAD_NONE;
			int versionCode = -1;
			try {
				FileDownloadInfor mInfor = null;
				double proress = 0.0;
				FileDownloadInfor mDownloadInfor = null;
				// With an empty apk name, the stored list is scanned for the first entry whose
				// package name equals mPackageName. Otherwise the entry at the download path is
				// fetched directly.
				String apkPath = FileDownloadConfig.getDownloadFullPath(mApkName);
				if (StringUtil.isEmptyNull(mApkName)) {
					ArrayList<FileDownloadInfor> mList = FileDownloadManager.getInstance().getFilePropertys(6);
					int size = mList == null ? 0 : mList.size();
					for (int i = 0; i < size; i++) {
						mInfor = mList.get(i);
						if (mInfor.mFileInforExt != null && !StringUtil.isEmptyNull(mPackageName) && !StringUtil.isEmptyNull(mInfor.mFileInforExt.getPackName()) && mInfor.mFileInforExt.getPackName().equals(mPackageName)) {
							mDownloadInfor = mInfor;
							break;
						}
					}
				} else {
					mDownloadInfor = FileDownloadManager.getInstance().getProperty(apkPath);
				}
				if (mDownloadInfor != null) {
					proress = mDownloadInfor.mDownload_INFO.mPercentage;
					// Only download states 1, 4 and 2 change the status. Running and paused are
					// reported only for downloads where mAutoDownload is false, and state 4 counts
					// only while the file exists.
					switch (mDownloadInfor.mDownload_INFO.downloadStatus) {
					case 1:
						if (!mDownloadInfor.mAutoDownload) {
							status = APK_STATUS_DOWNLOAD_RUNNING;
						}
						break;

					case 4:
						if (FILE.isExist(mDownloadInfor.getFilePath()))
							status = APK_STATUS_DOWNLOAD_INSTALL;
						break;

					case 2:
						if (!mDownloadInfor.mAutoDownload) {
							status = APK_STATUS_DOWNLOAD_PAUES;
						}
						break;
					}
				}

				// The installed package is checked only when no download state applied or the file
				// is ready to install. It becomes openable when there is no stored download, or
				// when the stored version code equals the installed one. A version mismatch leaves
				// the install status in place.
				if (status == APK_STATUS_DWONLOAD_NONE || status == APK_STATUS_DOWNLOAD_INSTALL) {
					PackageInfo info = ApkInstaller.getApkPackageInfo(ctx, mPackageName);
					if (info != null) {
						versionCode = info.versionCode;
						if (mDownloadInfor != null) {
							if (mDownloadInfor.mFileInforExt != null && mDownloadInfor.mFileInforExt.getVersionCode() == info.versionCode) {
								status = APK_STATUS_DOWNLOAD_OPEN;
							}
						} else {
							status = APK_STATUS_DOWNLOAD_OPEN;
						}
						if (status == APK_STATUS_DOWNLOAD_OPEN) {
							// Openable packages whose versionName ends with mZyMark get 301
							// instead. For example, versionName "2.1.0abc" with mark "abc" yields
							// 301.
							if (!StringUtil.isEmpty(mZyMark) && !StringUtil.isEmpty(info.versionName) && info.versionName.endsWith(mZyMark))
								status = APK_STATUS_OPEN_TORBEDOR;
						}
					} else if (FILE.isExist(apkPath)) {
						status = APK_STATUS_DOWNLOAD_INSTALL;
					}
				}

				mReturnApk.put(KEY_PACKAGE_NAME, mPackageName);
				mReturnApk.put(KEY_ID, mApkId);
				mReturnApk.put(KEY_STATUS, status);
				// Version is -1 unless package info was found, and Progress is 0.0 unless a stored
				// download was found.
				mReturnApk.put(KEY_VERSION, versionCode);
				mReturnApk.put(KEY_PROGRESS, proress);
			} catch (JSONException e) {
			}
			return mReturnApk;
		}
	}

}
