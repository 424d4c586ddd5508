/*
 * Keeps the app's self-update state in SPHelper preferences and drives the whole update cycle from
 * it. The server's JSON reply is parsed into those preferences. checkHaveUpdate then decides
 * whether to show a toast, show the up-to-date dialog, post the prompt message or start a
 * download. Downloads go through FileDownloadManager, either as the full APK or as a ".diff" file
 * next to it. A finished diff is patched against the installed package and checked with
 * PackageManager before the APK is installed. Most entry points first call resetOnVersionChange,
 * so stored info and tasks from another build or channel are wiped before anything is read.
 */
package com.torbedor.iReader.core.softUpdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.DownloadExtras;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import dalvik.system.DexClassLoader;

import app.jsbridge.JsBridge;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and all state lives in preferences under the keys below. The APK path and
 * the ".diff" path are both rebuilt each time from the stored file name.
 */
public class SoftUpdateManager {
	/**
	 * 保存达到条件的APK文件名
	 */
	private static final String fileNameKey = "SoftUpdateDownloadFileNAME";
	/**
	 * 完整文件下载URL
	 */
	private static final String downloadUrlKey = "SoftUpdateDownloadURL";
	/**
	 * 文件更新包下载URL
	 */
	private static final String diffDownloadUrlKey = "SoftUpdateDiffDownloadURL";
	/**
	 * 在WIFI网络情况下才下载最新版本
	 */
	private static final String wifiStartDownloadKey = "SoftUpdateWifiStartDownload";
	/**
	 * APK描述内容
	 */
	private static final String downloadDesKey = "SoftUpdateDownloadDes";
	/**
	 * 服务器上APP最新版本
	 */
	private static final String downloadVersionKey = "SoftUpdateDownloadVersion";
	/**
	 * APK版本描述,显示用
	 */
	private static final String downloadVersionNameKey = "SoftUpdateDownloadVersionName";
	/**
	 * 是否强制更新APK
	 */
	private static final String downloadForceKey = "SoftUpdateDownloadForce";
	/**
	 * 渠道ID(p2)
	 */
	private static final String downloadP2Key = "SoftUpdateDownloadP2";
	/**
	 * 当前APP版本号
	 */
	private static final String downloadVersionCodeKey = "SoftUpdateDownloadVersionCode";
	/**
	 * (每天显示下载按钮限制)
	 */
	private static final String tipsTimeKey = "SoftUpdateTipstime";
	/**
	 * 软件更新方式
	 */
	private static final String autoUpdateKey = "SoftUpdateByAuto";

	public SoftUpdateManager() {
	}

	/**
	 * Stamps today as the tip date before showing the dialog, so shouldShowTip suppresses the
	 * automatic prompt for the rest of the day unless the update is forced.
	 */
	public static final void showUpdate(Activity act) {
		String des = SPHelper.getInstance().getString(downloadDesKey, "");
		saveTipsTime();
		SoftUpdateDialog window = new SoftUpdateDialog(null);
		window.showUpdate(act, des, SPHelper.getInstance().getString(downloadVersionNameKey, ""));
	}

	/**
	 * A null fragment does nothing at all, not even the tip-date stamp; otherwise the dialog is
	 * posted through the fragment's activity.
	 */
	public static final void showUpdate(BaseFragment fragment) {
		if (fragment != null) {
			String des = SPHelper.getInstance().getString(downloadDesKey, "");
			saveTipsTime();
			SoftUpdateDialog window = new SoftUpdateDialog(fragment);
			window.postShowUpdate(fragment.getActivity(), des, SPHelper.getInstance().getString(downloadVersionNameKey, ""));
		}
	}

	/**
	 * 手动检查更新
	 */
	public static final void checkUpdate() {
		// 检查版本是否改变
		resetOnVersionChange();
		// The task is looked up by the full APK path; status 1 is the value treated as
		// "downloading" throughout this class.
		FileDownloadInfor info = FileDownloadManager.getInstance().getProperty(getDownloadFilePath());
		// 正在下载
		if (info != null && info.mDownload_INFO.downloadStatus == 1) {
			APP.showToast(R.string.soft_update_downloading_status);
		} else {
			// Marks this as a manual check, so checkHaveUpdate shows the up-to-date dialog and the
			// downloading toast, and shouldShowTip always passes.
			saveAutoUpdate(false);
			// 已有更新信息
			if (hasUpdateInfo()) {
				// Stored update info is reused without a network request; the server is asked only
				// when nothing is stored and a network is available.
				checkHaveUpdate();
			} else if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
				showNetError();
			} else {
				requestUpdate();
			}
		}
	}

	public static final void downloadDiffFinish(Context ctx) {
		String path = getDownloadFilePath();
		String diffPath = getDiffFilePath();
		boolean isAutoDownload = false;

		// Builds the full APK at the download path from the installed package file plus the diff;
		// the diff is deleted afterwards whether or not patching worked.
		PatchUtil.patch(ctx.getPackageCodePath(), path, diffPath);
		FILE.deleteFileSafe(new File(diffPath));
		PackageInfo info = IreaderApplication.getInstance().getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_META_DATA);

		// An APK that PackageManager cannot parse is treated as a failed patch: it is deleted,
		// both tasks are cancelled and a full download is started instead.
		if (info == null || info.applicationInfo == null) {
			FILE.deleteFileSafe(new File(path));
			FileDownloadManager.getInstance().cancel(diffPath, true);
			FileDownloadManager.getInstance().cancel(path, true);
			startDownload(false);
			return;
		}
		// The auto flag is read from the diff task that just finished. A manual download installs
		// at once, while an automatic one goes back to checkHaveUpdate to prompt the user.
		FileDownloadInfor mInfor = FileDownloadManager.getInstance().getProperty(diffPath);
		isAutoDownload = null != mInfor && mInfor.mAutoDownload;
		if (!isAutoDownload) {
			// getDownloadStatus returns 4 here because the patched file exists; -1 could only come
			// from a status stored in the download task.
			int status = getDownloadStatus(ctx);
			if (status == -1) {
				APP.showToast(R.string.update_apk_error);
			} else {
				ApkInstaller.install(ctx, path);
			}
		} else {
			checkHaveUpdate();
		}
	}

	/**
	 * 下载完成后提示安装
	 */
	public static final void downloadFinish(Context ctx) {
		// The full-download counterpart of downloadDiffFinish; the auto flag comes from the task
		// at the full APK path.
		boolean isAutoDownload = false;
		FileDownloadInfor mInfor = FileDownloadManager.getInstance().getProperty(getDownloadFilePath());
		isAutoDownload = null != mInfor && mInfor.mAutoDownload;
		if (!isAutoDownload) {
			int status = getDownloadStatus(ctx);
			if (status == -1) {
				APP.showToast(R.string.update_apk_error);
			} else {
				ApkInstaller.install(ctx, getDownloadFilePath());
			}
		} else {
			checkHaveUpdate();
		}
	}

	public static final void onResumeCheckHaveUpdate() {
		// Marks the check as automatic, so shouldShowTip limits the prompt to once a day unless
		// the update is forced.
		saveAutoUpdate(true);
		resetOnVersionChange();
		boolean hasUpdateInfo = hasUpdateInfo();
		// The conditions are evaluated in order, so shouldAutoDownload, which may start a
		// download, runs only when info is stored, nothing is running and a tip is due. The prompt
		// is sent only when it returns false.
		if (hasUpdateInfo && !isDownloading() && shouldShowTip() && !shouldAutoDownload()) {
			APP.sendEmptyMessage(1111113);
		}
	}

	public static final void onParser(String json, boolean auto) {
		saveAutoUpdate(auto);
		LOG.E("LOG", "onParser msg:" + json + " isAuto:" + auto);
		// An empty body or the literal quoted string "OK" means no update; the call only wipes
		// data if the build or channel changed, and otherwise keeps stored info.
		if (StringUtil.isEmptyNull(json) || json.equalsIgnoreCase("\"OK\"")) {
			resetOnVersionChange();
		} else {
			try {
				JSONObject jsonObj = new JSONObject(json);
				if (jsonObj != null) {
					// 服务器上APP最新版本
					String newVersion = jsonObj.optString("VesionId", "");
					String versionName = jsonObj.optString("VersionName", "");
					String fileName = jsonObj.optString("FileName", "");
					if (!TextUtils.isEmpty(fileName)) {
						// getName drops any directory part, so "a/b/x.apk" becomes "x.apk". Empty,
						// "." or ".." falls back to ireader_<version>.apk, e.g. version "57" gives
						// "ireader_57.apk".
						fileName = new File(fileName).getName();
					}
					if (TextUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
						fileName = new File("ireader_" + newVersion + ".apk").getName();
					}
					String downloadURL = jsonObj.optString("UpdateUrl", "");
					String downloadDiffURL = jsonObj.optString("diffFileUrl", "");
					// A missing full URL aborts parsing through the catch below, even when a diff
					// URL is present, although hasUpdateInfo would accept either.
					if (StringUtil.isEmpty(downloadURL) || StringUtil.isEmpty(fileName)) {
						throw (new JSONException("---JSON Parser Fail---"));
					}
					// 软件更新说明
					JSONArray appUpdateArray = jsonObj.optJSONArray("Updateinfo");
					// 最新文件下载完整路径
					String path = FileDownloadConfig.getDownloadFullPath(fileName);
					// 是否强制更新
					boolean isForce = jsonObj.optBoolean("Force", false);
					// 是否允许wifi自动下载
					boolean isWifiStartDownload = jsonObj.optBoolean("IsWIFIAuth", false);

					String oldFilePath = SPHelper.getInstance().getString(fileNameKey, "");
					// When the stored value equals the new full path, clearDownloadInfo wipes
					// preferences and download tasks before the new values are written.
					if (!StringUtil.isEmptyNull(oldFilePath) && oldFilePath.equals(path)) {
						clearDownloadInfo();
					}
					// 保存是否WiFi下自动下载
					SPHelper.getInstance().setBoolean(wifiStartDownloadKey, isWifiStartDownload);

					// 保存是否需要强制下载
					SPHelper.getInstance().setBoolean(downloadForceKey, isForce);
					// 保存FileName
					SPHelper.getInstance().setString(fileNameKey, fileName);
					// 保存版本号
					SPHelper.getInstance().setString(downloadVersionKey, newVersion);
					// 保存版本描述字段
					SPHelper.getInstance().setString(downloadVersionNameKey, versionName);
					// 保存描述更新信息
					SPHelper.getInstance().setString(downloadDesKey, appUpdateArray.toString());
					// 保存Url路径
					SPHelper.getInstance().setString(downloadUrlKey, downloadURL);
					// 保存增量包下载路径
					SPHelper.getInstance().setString(diffDownloadUrlKey, downloadDiffURL);
					// 更新已存在的下载任务的自动下载标记
					updateDownloadAutoFlags();
				}
			} catch (Exception e) {
				// Any failure, including a missing Updateinfo array, lands here; the values
				// already written by then stay in preferences.
				e.printStackTrace();
				resetOnVersionChange();
			}
		}
		// Runs on every path, so a manual check always ends in the up-to-date dialog, the
		// downloading toast or the prompt.
		checkHaveUpdate();
	}

	protected static final void startDownload(boolean isDiffFile) {
		// Only the full-APK task is checked for a running download before a new task is added.
		String path = getDownloadFilePath();
		FileDownloadInfor info = FileDownloadManager.getInstance().getProperty(path);
		if (info != null && info.mDownload_INFO.downloadStatus == 1) {
			return;
		}
		String URL = SPHelper.getInstance().getString(downloadUrlKey, "");
		String diffURL = SPHelper.getInstance().getString(diffDownloadUrlKey, "");
		DownloadExtras ext = new DownloadExtras();

		// The diff is used only when requested and a diff URL is stored. The full URL then travels
		// in the extras under "updateURL", and the target path gets the ".diff" suffix.
		if (isDiffFile && !TextUtils.isEmpty(diffURL)) {
			ext.add("isDiffUpdate", "true");
			ext.add("updateURL", URL);
			URL = diffURL;
			path = getDiffFilePath();
		}

		String introduce = SPHelper.getInstance().getString(downloadDesKey, "");
		String newVersion = SPHelper.getInstance().getString(downloadVersionKey, "");
		String FileName = SPHelper.getInstance().getString(fileNameKey, "");
		// The task counts as automatic only when the current check is automatic and the server
		// allowed WiFi downloads.
		boolean isAuto = isAutoCheck() && isWifiStartDownload();
		String callServerXMLKey = JsBridge.getCallServerURL(newVersion);
		// Type 6 is the task type that deleteDownloadTasks and updateDownloadAutoFlags scan for.
		info = new FileDownloadInfor(6, path, URL, "", FileName, "8.2M", 0.0, "秘读", true);
		info.mAutoDownload = isAuto;
		ext.add(callServerXMLKey, "", newVersion, -1, true, true, false);
		ext.add("appId", newVersion);
		info.mFileInforExt = ext;
		info.mIntroduce = introduce;
		FileDownloadManager.getInstance().add(info);
		FileDownloadManager.getInstance().start(info.mDownload_INFO.filePathName);
	}

	protected static final int getDownloadStatus(Context ctx) {
		// Status 4 is reported whenever the APK file exists. A task stored as 4 whose file is gone
		// reports 0, e.g. a finished file deleted by hand, so doDownload starts a new download.
		resetOnVersionChange();
		int status = 0;
		String path = getDownloadFilePath();
		if (FILE.isExist(path)) {
			status = 4;
		} else {
			FileDownloadInfor info = FileDownloadManager.getInstance().getProperty(path);
			if (info != null) {
				status = info.mDownload_INFO.downloadStatus;
			}
			if (status == 4) {
				if (!FILE.isExist(path))
					status = 0;
			}
		}
		return status;
	}

	protected static void saveAutoUpdate(boolean update) {
		SPHelper.getInstance().setBoolean(autoUpdateKey, update);
	}

	protected static final void saveTipsTime() {
		// Stores the DATE.currDate() value that shouldShowTip compares against.
		SPHelper.getInstance().setInt(tipsTimeKey, DATE.currDate());
	}

	protected static final boolean isForceUpdate() {
		return SPHelper.getInstance().getBoolean(downloadForceKey, false);
	}

	protected static final String getDownloadFilePath() {
		String filename = SPHelper.getInstance().getString(fileNameKey, "");
		// Returns "" when no file name is stored, in which case getDiffFilePath yields just
		// ".diff".
		return StringUtil.isEmptyNull(filename) ? "" : FileDownloadConfig.getDownloadFullPathFix(filename);
	}

	protected static final String getDiffFilePath() {
		return getDownloadFilePath() + ".diff";
	}

	protected static final String toDiffFilePath(String filePath) {
		return filePath + ".diff";
	}

	private static HttpChannel requestUpdate() {
		final HttpChannel updateHttpChannel = new HttpChannel();
		// Cancelling the progress dialog cancels the HTTP request.
		APP.showProgressDialog(APP.getString(R.string.request_software_update), new APP.ProgressDialogListener() {
			@Override
			public void onCancel(Object object) {
				if (updateHttpChannel != null) {
					updateHttpChannel.cancel();
				}
			}
		}, null);
		updateHttpChannel.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(BaseHttpRequest request, int id, Object result) {
				// Errors hide the dialog and show the network toast; a string result is parsed as
				// a manual check (auto false).
				switch (id) {
				case HttpConstants.EVENT_ON_ERROR:
					APP.hideProgressDialog();
					showNetError();
					break;
				case HttpConstants.EVENT_ON_FINISH_STRING:
					APP.hideProgressDialog();
					onParser((String) result, false);
					break;
				default:
					break;
				}
			}
		});
		updateHttpChannel.getUrlString(URL.appendURLParam(URL.getUpdateURl()));
		return updateHttpChannel;
	}

	/**
	 * 渠道ID或版本改变时清除更新信息和下载任务
	 */
	private static void resetOnVersionChange() {
		// The defaults "0" and 0 make the first run differ, so the stored channel and the fixed
		// value 1400 are saved and tasks are deleted. On later runs the branch is taken only when
		// either value changes.
		String p2 = SPHelper.getInstance().getString(downloadP2Key, "0");
		int versionCode = SPHelper.getInstance().getInt(downloadVersionCodeKey, 0);
		String curP2 = Device.CUSTOMER_ID;
		int curversionCode = 1400;
		if (curversionCode != versionCode || !curP2.equals(p2)) {
			SPHelper.getInstance().setString(downloadP2Key, curP2);
			SPHelper.getInstance().setInt(downloadVersionCodeKey, curversionCode);
			deleteDownloadTasks();
		}
	}

	private static void clearDownloadInfo() {
		// Resets the channel marker and clears all update keys and APK download tasks.
		SPHelper.getInstance().setString(downloadP2Key, "0");
		SPHelper.getInstance().setString(downloadVersionCodeKey, "0");
		clearUpdateInfoKey();
		deleteDownloadTasks();
	}

	/**
	 * 清除下载APK任务
	 */
	private static void deleteDownloadTasks() {
		try {
			// Update keys are cleared first. Then each type-6 task whose extras mark it as this
			// app's download has its file deleted and its task cancelled. Exceptions are printed
			// and swallowed.
			clearUpdateInfoKey();
			ArrayList<FileDownloadInfor> list = FileDownloadManager.getInstance().getFilePropertys(6);
			if (list != null && list.size() > 0) {
				Iterator<FileDownloadInfor> it = list.iterator();
				while (it.hasNext()) {
					FileDownloadInfor infor = it.next();
					DownloadExtras ext = infor.mFileInforExt;
					// 判断是不是应用下载
					if (ext != null && ext.isDownloadIReader()) {
						// 清除文件和内存
						String path = infor.mDownload_INFO.filePathName;
						FILE.delete(path);
						FileDownloadManager.getInstance().cancel(path, true);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新未下载任务
	 */
	private static void updateDownloadAutoFlags() {
		try {
			// Rewrites the auto flag of every existing app download task with the current auto and
			// WiFi settings and saves each task, so a later finish callback chooses between
			// installing and prompting correctly.
			boolean isAuto = isAutoCheck() && isWifiStartDownload();
			ArrayList<FileDownloadInfor> list = FileDownloadManager.getInstance().getFilePropertys(6);
			if (list != null && list.size() > 0) {
				Iterator<FileDownloadInfor> it = list.iterator();
				while (it.hasNext()) {
					FileDownloadInfor infor = it.next();
					DownloadExtras ext = infor.mFileInforExt;
					// 判断是不是应用下载
					if (ext != null && ext.isDownloadIReader()) {
						infor.mAutoDownload = isAuto;
						String path = infor.mDownload_INFO.filePathName;
						FileDownloadManager.getInstance().saveTask(path);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void checkHaveUpdate() {
		resetOnVersionChange();

		boolean hasInfo = hasUpdateInfo();
		boolean isAutoUpdate = isAutoCheck();

		// With no info, only a manual check reports "up to date"; an automatic one stays silent.
		if (!hasInfo) {
			// 已是最新版本
			if (!isAutoUpdate) {
				APP.hideProgressDialog();
				showUpToDateDialog();
			}
		} else {
			String path = getDownloadFilePath();
			FileDownloadInfor info = FileDownloadManager.getInstance().getProperty(path);

			String diffPath = getDiffFilePath();
			FileDownloadInfor diffInfor = FileDownloadManager.getInstance().getProperty(diffPath);

			// 正在下载
			if ((info != null && info.mDownload_INFO.downloadStatus == 1) || (diffInfor != null && diffInfor.mDownload_INFO.downloadStatus == 1)) {
				if (!isAutoUpdate) {
					APP.showToast(R.string.soft_update_downloading_status);
				}
			} else if (shouldShowTip() && !shouldAutoDownload()) {
				// 弹出框显示更新
				APP.sendEmptyMessage(1111113);
			}
		}
	}

	private static boolean shouldAutoDownload() {
		// Returns true when a download is already running, or when one is started now because the
		// check is automatic, WiFi download is allowed, the APK is absent and the device is on
		// WiFi. Otherwise it returns false, letting the caller show the prompt.
		boolean result = true;
		if (!isDownloading()) {
			if (isAutoCheck() && isWifiStartDownload() && !FILE.isExist(getDownloadFilePath()) && Device.getNetType() == HttpConstants.NET_TYPE_WIFI) {
				startDownload(true);
			} else {
				result = false;
			}
		} else {
			result = true;
		}
		return result;
	}

	private static boolean isDownloading() {
		String path = getDownloadFilePath();
		FileDownloadInfor info = FileDownloadManager.getInstance().getProperty(path);

		String diffPath = getDiffFilePath();
		FileDownloadInfor diffInfor = FileDownloadManager.getInstance().getProperty(diffPath);

		// Checks both the full and the diff task, guarding against a missing mDownload_INFO.
		return (info != null && info.mDownload_INFO != null && info.mDownload_INFO.downloadStatus == 1) || (diffInfor != null && diffInfor.mDownload_INFO != null && diffInfor.mDownload_INFO.downloadStatus == 1);
	}

	private static boolean shouldShowTip() {
		// A manual check always shows the tip. An automatic one shows it when the stored date
		// differs from today or the update is forced, e.g. a date equal to today with no force
		// returns false.
		boolean isAutoUpdate = isAutoCheck();
		// 自动更新,每天显示一次(强制更新显示)
		if (isAutoUpdate) {
			final int saveTips = SPHelper.getInstance().getInt(tipsTimeKey, 0);
			if (saveTips != DATE.currDate() || SPHelper.getInstance().getBoolean(downloadForceKey, false)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	private static boolean isAutoCheck() {
		return SPHelper.getInstance().getBoolean(autoUpdateKey, false);
	}

	public static void clearUpdateInfoKey() {
		// Resets the update metadata so that hasUpdateInfo returns false. The tip date, auto flag,
		// channel and build markers are left unchanged.
		SPHelper.getInstance().setBoolean(wifiStartDownloadKey, false);
		SPHelper.getInstance().setBoolean(downloadForceKey, false);
		SPHelper.getInstance().setString(downloadVersionKey, "");
		SPHelper.getInstance().setString(downloadDesKey, "");
		SPHelper.getInstance().setString(fileNameKey, "");
		SPHelper.getInstance().setString(downloadUrlKey, "");
		SPHelper.getInstance().setString(diffDownloadUrlKey, "");
	}

	private static boolean isWifiStartDownload() {
		return SPHelper.getInstance().getBoolean(wifiStartDownloadKey, false);
	}

	/**
	 * 判断安装包的版本是否高于当前版本，否则清除下载信息并删除文件
	 */
	private static boolean isPatchValid(Context cxt, String filePath) {
		// Loads Device from the given APK with DexClassLoader and reads its APP_UPDATE_VERSION
		// field by reflection. Both that value and the running one are parsed as ints. A newer
		// value, e.g. 120 against 118, returns true. An equal or lower value clears info, deletes
		// the file and returns false. A missing file returns false; any Throwable leaves the
		// result true.
		boolean succeed = true;
		try {
			String dexOutputDir = cxt.getApplicationInfo().dataDir;
			if (!FILE.isExist(filePath)) {
				succeed = false;
			} else {
				final Class<?> fileProbeCls = new DexClassLoader(filePath, dexOutputDir, null, ClassLoader.getSystemClassLoader()).loadClass("com.torbedor.iReader.app.Device");
				final Object probe = fileProbeCls.newInstance();

				Field fP3 = fileProbeCls.getField("APP_UPDATE_VERSION");

				Object obj_p3 = fP3.get(probe);
				String str_p3 = (String) obj_p3;
				int dst_p3 = Integer.parseInt(str_p3);

				String str = Device.APP_UPDATE_VERSION;

				int cur_p3 = Integer.parseInt(str);

				if (dst_p3 > cur_p3) {
					succeed = true;
				} else {
					clearDownloadInfo();
					FILE.delete(filePath);
					succeed = false;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return succeed;
	}

	private static boolean hasUpdateInfo() {
		String version = SPHelper.getInstance().getString(downloadVersionKey, "");
		String url = SPHelper.getInstance().getString(downloadUrlKey, "");
		String diffUrl = SPHelper.getInstance().getString(diffDownloadUrlKey, "");
		String fileName = SPHelper.getInstance().getString(fileNameKey, "");

		// Requires a version, a file name and at least one of the full or diff URLs.
		return (!StringUtil.isEmptyNull(version))
				&& (!StringUtil.isEmptyNull(url) || !StringUtil.isEmptyNull(diffUrl))
				&& (!StringUtil.isEmptyNull(fileName));
	}

	private static void showNetError() {
		APP.showToast(R.string.tip_net_error);
	}

	private static void showUpToDateDialog() {
		APP.showDialog_OK(APP.getString(R.string.tanks_tip),
				APP.getString(R.string.updated), null, null);
	}

	public static void install(Context context) {
		// Prefers an existing full APK; otherwise patches from an existing diff and installs only
		// if the result parses. An invalid patch result is deleted without starting a new
		// download, and with neither file nothing happens.
		if (FILE.isExist(getDownloadFilePath())) {
			ApkInstaller.install(context, getDownloadFilePath());
		} else if (FILE.isExist(getDiffFilePath())) {
			PatchUtil.patch(context.getPackageCodePath(), getDownloadFilePath(), getDiffFilePath());
			FILE.deleteFileSafe(new File(getDiffFilePath()));
			PackageInfo info = IreaderApplication.getInstance().getPackageManager().getPackageArchiveInfo(getDownloadFilePath(), PackageManager.GET_META_DATA);
			if (info == null || info.applicationInfo == null) {
				FILE.deleteFileSafe(new File(getDownloadFilePath()));
			} else {
				ApkInstaller.install(context, getDownloadFilePath());
			}
		}
	}

	public static void doDownload(Context context) {
		// Status 4 installs and 1 reports a running download. Any other status checks storage,
		// free space and network in that order, and the first failure shows a toast and returns.
		// Otherwise it marks the check as manual and starts a diff-preferred download.
		int status = getDownloadStatus(context);
		switch (status) {
		case -1:
			APP.showToast(R.string.update_apk_error);
			break;
		case 4:
			install(context);
			break;
		case 1:
			APP.showToast(R.string.update_downloading_msg);
			break;
		default:
			boolean hasSdcard = StorageUtil.hasSdcard();
			boolean hadSpace = StorageUtil.hasFreeSpace();
			if (!hasSdcard) {
				APP.showToast(R.string.tip_sdcard_error);
				return;
			} else if (!hadSpace) {
				APP.showToast(R.string.storage_not_min_freeSpcae);
				return;
			} else if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
				APP.showToast(R.string.tip_net_error);
				return;
			} else {
				APP.showToast(R.string.soft_update_start_download);
			}
			saveAutoUpdate(false);
			startDownload(true);
			break;
		}
	}

}
