/*
 * Checks installed plugins against a server, downloads newer packages and installs them, reporting
 * each outcome as a broadcast. One lazily created instance shares three maps: ids with a
 * single-plugin request in flight, download records waiting to be installed, and the versions
 * known to be installed. updateInstallPlugin fills the version map, keeps the ids on a
 * force-update list and asks the server for all of them in one request, while downloadPluginInfo
 * asks for one plugin. Both hand newer entries to installDownloadedPlugin, which starts the
 * download or, once the file exists, patches or checks it and installs.
 */
package com.torbedor.iReader.plugin.dync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.DownloadExtras;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.apk.ApkDownloadScheduler;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.idea.JsonHttpChannel;
import com.torbedor.iReader.idea.JsonResponse;
import com.torbedor.iReader.idea.JsonResponseAdapter;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginInstaller;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.LocalPlugin;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginInstallManager {
	/**
	 * Version stored by installReceiver after an install broadcast; being the largest int, it
	 * makes isInstallPlugin true for any requested version.
	 */
	public static int PLUGIN_VER_NEWEST = Integer.MAX_VALUE;
	/**
	 * Status code in onFail meaning the server has nothing newer, answered with a success
	 * broadcast rather than a failure.
	 */
	public static int RSP_CODE_NEWEST_PLUGIN = 1;

	/**
	 * Plugin ids with a downloadPluginInfo request in flight; a second call for the same id
	 * returns at once, and both callbacks remove the id so a later call can retry.
	 */
	private HashSet<String> downloadingPluginIds = new HashSet<String>();
	/**
	 * Download records keyed by plugin id, waiting for installDownloadedPlugin; an install
	 * broadcast or enterPluginError removes the entry.
	 */
	private ConcurrentHashMap<String, FileDownloadInfor> pendingDownloadInfos = new ConcurrentHashMap<String, FileDownloadInfor>();

	/**
	 * Versions by plugin id, filled from PluginManager by loadInstalledVersions and raised to
	 * PLUGIN_VER_NEWEST by installReceiver.
	 */
	private ConcurrentHashMap<String, Double> installedVersions = new ConcurrentHashMap<String, Double>();

	private static PluginInstallManager instance;

	/**
	 * Created on first call; the constructor registers installReceiver, so registration happens
	 * once for the instance.
	 */
	public static PluginInstallManager getInstance() {
		if (instance == null) {
			synchronized (PluginInstallManager.class) {
				if (instance == null) {
					instance = new PluginInstallManager();
				}
			}
		}
		return instance;
	}

	private ActionObservable.ActionReceiver installReceiver = new ActionObservable.ActionReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without extras carry no plugin id and are ignored.
			if (intent.getExtras() == null) {
				return;
			}

			if ("action_plugin_install".equalsIgnoreCase(intent.getAction())) {
				String pluginId = intent.getExtras().getString("pluginId");

				// sendInstallBroadcast sends this same action, so a success reported by this
				// class, once received here, marks the plugin newest and drops its pending record.
				installedVersions.put(pluginId, new Double(PLUGIN_VER_NEWEST));
				pendingDownloadInfos.remove(pluginId);
			}
		}
	};

	private PluginInstallManager() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_plugin_install");
		intentFilter.addAction("action_plugin_download");
		ActionManager.registerBroadcastReceiver(installReceiver, intentFilter);
	}

	/**
	 * When no installed plugin is on the force-update list, buildUpdateRequestBody returns null
	 * and nothing is sent or broadcast.
	 */
	public void updateInstallPlugin() {
		// 获取当前已经安装的插件列表
		loadInstalledVersions();

		HashMap<String, Double> updateList = getForceUpdatePlugins();
		byte[] data = buildUpdateRequestBody(updateList);
		if (data != null) {
			HttpChannel ch = new HttpChannel();
			ch.setOnHttpEventListener(new HttpEventListener() {

				@Override
				public void onHttpEvent(BaseHttpRequest httpRequest, int eventType, Object param) {

					if (eventType == HttpConstants.EVENT_ON_FINISH_BYTE_ARRAY) {
						try {
							byte[] responseData = (byte[]) param;
							String body = new String(responseData, "UTF-8");

							JSONObject jsonObject = new JSONObject(body);
							JSONArray taskArray = jsonObject.optJSONArray("data");
							// A reply without a data array loops zero times, so every listed
							// plugin then gets a success broadcast below.
							int dataLen = taskArray == null ? 0 : taskArray.length();
							for (int i = 0; i < dataLen; i++) {

								JSONObject taskObject = taskArray.getJSONObject(i);
								// Each task's data field is a string holding a JSON array of
								// plugin entries, so it is parsed a second time.
								JSONArray plugArray = new JSONArray(taskObject.optString("data"));

								for (int j = 0; j < plugArray.length(); j++) {
									FileDownloadInfor info = parseFileDownloadInfor(plugArray.optJSONObject(j));
									// Only entries newer than the version PluginManager reports
									// are queued; mFileName serves as the plugin id key.
									if (info != null && PluginManager.getPluginVersion(info.mFileName) < info.mVersion) {
										pendingDownloadInfos.put(info.mFileName, info);
										installDownloadedPlugin(info.mFileName);
									}
								}
							}
							// 判断已经下载到待安装队列
							// 如果未包含，代表已经安装了新的插件版本
							for (String pluginId : updateList.keySet()) {
								if (!pendingDownloadInfos.containsKey(pluginId)) {
									// updateList keys come from installedVersions, so this lookup
									// finds the version sent in the request.
									sendInstallBroadcast(pluginId, installedVersions.get(pluginId));
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
							// A parse failure, such as a non-numeric version in
							// parseFileDownloadInfor, reports failure for every plugin in the
							// list, even those already queued above.
							broadcastPluginInfo(updateList);
						}

					} else if (eventType == HttpConstants.EVENT_ON_ERROR) {
						broadcastPluginInfo(updateList);
					}
				}
			});
			// The package name is appended, left empty when it is null, before the shared query
			// parameters are added.
			String url = new StringBuilder(URL.URL_INIT_MSG_TASK).toString();
			StringBuilder sb = new StringBuilder(url);
			String packageName = APP.getAppContext().getPackageName();
			if (packageName != null) {
				sb.append("&package=" + packageName);
			} else {
				sb.append("&package=");
			}
			ch.getUrlByteArray(URL.appendURLParam(sb.toString()), data);
		}
	}

	/**
	 * Sends a failure info broadcast, with noPlugin false, for each plugin in the list.
	 */
	private void broadcastPluginInfo(HashMap<String, Double> updateList) {
		for (Iterator iterator = updateList.keySet().iterator(); iterator.hasNext(); ) {
			String pluginId = (String) iterator.next();
			Intent installIntent = new Intent("action_plugin_info");
			installIntent.putExtra("actionSuccess", false);
			installIntent.putExtra("pluginId", pluginId);
			installIntent.putExtra("noPlugin", false);
			ActionManager.sendBroadcast(installIntent);
		}
	}

	// 升级插件检测已经安装插件是否已经更新
	public boolean isInstallPlugin(String pluginId, double pluginVersion) {
		// With no record the answer is false; recorded 3.0 against asked 2.5 gives true.
		Double version = installedVersions.get(pluginId);
		if (version != null && version >= pluginVersion) {
			return true;
		}
		return false;
	}

	/**
	 * Entries are added or overwritten, never removed, so ids marked newest by installReceiver are
	 * set back to their manifest version.
	 */
	private void loadInstalledVersions() {
		ConcurrentHashMap<String, Plug_Manifest> installPlugins = PluginManager.getInstalledPlugin();
		if (installPlugins != null) {
			Iterator<String> it = installPlugins.keySet().iterator();
			while (it.hasNext()) {
				String pluginId = it.next();
				Plug_Manifest pluginMeta = installPlugins.get(pluginId);

				if (pluginMeta != null) {
					double pluginVersion = pluginMeta.getVersion();
					installedVersions.put(pluginId, Double.valueOf(pluginVersion));
				}
			}
		}
	}

	/**
	 * Returns the installed plugins, with their recorded versions, whose ids appear on a list read
	 * by reflection from a config class in the pluginwebdiff_freeconfig plugin. If that plugin
	 * does not load or the call throws, the list stays null and the result is empty.
	 */
	public HashMap<String, Double> getForceUpdatePlugins() {
		HashMap<String, Double> dataList = new HashMap<String, Double>();

		ArrayList<String> refList = null;
		try {
			// 强制更新列表在线更新
			if (PluginManager.loadDiffPlugin("pluginwebdiff_freeconfig")) {
				Class<?> ModuleClass = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.plugin.config.PluginConfig");
				Method method = ModuleClass.getDeclaredMethod("getForceUpdatePlugins");
				refList = (ArrayList<String>) method.invoke(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (Iterator iterator = installedVersions.keySet().iterator(); iterator.hasNext(); ) {
			String pluginId = (String) iterator.next();

			if (refList != null && refList.contains(pluginId)) {
				dataList.put(pluginId, installedVersions.get(pluginId));
			}
		}
		return dataList;
	}

	/**
	 * Builds a form body such as tasks=24&versions=0&data={"24":[{"id":...,"version":...}]}, one
	 * object per id; it returns null for a null or empty map, and also when encoding throws.
	 */
	private byte[] buildUpdateRequestBody(HashMap<String, Double> ids) {
		byte[] resoult = null;

		if (ids != null && ids.size() > 0) {
			JSONObject plugArray = new JSONObject();
			JSONArray task = new JSONArray();
			Iterator ite = ids.keySet().iterator();

			while (ite.hasNext()) {
				JSONObject obj = new JSONObject();
				String value = (String) ite.next();
				try {
					obj.put("id", value);
					obj.put("version", ids.get(value));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				task.put(obj);
			}
			try {
				plugArray.put(String.valueOf(24), task);
				resoult = ("tasks=24&versions=0&data=" + plugArray.toString()).getBytes("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resoult;
	}

	/**
	 * Asks the server for one plugin's download record unless the installed version already beats
	 * pluginVersion with forceUpdate false, a record is already pending, or a request for it is in
	 * flight.
	 */
	public void downloadPluginInfo(final String pluginId, final Double pluginVersion, boolean forceUpdate) {
		if (StringChecks.isEmpty(pluginId)) {
			return;
		}
		// The version map is loaded on first use, since updateInstallPlugin may not have run yet.
		if (installedVersions.size() == 0) {
			loadInstalledVersions();
		}
		Double version = installedVersions.get(pluginId);

		// The check is strict: installed 3.0 against requested 3.0 still goes on to the server.
		if (!forceUpdate && version != null && version > pluginVersion) {
			sendInstallBroadcast(pluginId, pluginVersion);
			return;
		}
		// A record kept from an earlier reply is reused instead of asking again.
		if (pendingDownloadInfos.containsKey(pluginId)) {
			installDownloadedPlugin(pluginId);
			return;
		}
		if (downloadingPluginIds.contains(pluginId)) {
			return;
		}
		downloadingPluginIds.add(pluginId);
		JsonHttpChannel<FileDownloadInfor> ch = new JsonHttpChannel<FileDownloadInfor>() {

			@Override
			protected FileDownloadInfor parseBody(String body) throws JSONException {
				return toFileDownloadInfor(body);
			}

			protected FileDownloadInfor toFileDownloadInfor(String body) throws JSONException {
				JSONObject jsonObject = new JSONObject(body);
				return parseFileDownloadInfor(jsonObject);
			}
		};
		ch.setOnHttpJsonEventListener(new JsonResponseAdapter<FileDownloadInfor>() {

			@Override
			public void onSuccess(JsonResponse<FileDownloadInfor> response) {
				FileDownloadInfor info = response.body;
				// A reply not newer than PluginManager's version is reported as success with the
				// requested version.
				if (info != null && PluginManager.getPluginVersion(info.mFileName) < info.mVersion) {
					pendingDownloadInfos.put(info.mFileName, info);
					installDownloadedPlugin(info.mFileName);
				} else {
					sendInstallBroadcast(pluginId, pluginVersion);
				}
				// remove
				downloadingPluginIds.remove(pluginId);
			}

			@Override
			public void onFail(int statusCode, String reasonPhrase) {
				if (statusCode == RSP_CODE_NEWEST_PLUGIN) {
					sendInstallBroadcast(pluginId, pluginVersion);
				} else {
					Intent installIntent = new Intent("action_plugin_info");
					installIntent.putExtra("actionSuccess", false);
					installIntent.putExtra("pluginId", pluginId);
					// noPlugin is true for any non-zero status other than the newest-plugin code,
					// and false for zero.
					installIntent.putExtra("noPlugin", statusCode != 0);
					ActionManager.sendBroadcast(installIntent);
				}
				// remove
				downloadingPluginIds.remove(pluginId);
			}
		});
		StringBuilder url = new StringBuilder(URL.URL_CLIENT_PLUGIN);
		url.append("&plugin_id=").append(pluginId);
		// Sends the current version truncated to an int, so 2.7 goes as 2.
		url.append("&plugin_version=").append((int)PluginManager.getPluginVersion(pluginId));
		url.append("&refresh=").append("1");
		url.append("&package=").append(APP.getPackageName());
		ch.getUrlString(URL.appendURLParam(url.toString()));
	}

	/**
	 * Installs the downloaded file of a pending record when it is present and newer than both the
	 * installed and the default version, otherwise starts or cancels the download. The record must
	 * already be in pendingDownloadInfos.
	 */
	private void installDownloadedPlugin(String pluginId) {
		FileDownloadInfor info = pendingDownloadInfos.get(pluginId);
		if (info == null) {
			return;
		}
		// A record whose download status is 1 is left untouched.
		if (info.mDownload_INFO.downloadStatus == 1) {
			return;
		}
		FileDownloadManager.getInstance().add(info);
		// 安装插件
		boolean isCancle = false;
		String path = info.getFilePath();
		String strPath = info.getFilePath();

		// -1 stands for no installed or no default version, so any positive version passes the
		// comparisons below.
		Double version = Double.valueOf(-1);
		Double defaultver = Double.valueOf(-1);
		if (PluginManager.getInstalledPlugin().containsKey(info.mFileName)) {
			version = PluginManager.getInstalledPlugin().get(info.mFileName).getVersion();
		}
		if (PluginManager.getDefaultPlugin().containsKey(info.mFileName)) {
			defaultver = PluginManager.getDefaultPlugin().get(info.mFileName);
		}
		// Without the file on disk this block is skipped and the download is started at the end.
		if (FILE.isExist(path)) {
			if (!TextUtils.isEmpty(info.mFileInforExt.get("isDiffUpdate"))) {
				// Builds the full package at the zip path from the installed APK and the
				// downloaded diff; the diff is then deleted whether or not this worked.
				PatchUtil.patch(PluginUtil.getAPKPath(info.mFileName), PluginUtil.getZipPath(info.mFileName), path);
				// 删除diff包
				FILE.deleteFileSafe(new File(info.getFilePath()));
				if (!FILE.isExist(PluginUtil.getZipPath(info.mFileName))) {
					// When patching left no package, the record is switched to the full-package
					// URL and nothing is started here.
					ApkDownloadScheduler.setNewAllPluginURL(info);
					return;
				}
				PackageInfo pi = IreaderApplication.getInstance().getPackageManager().getPackageArchiveInfo(PluginUtil.getZipPath(info.mFileName), PackageManager.GET_META_DATA);

				if (pi != null && pi.applicationInfo != null) {
					LocalPlugin plugin = (LocalPlugin) PluginFactory.createPlugin(info.mFileName);
					Plug_Manifest manifest_Info = plugin.getPluginMeta();
					double newVersion = 0;
					if (manifest_Info != null) {
						newVersion = manifest_Info.getVersion();
					}
					// The built package's manifest version must reach the server version and
					// exceed both others; server 5, installed 4, default 3 and manifest 5
					// installs, while manifest 4 deletes the file.
					if (newVersion >= info.mVersion && newVersion > defaultver && newVersion > version) {
						PluginInstaller.getInstance().install(plugin, info);
						isCancle = true;

					} else {
						FILE.deleteFileSafe(new File(strPath));
					}

				} else {
					// 合成的包无效，删除后改为下载完整包
					FILE.deleteFileSafe(new File(PluginUtil.getZipPath(info.mFileName)));

					ApkDownloadScheduler.setNewAllPluginURL(info);
					return;
				}
			}
			else {
				LocalPlugin plugin = (LocalPlugin) PluginFactory.createPlugin(info.mFileName);

				Plug_Manifest manifest_Info = plugin.getPluginMeta();
				double newVersion = 0;
				if (manifest_Info != null) {
					newVersion = manifest_Info.getVersion();
				}
				// Same rule for a full package downloaded directly.
				if (newVersion >= info.mVersion && newVersion > defaultver && newVersion > version) {
					PluginInstaller.getInstance().install(plugin, info);
					isCancle = true;

				} else {
					FILE.deleteFileSafe(new File(strPath));
				}

			}

		}
		// A server version not above the installed or default one (server 4, installed 4) cancels
		// the download and reports success with the installed version, which is -1 when only the
		// default matched.
		if (info.mVersion <= version || info.mVersion <= defaultver) {
			isCancle = true;
			sendInstallBroadcast(pluginId, version);
		}
		// A started install or an outdated record cancels the download task; otherwise the
		// download starts, which also covers the missing-file case.
		if (isCancle) {
			FileDownloadManager.getInstance().cancel(info.getFilePath(), true);
		} else {
			FileDownloadManager.getInstance().start(info.mDownload_INFO.filePathName);
		}
	}

	public double getDownloadProgress(String pluginId) {
		return 1;
	}

	/**
	 * Type is the plugin id, version must parse as a number (a missing one gives an empty string
	 * and Double.valueOf throws NumberFormatException), and downloadType defaults to 1.
	 */
	private FileDownloadInfor parseFileDownloadInfor(JSONObject taskObject) {
		String plugid = taskObject.optString("type");
		// 版本
		String version = taskObject.optString("version");
		String downloadtype = taskObject.optString("downloadType", "1");
		String url = taskObject.optString("downloadUrl", "");
		// 根据有无增量更新的URL
		DownloadExtras extraInfo = new DownloadExtras();
		extraInfo.add("downloadtype", downloadtype);
		String path = PluginUtil.getZipPath(plugid);
		String diffurl = taskObject.optString("diffUrl", "");
		// With a diff URL the diff is fetched into the diff path, the full URL is kept under
		// updateURL, and isDiffUpdate marks the record for patching in installDownloadedPlugin.
		if (!TextUtils.isEmpty(diffurl)) {
			extraInfo.add("updateURL", url);
			url = diffurl;
			path = PluginUtil.getDiffZipPath(plugid);
			extraInfo.add("isDiffUpdate", "true");
		}
		// The plugin's directory is created before the record points a path into it.
		FILE.createDir(PluginUtil.getPlugDir(plugid));
		FileDownloadInfor info = new FileDownloadInfor(8, path, 0, url, "", plugid, "", "", "", "",
				Double.valueOf(version).doubleValue(), "",
				true, extraInfo);
		info.mAutoDownload = true;
		return info;
	}

	/**
	 * Success broadcast on action_plugin_install, the action installReceiver also handles.
	 */
	private void sendInstallBroadcast(String pluginId, double pluginVersion) {
		Intent installIntent = new Intent("action_plugin_install");
		installIntent.putExtra("pluginId", pluginId);
		installIntent.putExtra("pluginVersion", pluginVersion);
		installIntent.putExtra("actionSuccess", true);
		ActionManager.sendBroadcast(installIntent);
	}

	/**
	 * Marks the plugin as handled at its current PluginManager version, so isInstallPlugin for
	 * that version or lower returns true, clears both queues and sends a failure info broadcast
	 * without a noPlugin extra.
	 */
	public void enterPluginError(String pluginId) {
		// 标记为已经处理
		double ver = PluginManager.getPluginVersion(pluginId);
		installedVersions.put(pluginId, Double.valueOf(ver));
		// remove
		downloadingPluginIds.remove(pluginId);
		pendingDownloadInfos.remove(pluginId);

		Intent installIntent = new Intent("action_plugin_info");
		installIntent.putExtra("actionSuccess", false);
		installIntent.putExtra("pluginId", pluginId);
		ActionManager.sendBroadcast(installIntent);
	}
}
