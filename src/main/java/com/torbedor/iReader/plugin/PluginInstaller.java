/*
 * Runs plugin install and uninstall on background threads and reports their progress through
 * DownloadService messages, toasts and "action_plugin_install" broadcasts. One shared map, guarded
 * by the class lock, holds a key per plugin and operation so the same operation on a plugin is
 * never started twice at once. Each thread removes its key in a finally block, even when the
 * plugin call throws. A failed install goes through one helper that sets the download status and
 * broadcasts the failure.
 */
package com.torbedor.iReader.plugin;

import android.content.Intent;
import android.support.v4.util.ArrayMap;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.fileDownload.DownloadService;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.FILE;

public class PluginInstaller {
	private static PluginInstaller instance;
	/**
	 * Keys are pluginId plus "install" or "uninstall", so one install and one uninstall of the
	 * same plugin can run at the same time.
	 */
	private ArrayMap<String, Object> installingTasks = new ArrayMap<String, Object>();

	private PluginInstaller() {
	}

	public static PluginInstaller getInstance() {
		// Double-checked creation; the field is not volatile.
		if (null == instance) {
			synchronized (PluginInstaller.class) {
				if (null == instance) {
					instance = new PluginInstaller();
				}
			}
		}
		return instance;
	}

	public boolean isInstalling(AbsPlugin plugin) {
		synchronized(PluginInstaller.class){
			return installingTasks.get(plugin.pluginId + "install") != null;
		}
	}

	/**
	 * 安装操作运行在线程中
	 */
	public void install(final AbsPlugin plugin,
			final FileDownloadInfor downloadProperty) {
		if (plugin == null || downloadProperty == null) {
			return;
		}

		synchronized(PluginInstaller.class){
			// A second request while a key is present returns at once with no message or callback.
			if (installingTasks.get(plugin.pluginId + "install") != null) {
				return;
			} else {
				installingTasks.put(plugin.pluginId + "install", new Object());
			}
		}

		// Status 4 is sent before the thread starts, and it is set again once the install
		// succeeds.
		downloadProperty.mDownload_INFO.downloadStatus = 4;
		DownloadService.sendMessage(downloadProperty);

		// 另外开线程去安装
		new Thread() {
			@Override
			public void run() {
				try {
					// The zip is looked up by the download's file name, while install works on
					// plugin.pluginId.
					if (FILE.isExist(PluginUtil.getZipPath(downloadProperty.mFileName))) {
						boolean success = plugin.install();
						if (!success) {
							notifyInstallFailed(plugin, downloadProperty);
							return;
						}

						downloadProperty.mDownload_INFO.downloadStatus = 4;
						// Types 4 and 5 get no toast and no stored version; type 1 also stores its
						// new version as a float and refreshes the update info.
						if (plugin.getType() != 4 && plugin.getType() != 5) {
							if(!PluginUtil.isHotFix(plugin.pluginId)) {
								APP.showToast(downloadProperty.mShowName
										+ APP.getResources()
										.getString(R.string.install_success));
							}
							if (plugin.getType() == 1) {
								SPHelperTemp.getInstance().seFloat(
										"pdf_new_plug_version",
										(float) plugin.getCurrVersion()); // 安装完成后更新
								SlideManager.getInstance()
										.getPDFUpdateInfo();
							}
						}

						DownloadService.sendMessage(downloadProperty);

						Intent intent = new Intent("action_plugin_install");
						intent.putExtra("pluginId", plugin.pluginId);
						intent.putExtra("pluginVersion", plugin.getCurrVersion());
						intent.putExtra("actionSuccess", true);
						ActionManager.sendBroadcast(intent);
					} else {
						if (!PluginUtil.isWebPlugin(downloadProperty.mFileName)) {
							notifyInstallFailed(plugin, downloadProperty);
						}else{
							//如果是webplugin，执行取消操作
							FileDownloadManager.getInstance().cancel(downloadProperty.getFilePath(), true);
						}
					}
				} catch (Exception e) {
					notifyInstallFailed(plugin, downloadProperty);
				} finally {
					synchronized(PluginInstaller.class){
						installingTasks.remove(plugin.pluginId + "install");
					}
				}
			}
		}.start();
	}

	/**
	 * 卸载操作运行在线程中
	 */
	public void unInstall(final AbsPlugin plugin,
			final FileDownloadInfor downloadProperty, final boolean showToast) {
		if (plugin == null || downloadProperty == null) {
			return;
		}

		synchronized(PluginInstaller.class){
			if (installingTasks.get(plugin.pluginId + "uninstall") != null) {
				return;
			} else {
				installingTasks.put(plugin.pluginId + "uninstall", new Object());
			}
		}

		if (showToast) {
			// The dialog is posted to the main-thread handler because this method may be called
			// from any thread.
			IreaderApplication.getInstance().getHandler().post(new Runnable() {
				@Override
				public void run() {
					APP.showProgressDialog(APP
							.getString(R.string.plugin_uninstalling));
				}
			});
		}

		new Thread() {
			@Override
			public void run() {
				try {
					// After a successful uninstall, the download entry for the plugin is
					// cancelled.
					boolean uninstallSuccess = plugin.uninstall();
					if (uninstallSuccess) {
						String cbFilePath = FileDownloadConfig
								.getDownloadFullPath(plugin.pluginId);
						FileDownloadManager.getInstance().cancel(cbFilePath,
								true);
					} else {
						APP.showToast(APP.getString(R.string.uninstall_failed));
					}
				} catch (Exception e) {
					// The return exits without a toast, but the finally block still clears the
					// key, hides the dialog and sends the message.
					return;
				} finally {
					synchronized(PluginInstaller.class){
						installingTasks.remove(plugin.pluginId + "uninstall");
					}
					// Hide and message are posted to the main thread even when no dialog was
					// shown.
					IreaderApplication.getInstance().getHandler()
							.post(new Runnable() {
								@Override
								public void run() {
									APP.hideProgressDialog();
									DownloadService
											.sendMessage(downloadProperty);
								}
							});
				}
			}
		}.start();

	}

	public void unInstall(final AbsPlugin plugin,
			final FileDownloadInfor downloadProperty) {
		// Defaults to showing the progress dialog.
		unInstall(plugin, downloadProperty, true);
	}

	/**
	 * 安装失败
	 */
	private void notifyInstallFailed(AbsPlugin plugin,
			FileDownloadInfor property) {
		// Status 0 means failed; it becomes 7 when a newer version is known, so the plugin can be
		// offered as an update.
		property.mDownload_INFO.downloadStatus = 0;
		if (plugin.hasUpdate(PluginUtil.getPluginNewestVersion(plugin.pluginId))) {
			property.mDownload_INFO.downloadStatus = 7;
		}
		
		if (!PluginUtil.isWebPlugin(property.mFileName)) {
			APP.showToast(R.string.install_fail);
		}
		DownloadService.sendMessage(property);

		Intent intent = new Intent("action_plugin_install");
		intent.putExtra("pluginId", plugin.pluginId);
		intent.putExtra("pluginVersion", plugin.getCurrVersion());
		intent.putExtra("actionSuccess", false);
		ActionManager.sendBroadcast(intent);
	}
}
