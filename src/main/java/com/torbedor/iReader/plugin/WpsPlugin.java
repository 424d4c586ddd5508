/*
 * Handles an office plugin that is a separately installed Android app rather than extracted code.
 * Being installed means the office package is on the device, so name, version and update checks
 * return fixed values. install clears the plugin directory, saves a timestamped path info, and
 * passes the downloaded zip to the system APK installer. uninstall removes the app and the local
 * files.
 */
package com.torbedor.iReader.plugin;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.office.OfficeConstants;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.FILE;

import java.io.File;

public class WpsPlugin extends AbsPlugin {

	public WpsPlugin(String pluginId) {
		super(pluginId);
	}

	@Override
	public String getPluginName() {
		return null;
	}

	@Override
	public double getCurrVersion() {
		return 0;
	}

	@Override
	public boolean hasUpdate(double dstVer) {
		return false;
	}

	@Override
	public boolean isInstall(double dstVer, boolean isVerfyMD5) {
		// Installed state depends only on whether the office package is present; both arguments
		// are ignored.
		return ApkInstaller.isInstalled(APP.getAppContext(), OfficeConstants.getWpsPackageName());
	}
	
	public boolean hasApk() {
		String plugDir = PluginUtil.getPlugDir(pluginId);
		// Expected location is <plugin dir><pluginId>.apk.
		String sdApk = plugDir + pluginId + ".apk";
		File apkFile = new File(sdApk);
		return apkFile.exists();
	}

	@Override
	protected boolean install() {
		boolean ret = false;
		try {
			// 先删除已经存在的文件
			try {
				File baseModulePathF = new File(
						PluginUtil.getPlugDir(pluginId));
				if (!baseModulePathF.isDirectory()) {
					PluginUtil.deleteFile(baseModulePathF);
				} else {
					PluginUtil.deleteDirectory(baseModulePathF);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			PlatForm.clearPluginContext(pluginId);
		}

		String path = PluginUtil.getPlugDir(pluginId);
		PluginUtil.createDir(path); // 先创建plugin文件夹

		String sDestApk = path + pluginId + ".apk";

		cachedPathInfo = String.valueOf(System.currentTimeMillis());
		String src = PluginUtil.getZipPath(pluginId); // zip path
		if (FILE.isExist(src)) {
			// The result only reflects whether the zip existed when the installer was started, not
			// whether the app was installed.
			ret = true;
			PluginUtil.writePathInfo(pluginId, cachedPathInfo);
			ApkInstaller.install(APP.getAppContext(), src, false);
		}

		return ret;
	}

	@Override
	public boolean uninstall() {
		boolean ret = false;
		try {
			// The package removal is requested first; any exception from it skips the file
			// deletion below and returns false.
			ApkInstaller.uninstall(APP.getAppContext(), OfficeConstants.getWpsPackageName());
			String src = PluginUtil.getZipPath(pluginId);

			FILE.delete(src);

			// delete Plugin base dir
			File baseModulePathF = new File(PluginUtil.getPlugDir(pluginId));
			PluginUtil.deleteDirectory(baseModulePathF);

			PlatForm.clearPluginContext(pluginId);
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			PlatForm.clearPluginContext(pluginId);
		}
		return ret;
	}

}
