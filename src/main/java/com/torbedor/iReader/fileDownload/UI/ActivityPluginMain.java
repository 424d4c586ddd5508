/*
 * Shows a list of plugin entries taken from a slide row and keeps each row's download and install
 * state in step with the shared FileDownloadManager. loadPluginList builds the adapter and, for
 * every path in the inherited downloadPaths array, either registers an existing file or queues a
 * fresh download through downloadWithNetworkCheck. That method may ask before it calls
 * runDownloadAction when the network is not Wi-Fi. Each row's PluginItemHolder reads the manager's
 * property for its path and turns it, along with the plugin's install state, into a status code
 * for the status view. It also sets a point marker from versions stored in SPHelperTemp. Clicks,
 * long clicks, undo and uninstall callbacks change tasks, and a package-removed receiver redraws
 * the list.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.Slide.SlideLine;
import com.torbedor.iReader.Slide.SlideRow;
import com.torbedor.iReader.Slide.SlideRowChildren;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginInstaller;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.point.PointInfo;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpConstants;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivityPluginMain extends ActivityPluginBase {

	/**
	 * Preference keys holding the last version the user has seen for each plugin, stored as a
	 * float; saveVersion writes them and resolveStatus compares them with the server version to
	 * decide the point marker.
	 */
	public static final String PDF_VERSION = "pdf_new_plug_version";
	public static final String DICT_VERSION = "dict2_plug_version";
	public static final String TTS_VERSION = "tts_plug_version";
	/**
	 * Created only when loadPluginList finds a slide row, so it can stay null; onResume checks for
	 * that.
	 */
	private PluginListAdapter adapter;
	/**
	 * Registered in onCreate and unregistered in onDestroy, which also nulls it so a second
	 * onDestroy does not unregister twice.
	 */
	private UninstallPackageBroadcastReceiver uninstallReceiver;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The header is added before loadPluginList sets the adapter, which older ListView
		// versions require for header views.
		addBottomPadding();
		loadPluginList();
		// If no slide row was found, adapter is still null here, so the receiver's weak reference
		// is empty and its broadcasts change nothing.
		uninstallReceiver = new UninstallPackageBroadcastReceiver(adapter);
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		// ACTION_PACKAGE_REMOVED broadcasts carry a package: data URI, so the filter matches them
		// only with this scheme added.
		intentFilter.addDataScheme("package");
		registerReceiver(uninstallReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		if (uninstallReceiver != null) {
			unregisterReceiver(uninstallReceiver);
			uninstallReceiver = null;
		}
		super.onDestroy();
	}

	private void addBottomPadding() {
		Context context = getApplicationContext();
		Util.dipToPixel2(context, 15);
		View buttomView = new View(getApplicationContext());
		// An empty 8dp-high header spaces the first row from the top; it has no tag, which
		// onDownloadStatus relies on.
		buttomView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 8)));
		listView.addHeaderView(buttomView);
	}

	/**
	 * Takes the row from the "SliedeRow" intent extra when present, otherwise from SlideManager,
	 * and removes the plugin_dict2 and pluginwebdiff_pdf entries (case-insensitive) from that
	 * row's list in place before handing the same list to the adapter.
	 */
	private void loadPluginList() {
		SlideRow vSliderow = null;
		Intent intent = getIntent();
		if (null != intent && intent.hasExtra("SliedeRow")) {
			vSliderow = (SlideRow) intent.getSerializableExtra("SliedeRow");
		} else
			vSliderow = SlideManager.getInstance().getPluginList();

		if (null != vSliderow) {
			adapter = new PluginListAdapter();
			if(vSliderow != null && vSliderow.mArrayList != null){
				// Walks backwards so removing index i does not shift entries that are still to be
				// checked.
				for (int i = vSliderow.mArrayList.size() - 1; i >= 0; --i) {
					if(vSliderow.mArrayList.get(i).mName.equalsIgnoreCase("plugin_dict2") || vSliderow.mArrayList.get(i).mName.equalsIgnoreCase("pluginwebdiff_pdf")){
						vSliderow.mArrayList.remove(i);
					}
				}
			}
			adapter.setItems(vSliderow.mArrayList);
			// setAdapter runs later from the handler queue, while the loop below already reads
			// adapter.items directly.
			getHandler().post(new Runnable() {
					@Override
					public void run() {
						listView.setAdapter(adapter);
					}
			});
			int count = downloadPaths==null?0:downloadPaths.length;
			// For each saved download path, finds the row whose computed download path equals it;
			// children stays null when no row matches.
			for(int i=0;i<count;i++) {
				String path = downloadPaths[i];
				int size = adapter.getCount();
				SlideRowChildren children = null;
				for(int j=0;j<size;j++) {
					children = adapter.items.get(j);
					String downloadFullPath = FileDownloadConfig.getDownloadFullPath(children.mName);
					if(downloadFullPath.equals(path)) {
						break;
					}else {
						children = null;
					}
				}
				
				if(children == null) {
					// A path that matches no row ends the whole method, so the remaining paths are
					// not handled.
					return;
				}
				FileDownloadInfor property = FileDownloadManager.getInstance().getProperty(path);
				
				if(property == null){

					try{
						// The plugin id is the last path segment, e.g. "a/b/plugin_tts" gives
						// "plugin_tts"; an old-version zip is renamed into place so the check
						// below finds the file.
						String pluginid = path.substring(path.lastIndexOf(File.separator)+1);
						if(!FILE.isExist(path) && FILE.isExist(PluginUtil.getOldVersionZipPath(pluginid))){
							FILE.rename(PluginUtil.getOldVersionZipPath(pluginid),path);
						}
					}catch(IndexOutOfBoundsException e){
						e.printStackTrace();
					}
					
					// A file already on disk is registered at status 4 with no download; otherwise
					// a new download is queued, and for plugin_dict2 its version is stored first.
					if(FILE.isExist(FileDownloadConfig.getDownloadFullPath(children.mName))){
						property = createFileProperty(children);
						property.mDownload_INFO.downloadStatus = 4;
						FileDownloadManager.getInstance().add(property,4);
					} else {
						property = createFileProperty(children);
						if("plugin_dict2".equals(property.mFileName)){
							SPHelperTemp.getInstance().seFloat(DICT_VERSION, (float) property.mVersion);
						}
						downloadWithNetworkCheck(property, true, -1, null);
					}
					
				} else{
					AbsPlugin plugin = PluginFactory.createPlugin(property.mFileName);
					// A task at status 0, or at status 4 whose plugin reports an update against
					// PluginUtil's newest version, is cancelled with its file and replaced by a
					// fresh download.
					if(property.mDownload_INFO.downloadStatus == 0 
							|| ( property.mDownload_INFO.downloadStatus == 4 
									&& plugin != null 
									&& plugin.hasUpdate(PluginUtil.getPluginNewestVersion(property.mFileName)) )){
						
						FileDownloadManager.getInstance().cancel(path,true);
						property = createFileProperty(children);
						if("plugin_dict2".equals(property.mFileName)){
							SPHelperTemp.getInstance().seFloat(DICT_VERSION, (float) property.mVersion);
						}
						downloadWithNetworkCheck(property, true, -1, null);
					}
				}
			}
		}
	}

	@Override
	public void assembleToolbar() {
		setToolbarTitle(APP.getString(R.string.title_skin_plugin));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the dictionary plugin still holds meta in memory but its plugin.meta file is gone
		// from the plugin directory, the meta is cleared so it matches the disk; then every row is
		// redrawn.
		DictPlugin dictPlugin = (DictPlugin)PluginFactory.createPlugin("plugin_dict2");
		if (dictPlugin != null && dictPlugin.getMeta() != null && !FILE.isExist(PluginUtil.getPlugDir("plugin_dict2")+"plugin.meta")) {
			dictPlugin.setMeta(null);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Parses children.mVersion as a double; any exception, including an empty or non-numeric
	 * version, yields null. Type 17 is the value onDownloadStatus and onUninstallRequest filter
	 * on. The result is the property of the task returned by FileDownloadManager.add, not
	 * necessarily the local object, and null when add returns no task.
	 */
	private FileDownloadInfor createFileProperty(SlideRowChildren children) {
		// 添加下载队列
		FileDownloadInfor property = null;
		try {
			double version = Double.parseDouble(children.mVersion);
			property = new FileDownloadInfor(17, FileDownloadConfig.getDownloadFullPath(children.mName), 0, children.mURL // 下载url
					, children.mIconURL, children.mName // 相对文件名
					, ""
					, children.mApplyVersion
					, children.mCRC // 文件crc
					, ""
					, version // 新的插件版本
					, children.mShowName // 插件名字
					, true
					,null);
			property.mCRC = children.mCRC;
			FileDownload task = FileDownloadManager.getInstance().add(property);
			if(task != null)
				return task.mFileProperty;
			else
				return null;
		} catch (Exception e) {
			return null;
		}
	}


	@Override
	public void onDownloadStatus(FileDownloadInfor property) {
		// Only type 17 properties affect this list. Only visible child rows are scanned, because
		// off-screen rows are rebound by getView when they scroll back in. The scan stops at the
		// first matching row.
		if (property != null && property.mType != 17) {
			return;
		}
		int count = listView.getChildCount();
		for (int i = 0; i < count; i++) {
			View item = listView.getChildAt(i);
			Object holderView = item.getTag();
			// The header view from addBottomPadding carries no holder tag, hence the null check.
			if (holderView != null) {
				PluginItemHolder itemHolder = ((PluginItemHolder) holderView);
				if (itemHolder.pluginItem != null) {
					if (itemHolder.downloadPath.equals(property.mDownload_INFO.filePathName )) {
						itemHolder.refresh();
						return;
					}
				}
			}
		}

	}

	@Override
	protected void onUninstallRequest(FileDownloadInfor property) {
		// Only type 17 properties at status 4 are uninstalled; an "unload_plugin" event is
		// recorded with the plugin's show name.
		switch (property.mType) {
			case 17:
				switch (property.mDownload_INFO.downloadStatus) {
					case 4:
						AbsPlugin absPlugin = PluginFactory.createPlugin(property.mFileName);
						PluginInstaller.getInstance().unInstall(absPlugin, property);
						// BEGIN 统计埋点
						ArrayMap<String, String> map = new ArrayMap<>();
						map.put("pluginID", property.mShowName);
						BEvent.event("unload_plugin", map);
						// End 统计埋点
						break;
				}
				break;
		}
	}

	@Override
	protected void onDownloadUndo(FileDownloadInfor property) {
		if (property == null) {
			return;
		}

		// Statuses 0 to 3 are undone. An installed plugin keeps its files: if it has an update,
		// the task is cancelled and re-added at status 4 so the row shows the installed state
		// again. Otherwise the task and the partly downloaded file are removed.
		switch (property.mDownload_INFO.downloadStatus) {
			case 0:
			case 1:
			case 2:
			case 3:
				AbsPlugin plugin = PluginFactory.createPlugin(property.mFileName);
				if (plugin.isInstall(0, false)) {
					// 已安装，不删除文件
					if(plugin.hasUpdate(PluginUtil.getPluginNewestVersion(property.mFileName))){
						// 如果有更新 仅删除下载任务
						FileDownloadManager.getInstance().cancel(property.getFilePath());
						property.mDownload_INFO.downloadStatus = 4;
						FileDownloadManager.getInstance().add(property);
					}
				} else {
					// 删除任务，删除文件 下载一半的插件.dex 删除掉
					FileDownloadManager.getInstance().cancel(property.getFilePath(),true);
				}
				// BEGIN 统计埋点
				ArrayMap<String, String> map = new ArrayMap<>();
				map.put("pluginID", property.mShowName);
				BEvent.event("down_plugin_undo", map);
				// END 统计埋点
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Returns the first SlideRow, across all lines in order, whose isPlugin() is true; a null
	 * list, null lines or no match give null.
	 */
	public SlideRow getPluginList(ArrayList<SlideLine> slideLines) {
		int lineSize = slideLines == null ? 0 : slideLines.size();
		for (int i = 0; i < lineSize; i++) {
			SlideLine lineTemp = slideLines.get(i);
			int rowSize = lineTemp == null ? 0 : lineTemp.mArrayList.size();
			for (int j = 0; j < rowSize; j++) {
				SlideRow item = lineTemp.mArrayList.get(j);
				if (item.isPlugin()) {
					return item;
				}

			}
		}
		return null;
	}

	/**
	 * One holder per inflated row view. bindViews runs once at inflation, bindChildren on every
	 * getView, and refresh on status callbacks. The listeners read pluginItem and downloadPath
	 * when they fire, so they act on whatever plugin the row shows now.
	 */
	private class PluginItemHolder {
		private UIDownloadStatuTextView statusView;
		private ImageView icon;
		private TextView nameText;
		private UIPointFrameLayout pointLayout;
		private SlideRowChildren pluginItem;
		private String downloadPath;
		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// If the plugin needs a newer app, e.g. version code 100 against mApplyVersion
				// "120", the user is sent to the software update. The marker is cleared and the
				// plugin version is saved so the marker stays off. Any parse failure skips this
				// check.
				int clientCode = Integer.parseInt(Device.APP_UPDATE_VERSION);
				int applyVersion = 0;
				try {
					if (!TextUtils.isEmpty(pluginItem.mApplyVersion))
						applyVersion = Integer.parseInt(pluginItem.mApplyVersion);
					if (clientCode < applyVersion) {
						APP.showToast(R.string.plugin_update_software);
						// 提示升级安装包
						SoftUpdateManager.checkUpdate();

						pointLayout.setPoint(0);
						saveVersion(pluginItem.mName, Double.parseDouble(pluginItem.mVersion));
						return;
					}
				} catch (Exception e) {
				}

				// No task yet: a new download is created. Status 5 is ignored. Status 0 and every
				// other status go through downloadWithNetworkCheck with isAdd false, which hands
				// the path to changeStatus.
				FileDownloadInfor property = FileDownloadManager.getInstance().getProperty(downloadPath);

				if (property != null) {
					if (property.mDownload_INFO.downloadStatus != 5) {
						switch (property.mDownload_INFO.downloadStatus) {
							case 0:
								if (HttpConstants.NET_TYPE_INVALID == DeviceInfor.getNetType(APP.getAppContext())) {
									APP.showToast(APP.getString(R.string.tip_net_error));
								} else {
									if (ensurePluginDir(property.mFileName)) {
										downloadWithNetworkCheck(property, false, -1, PluginItemHolder.this);
									} else{
										APP.showToast(R.string.create_folder_fail);
									}
								}

								break;
							// Status 4: an installed plugin with an update gets its old task and
							// file replaced by a new task at status 7, and newVersion is saved
							// once it starts. A plugin that is not installed and has type 4 is
							// installed from the downloaded file.
							case 4:
								AbsPlugin plugin = PluginFactory.createPlugin(property.mFileName);
								if (plugin != null) {
									if (plugin.isInstall(0, false)) {
										double newVersion = -1;
										try {
											if(!TextUtils.isEmpty(pluginItem.mVersion))
												newVersion = Double.parseDouble(pluginItem.mVersion);
										} catch (NumberFormatException e) {
										}
										if (plugin.hasUpdate(newVersion)) {
											// 如果有更新 仅删除下载任务
											FileDownloadManager.getInstance().cancel(downloadPath,true);
											property = createFileProperty(pluginItem);
											property.mDownload_INFO.downloadStatus = 7;
											downloadWithNetworkCheck(property, true, newVersion, PluginItemHolder.this);
										}
									}else{
										if (plugin.getType() == 4) {
											PluginInstaller.getInstance().install(plugin, property);
										}
									}
								}else {
									APP.showToast( APP.getString(R.string.install_fail_and_update) );
								}
								break;
							default:// 下载状态
								if (HttpConstants.NET_TYPE_INVALID == DeviceInfor.getNetType(APP.getAppContext())) {
									APP.showToast(APP.getString(R.string.tip_net_error));
								} else {
									if (ensurePluginDir(property.mFileName)) {
										downloadWithNetworkCheck(property, false, -1, PluginItemHolder.this);
									} else{
										APP.showToast(R.string.create_folder_fail);
									}
								}
								break;
						}
					}
				} else {
					if (HttpConstants.NET_TYPE_INVALID == DeviceInfor.getNetType(APP.getAppContext())) {
						APP.showToast(APP.getString(R.string.tip_net_error));
					} else {
						property = createFileProperty(pluginItem);
						if (ensurePluginDir(property.mFileName)) {
							// Only plugin_dict2 passes its version, so runDownloadAction saves it
							// and clears the marker; the others pass -1 and only log a download
							// event.
							if ("plugin_dict2".equals(pluginItem.mName)) {
								downloadWithNetworkCheck(property, true, Double.parseDouble(pluginItem.mVersion), PluginItemHolder.this);
							} else {
								downloadWithNetworkCheck(property, true, -1, PluginItemHolder.this);
							}
						} else{
							APP.showToast(R.string.create_folder_fail);
						}
					}
				}
			}
		};

		private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// For a type 4 plugin that is not installed while at status 0 or 4, the press is
				// swallowed with no dialog. An installed one is forced to status 4 before the
				// dialog. Returning true consumes the long press in every case.
				FileDownloadInfor property = FileDownloadManager.getInstance().getProperty(downloadPath);
				if (property != null) {
					AbsPlugin plugin = PluginFactory.createPlugin(pluginItem.mName);
					if (plugin != null && plugin.getType() == 4) {
						if ((!plugin.isInstall(0, false)) && (property.mDownload_INFO.downloadStatus == 4 
								|| property.mDownload_INFO.downloadStatus == 0)) {
							return true;
						}else{
							if(plugin.isInstall(0, false)){
								property.mDownload_INFO.downloadStatus = 4;
							}
						}
					}
					
					if(property.mDownload_INFO.downloadStatus != 5){
						showOperationDialog(property);
						// BEGIN 统计埋点
						ArrayMap<String, String> map = new ArrayMap<>();
						map.put("pluginID", property.mShowName);
						BEvent.event("press_plugin", map);
						// END 统计埋点
					}
				}
				return true;
			}
		};

		private void bindViews(View view) {
			icon = (ImageView) view.findViewById(R.id.download_item_Icon);
			nameText = (TextView) view.findViewById(R.id.download_item_Name);
			statusView = (UIDownloadStatuTextView) view.findViewById(R.id.tv_download_item_Status);
			pointLayout = (UIPointFrameLayout) view.findViewById(R.id.download_point_layout);
			statusView.setOnClickListener(clickListener);
			view.setOnClickListener(clickListener);
			view.setOnLongClickListener(longClickListener);
		}

		/**
		 * A null itemPlugin keeps the previous pluginItem and downloadPath. The bitmap is cleared
		 * first, so a recycled row shows its placeholder drawable rather than the prior plugin's
		 * icon until the network icon arrives.
		 */
		private void bindChildren(SlideRowChildren itemPlugin) {

			int resID;
			if (null != itemPlugin) {
				this.pluginItem = itemPlugin;
				downloadPath = FileDownloadConfig.getDownloadFullPath(pluginItem.mName);
			}
			if (pluginItem.mName.equalsIgnoreCase("pluginwebdiff_pdf")) {
				resID = R.drawable.module_pdf;
			} else if (pluginItem.mName.equalsIgnoreCase("plugin_tts")) {
				resID = R.drawable.module_tts;
			} else if (pluginItem.mName.equalsIgnoreCase("plugin_dict2")) {
				resID = R.drawable.module_dict;
			} else if (pluginItem.mName.equalsIgnoreCase("plugin_office")) {
				resID = R.drawable.module_office;
			} else {
				resID = R.drawable.module_lack;
			}
			icon.setImageBitmap(null);
			icon.setBackgroundResource(resID);
			nameText.setText(pluginItem.mShowName);
			VolleyLoader.getInstance().get(pluginItem.mIconURL, FileDownloadConfig.getDownloadFullIconByUrlPath(pluginItem.mIconURL),
					new ImageListener() {
						@Override
						public void onErrorResponse(ErrorVolley volleyError) {
						}

						@Override
						public void onResponse(ImageContainer response, boolean isImmediate) {
							// The cache key is compared with the current item's icon path, so a
							// response for a plugin this recycled row no longer shows is dropped.
							if (!BitmapUtil.isRecycle(response.mBitmap)
									&& response.mCacheKey.equals(FileDownloadConfig.getDownloadFullIconByUrlPath(pluginItem.mIconURL))) {
								response.mBitmap.setDensity((int) (240 * density));
								icon.setImageBitmap(response.mBitmap);
								icon.postInvalidate();
							}
						}
					});
			FileDownloadInfor property = FileDownloadManager.getInstance().getProperty(downloadPath);
			applyStatus(property);
		}

		private void refresh() {
			FileDownloadInfor property = FileDownloadManager.getInstance().getProperty(downloadPath);
			applyStatus(property);
		}

		/**
		 * With no task for the path, an old zip is migrated and a status 4 task is registered when
		 * the plugin is installed or its file exists. For plugin_dict2, an installed or downloaded
		 * plugin_dict instead shows status 7, with flag 0 when no DICT_VERSION is stored and flag
		 * -1 otherwise.
		 */
		private void applyStatus(FileDownloadInfor property) {
			pointLayout.setPoint(0);
			int status = 0;
			double progress = 0.0;
			if (property == null) {
				if(!FILE.isExist(downloadPath) && FILE.isExist(PluginUtil.getOldVersionZipPath(pluginItem.mName))){
					FILE.rename(PluginUtil.getOldVersionZipPath(pluginItem.mName),downloadPath);
				}
				
				AbsPlugin plugin = PluginFactory.createPlugin(pluginItem.mName);
				if(plugin != null && "plugin_dict2".equals(pluginItem.mName)){
					AbsPlugin dictPlugin = PluginFactory.createPlugin("plugin_dict");
					if( (FILE.isExist(PluginUtil.getPlugDir("plugin_dict")+"plugin.meta")
							&& dictPlugin.isInstall(0, false)) || FILE.isExist(FileDownloadConfig.getDownloadFullPath("plugin_dict"))){
						float dict2Version = SPHelperTemp.getInstance().getFloat(DICT_VERSION,0);
						PointInfo point = new PointInfo();
						if(Float.compare(dict2Version,0)==0) {
							point.mFlag = 0;
						}else {
							point.mFlag = -1;
						}
						pointLayout.setPoint(point);
						
						status = 7;
					}else if( (plugin.isInstall(0, false) && FILE.isExist(PluginUtil.getPlugDir("plugin_dict2")+"plugin.meta") ) || ( FILE.isExist(downloadPath) && FILE.getSize(downloadPath) > 1024 ) ){
						property = createFileProperty(pluginItem);
						property.mDownload_INFO.downloadStatus = 4;
						FileDownloadManager.getInstance().add(property,4);
					}
				}else{
					if ((plugin != null && plugin.isInstall(0, false))
							|| (FILE.isExist(downloadPath))) {
						property = createFileProperty(pluginItem);
						property.mDownload_INFO.downloadStatus = 4;
						FileDownloadManager.getInstance().add(property,4);
					}
				}
			}
			if (property != null) {
				// Progress comes from the total and downloaded sizes; statuses 4 and 5 are
				// resolved further, and any installed type 4 plugin finally shows 6.
				progress = DOWNLOAD_INFO.createDownloadProgress(property.mDownload_INFO.fileTotalSize, property.mDownload_INFO.downloadSize);
				status = property.mDownload_INFO.downloadStatus;
				switch (status) {
					case 4:
					case 5:
						status = resolveStatus(property);
						break;
					default:
						break;
				}
				
				AbsPlugin plugin = PluginFactory.createPlugin(pluginItem.mName);
				if (plugin != null && plugin.getType() == 4 && plugin.isInstall(0, false)) {
					status = 6;
				}
			}
			statusView.setDownload(status, progress, false);
		}

		/**
		 * Starts at 5, which is returned while an install runs or has just been started.
		 * Properties without a CRC, or whose plugin cannot be created, give 0. With an update
		 * available the result is 7. Without one: installed gives 6, a file of type 4 gives 4, a
		 * missing file resets the task, redraws the row and gives 0.
		 */
		private int resolveStatus(FileDownloadInfor propertyTemp) {
			int result = 5;
			double newVersion = -1;
			try {
				if(!TextUtils.isEmpty(pluginItem.mVersion))
					newVersion = Double.parseDouble(pluginItem.mVersion);
			} catch (NumberFormatException e) {
			}
			if (null != propertyTemp) {
				if (propertyTemp.isCRC()) {

					AbsPlugin plugin = PluginFactory.createPlugin(propertyTemp.mFileName);

					if (plugin != null) {
						if (plugin.hasUpdate(newVersion)) {
							resumeDownload(propertyTemp);
							// 如果正在安装,仍旧显示安装
							if (PluginInstaller.getInstance().isInstalling(plugin)) {
								return result;
							}
							PointInfo point = new PointInfo();
							// 每次改变后台版本号后需要在该处加上缓存的key值
							float versionTemp = 0.0f;
							if(propertyTemp.mFileName.equalsIgnoreCase("pluginwebdiff_pdf")){
								versionTemp = SPHelperTemp.getInstance().getFloat(PDF_VERSION,0);
							}else if(propertyTemp.mFileName.equalsIgnoreCase("plugin_dict2")){
								versionTemp = SPHelperTemp.getInstance().getFloat(DICT_VERSION,0);
							}else if(propertyTemp.mFileName.equalsIgnoreCase("plugin_tts")){
								versionTemp = SPHelperTemp.getInstance().getFloat(TTS_VERSION,0);
							}
							// Example: stored 1.0 and server "1.2" set flag 0 (marker shown). An
							// empty or unparseable server version leaves newVersion at -1, so
							// stored 0 is not less and the flag is -1. Plugins other than the
							// three keyed ones compare against 0.
							if (versionTemp < (float) newVersion) {
								point.mFlag = 0;
								pointLayout.setPoint(point);
								if ("pluginwebdiff_pdf".equalsIgnoreCase(pluginItem.mName)) {
									SlideManager.getInstance().setPdfNeedUpdate(true);
								}
							} else {
								point.mFlag = -1;
								pointLayout.setPoint(point);
							}
							return 7;
						} else {
							if ("pluginwebdiff_pdf".equalsIgnoreCase(pluginItem.mName)) {
								SlideManager.getInstance().setPdfNeedUpdate(false);
							}
						}

						if (plugin.isInstall(0, false)) {
							resumeDownload(propertyTemp);
							return 6;
						} else {
							if (FILE.isExist(FileDownloadConfig.getDownloadFullPath(propertyTemp.mFileName))) {
								if (plugin.getType() == 4) {
									return 4;
								}
								PluginInstaller.getInstance().install(plugin, propertyTemp);
								return result;
							}else{
								propertyTemp.mDownload_INFO.reset();
								applyStatus(propertyTemp);
								return 0;
							}
						}
					}
				}
			}
			return 0;
		}

		/**
		 * Only a task not already at status 4 is set to 4 and re-added to the manager.
		 */
		private void resumeDownload(FileDownloadInfor property) {
			if (property != null && property.mDownload_INFO.downloadStatus != 4) {
				// 恢复状态
				property.mDownload_INFO.downloadStatus = 4;
				FileDownloadManager.getInstance().add(property);
			}
		}

		private void saveVersion(final String pluginName, double version) {
			if ("pluginwebdiff_pdf".equalsIgnoreCase(pluginName)) {
				SPHelperTemp.getInstance().seFloat(PDF_VERSION, (float)version);
			}else if("plugin_dict2".equalsIgnoreCase(pluginName)){
				SPHelperTemp.getInstance().seFloat(DICT_VERSION,(float)version);
			}else if("plugin_tts".equalsIgnoreCase(pluginName)){
				SPHelperTemp.getInstance().seFloat(TTS_VERSION,(float)version);
			}
		}
		
		/**
		 * An empty id fails. Otherwise the directory is created and the result is whether it
		 * exists afterwards, so an existing directory also counts as success.
		 */
		private boolean ensurePluginDir(String pluginId) {
			if(TextUtils.isEmpty(pluginId))
				return false;
			String path = PluginUtil.getPlugDir(pluginId);
			FILE.createDir(path);
			return FILE.isDirExist(path);
		}
	}

	private class PluginListAdapter extends BaseAdapter {

		/**
		 * The slide row's own list, already filtered in loadPluginList.
		 */
		private ArrayList<SlideRowChildren> items;

		private void setItems(ArrayList<SlideRowChildren> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PluginItemHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), R.layout.download_list_status_item_layout, null);

				holder = new PluginItemHolder();
				holder.bindViews(convertView);
				convertView.setTag(holder);
			} else {
				holder = (PluginItemHolder) convertView.getTag();
			}

			holder.bindChildren((SlideRowChildren) getItem(position));

			// The last row hides its bottom divider; both branches are set because recycled views
			// keep the previous visibility.
			if(position == items.size() - 1){
				convertView.findViewById(R.id.bottom_divider_line).setVisibility(View.GONE);
			}else{
				convertView.findViewById(R.id.bottom_divider_line).setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * Static, so plugin file names for which the user chose to remember the non-Wi-Fi choice skip
	 * the dialog in later instances of this activity within the same process.
	 */
	private static ArrayMap<String, Boolean> noAlertPlugins;

	/**
	 * Without a holder, used when loadPluginList resumes tasks at startup, the task is just
	 * started. With isAdd, the task starts and a positive newVersion is saved, after which the
	 * list is redrawn and the marker cleared. Without isAdd, an event is logged from the current
	 * status and the holder's path goes to changeStatus.
	 */
	private void runDownloadAction(FileDownloadInfor property, boolean isAdd, double newVersion, PluginItemHolder holder) {
		if(holder==null) {
			FileDownloadManager.getInstance().start(property.getFilePath());
		}else {
			if (isAdd) {
				FileDownloadManager.getInstance().start(property.getFilePath());
				if(newVersion>0){
					holder.saveVersion(property.mFileName, newVersion);
					adapter.notifyDataSetChanged();
					holder.pointLayout.setPoint(0);
				} else {
					// BEGIN 统计埋点
					if (holder.pluginItem != null)
						BEvent.event("down_plugin", holder.pluginItem.mShowName);
					// END 统计埋点
				}
			} else {
				// BEGIN 统计埋点
				if (property.mDownload_INFO.downloadStatus == 1) {
					ArrayMap<String, String> map = new ArrayMap<>();
					map.put("pluginID", property.mShowName);
					BEvent.event("suspend_down_plugin", map);
				} else if (property.mDownload_INFO.downloadStatus == 0) {
					ArrayMap<String, String> map = new ArrayMap<>();
					map.put("pluginID", property.mShowName);
					BEvent.event("down_plugin", map);
				} else {
					ArrayMap<String, String> map = new ArrayMap<>();
					map.put("pluginID", property.mShowName);
					BEvent.event("continue_down_plugin", map);
				}
				// END 统计埋点
				FileDownloadManager.getInstance().changeStatus(holder.downloadPath);
			}
		}
	}

	/**
	 * A null property, or no network, stops here after a toast. The download runs without asking
	 * when the status is 1, on Wi-Fi, or when the file name is remembered. Otherwise a dialog
	 * decides: 1 does nothing, 11 runs once, and any other choice runs and remembers the file
	 * name.
	 */
	private void downloadWithNetworkCheck(final FileDownloadInfor property, final boolean isAdd, final double newVersion,final PluginItemHolder holder) {
		if(property == null)
			return;
		int netType = DeviceInfor.getNetType(APP.getAppContext());
		if (HttpConstants.NET_TYPE_INVALID == netType) {
			APP.showToast(APP.getString(R.string.tip_net_error));
			return;
		}
		boolean allow = false;
		if(property.mDownload_INFO.downloadStatus == 1)
			allow = true;
		
		if(!allow)
			allow = HttpConstants.NET_TYPE_WIFI == netType;
		if(!allow){
			if (noAlertPlugins == null)
				noAlertPlugins = new ArrayMap<>();
			// containsKey is checked first so get never returns null, which would fail when
			// unboxed.
			if (noAlertPlugins.containsKey(property.mFileName) && noAlertPlugins.get(property.mFileName))
				allow = true;			
		}
		if (allow) {
			runDownloadAction(property, isAdd, newVersion, holder);
		} else {
			String msg = APP.getString(R.string.voice_network_not_wifi);
			APP.showDialog_custom(APP.getString(R.string.download_tip), msg, R.array.alert_voice_btn_d, new IDefaultFooterListener() {

				@Override
				public void onEvent(int which, Object extInfo) {
					switch (which) {
						case 1:
							// if cancel did nothing
							break;
						case 11:
							// 下载或安装，不记住选择
							runDownloadAction(property, isAdd, newVersion, holder);
							break;
						default:
							noAlertPlugins.put(property.mFileName, true);
							// 下载或安装
							runDownloadAction(property, isAdd, newVersion, holder);

					}
				}

			}, true, null);
		}
	}
	
	/**
	 * Static with a weak reference, so the registered receiver does not keep the inner adapter,
	 * and through it the activity, alive. Any package removal on the device redraws the list so
	 * install checks run again.
	 */
	public static class UninstallPackageBroadcastReceiver extends BroadcastReceiver {
		private WeakReference<PluginListAdapter> adapterRef;
		UninstallPackageBroadcastReceiver(PluginListAdapter adapter) {
			adapterRef = new WeakReference<>(adapter);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
				PluginListAdapter adapter = adapterRef.get();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
	}
}
