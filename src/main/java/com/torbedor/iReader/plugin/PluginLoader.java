/*
 * Extends the zip plugin to install a plugin package and to load its main class. install wipes the
 * old plugin directories, clears the cached plugin context, and unzips into a directory named
 * after the current time. It then installs native libraries for the device CPU and records that
 * directory name before verifying the result. loadMainClass runs its checks on a new thread:
 * download status, then installation and version compatibility when the platform is not ready,
 * then network type. Every callback is posted to the application's main handler, and the shared
 * loading flag decides whether onPluginLoadFinish is sent alongside the final result.
 */
package com.torbedor.iReader.plugin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpConstants;

import java.io.File;

/**
 * 类功能：插件解析 获取插件主类名 刷新插件状态
 */
public class PluginLoader extends ZipPlugin
{
	/**
	 * Set true only when loadMainClass has sent onPluginIsLoading. loadPluginClass then reads it
	 * to pair that message with onPluginLoadFinish.
	 */
	private boolean loading;

	public PluginLoader(String id)
	{
		super(id);
	}

	/**
	 * 静态方式 解压插件包 安装本地库 写入路径信息
	 */
	@Override
	public boolean install()
	{
		// Runs the parent install first, then deletes both the internal plugin directory and the
		// plugin directory, each as a file or a whole directory.
		boolean isInstalled = false;
		super.install();
		try
		{
			File oldDir = new File(PATH.getInsidePluginPath() + pluginId + "/");
			if (!oldDir.isDirectory())
			{
				PluginUtil.deleteFile(oldDir);
			} else
			{
				PluginUtil.deleteDirectory(oldDir);
			}

			oldDir = new File(PluginUtil.getPlugDir(pluginId));
			if (!oldDir.isDirectory())
			{
				PluginUtil.deleteFile(oldDir);
			} else
			{
				PluginUtil.deleteDirectory(oldDir);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			// Runs even when deletion throws, so no stale context survives a reinstall.
			PlatForm.clearPluginContext(pluginId);
		}

		PluginUtil.createDir(PluginUtil.getPlugDir(pluginId));

		// A fresh timestamp names this install, for example "1700000000000", and is passed to
		// unzip, the native library step and writePathInfo.
		cachedPathInfo = String.valueOf(System.currentTimeMillis());
		String zip = PluginUtil.getZipPath(pluginId);
		if (FILE.isExist(zip))
		{
			// Each step's success is inverted into fail, so a step runs only if the one before it
			// succeeded. Path info is written only after both the unzip and the native libraries
			// succeed.
			boolean fail = PluginUtil.unZipPlugin(pluginId, cachedPathInfo);
			fail = !fail;
			if (!fail)
			{
				fail = !installNativeLibs(cachedPathInfo, PluginUtil.getCpuArchitecture());
				if (!fail)
				{
					PluginUtil.writePathInfo(pluginId, cachedPathInfo);
					// The final result comes from a fresh isInstall check, not from the steps
					// above.
					isInstalled = isInstall(0, true);
				}
			}
		}
		return isInstalled;
	}

	/**
	 * 动态方式 设置插件下载状态 插件主类加载完毕
	 */
	public void loadMainClass(final PlatForm plat, final PluginCallback callback)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Cleared on every run so that a previous load's state does not trigger
				// onPluginLoadFinish.
				loading = false;
				Plug_Manifest meta = getPluginMeta();
				// 若插件包仍在下载中，返回未安装状态
				if (meta != null && meta.cfgName != null)
				{
					FileDownload downloadT = FileDownloadManager.getInstance().getTask(FileDownloadConfig.getDownloadFullPath(meta.cfgName));
					if (downloadT != null && downloadT.mFileProperty.mDownload_INFO != null)
					{
						// A download task whose status is anything but 0, 3 or 4 makes the plugin
						// report as not installed, and loading stops.
						if (downloadT.mFileProperty.mDownload_INFO.downloadStatus != 4
								&& downloadT.mFileProperty.mDownload_INFO.downloadStatus != 0
								&& downloadT.mFileProperty.mDownload_INFO.downloadStatus != 3)
						{
							if (callback != null)
								IreaderApplication.getInstance().getHandler().post(new Runnable()
								{
									public void run()
									{
										callback.onPlugingNotInstalled();
									}
								});
							return;
						}
					}
				}

				// When the platform is already ready, the install and compatibility checks are
				// skipped and only the network check remains.
				if (!plat.isReadyLoad())
				{
					loading = true;
					if (callback != null)
					IreaderApplication.getInstance().getHandler().post(new Runnable()
					{
						public void run()
						{
							callback.onPluginIsLoading();
						}
					});

					if (!isInstall(0, true))
					{
						if (callback != null)
						{
							IreaderApplication.getInstance().getHandler().post(new Runnable()
							{
								public void run()
								{
									callback.onPluginLoadFinish();
									callback.onPlugingNotInstalled();
								}
							});
						}
						return;
					}

					if (!isSupported())
					{
						if (callback != null)
						{
							IreaderApplication.getInstance().getHandler().post(new Runnable()
							{
								public void run()
								{
									callback.onPluginLoadFinish();
									callback.onPluginNotSupport();
								}
							});
						}
						return;
					}
				}

				// 加载类前 网络类型验证
				if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID || Device.getNetType() == HttpConstants.NET_TYPE_WIFI || APP.mIsWifiPlay == true)
				{
					// Loads at once when the network type is invalid or Wi-Fi, or when the user
					// has already allowed playback without Wi-Fi; otherwise a confirmation dialog
					// is shown on the main thread.
					loadPluginClass(plat, callback);
				} else if (!APP.mIsWifiPlay)
				{
					IreaderApplication.getInstance().getHandler().post(new Runnable()
					{
						public void run()
						{
							APP.showDialog(APP.getString(R.string.play_tip), APP.getString(R.string.no_wifi_tts_tip), new IDefaultFooterListener()
							{
								@Override
								public void onEvent(int what, Object arg)
								{
									// Codes 1 and 12 only end the loading state. Code 11 records
									// the user's consent in APP.mIsWifiPlay and loads the class on
									// the main thread.
									if (what == 1 || what == 12)
									{
										if (callback != null)
										{
											callback.onPluginLoadFinish();
										}
									} else if (what == 11)
									{
										APP.mIsWifiPlay = true;
										loadPluginClass(plat, callback);
									}
								}
							}, null);
						}
					});
				}
			}
		};
		new Thread(runnable).start();

	}

	/**
	 * Loads the manifest's mainClass through the platform context's class loader. It posts
	 * onSuccess with the class, or onPluginFailed on ClassNotFoundException, each preceded by
	 * onPluginLoadFinish when loading is set.
	 */
	private boolean loadPluginClass(final PlatForm plat, final PluginCallback callback)
	{
		final Class<?> cl;
		try
		{
			cl = plat.getAPPContext().getClassLoader().loadClass(getPluginMeta().mainClass);

			if (callback != null)
			{
				IreaderApplication.getInstance().getHandler().post(new Runnable()
				{
					public void run()
					{
						if (loading)
						{
							callback.onPluginLoadFinish();
						}
						callback.onSuccess(cl);
					}
				});
			}

		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			if (callback != null)
			{
				IreaderApplication.getInstance().getHandler().post(new Runnable()
				{
					public void run()
					{
						if (loading)
						{
							callback.onPluginLoadFinish();
						}
						callback.onPluginFailed();
					}
				});
			}
			return false;
		}
		return true;
	}

	/**
	 * Compares each bound with the fixed "7.10.0" part by part as integers, and skips a bound
	 * whose parts are all zero. A min of "7.10.1" fails (1 > 0), while a max of "8.0.0" passes
	 * because 8 > 7 ends the loop. A null config or a non-numeric part gives false.
	 */
	protected boolean isCompatible(Plug_Manifest config)
	{
		boolean isCompatibled = false;
		try
		{
			if (config != null)
			{
				String[] v1 = config.minVersion.split("\\.");
				String[] v2 = config.maxVersion.split("\\.");
				String currentVer = "7.10.0";
				String[] v3 = currentVer.split("\\.");
				if (!isAllZero(v1))
				{
					int len = (v1.length < v3.length) ? v1.length : v3.length;
					boolean equlaZero = true;
					for (int i = 0; i < len; i++)
					{
						if (Integer.valueOf(v1[i]) > Integer.valueOf(v3[i]))
						{
							return isCompatibled;
						}else if(Integer.valueOf(v1[i]) < Integer.valueOf(v3[i]))
						{
							equlaZero = false;
							break;
						}
					}
					if(equlaZero && v1.length > v3.length)
					{
						return isCompatibled;
					}
				}

				if (!isAllZero(v2))
				{
					int len = (v2.length < v3.length) ? v2.length : v3.length;
					boolean equlaZero = true;
					for (int i = 0; i < len; i++)
					{
						if (Integer.valueOf(v2[i]) < Integer.valueOf(v3[i]))
						{
							return isCompatibled;
						}else if(Integer.valueOf(v2[i]) > Integer.valueOf(v3[i]))
						{
							equlaZero = false;
							break;
						}
					}
					if(equlaZero && v2.length < v3.length)
					{
						return isCompatibled;
					}
				}
				isCompatibled = true;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return isCompatibled;
	}

	/**
	 * Uses the manifest from getPluginMeta; when it is null, isCompatible returns false.
	 */
	protected boolean isSupported()
	{
		return isCompatible(getPluginMeta());
	}

	/**
	 * Null or empty arrays, and arrays whose parts are all empty or zero, count as all zero; "0.0"
	 * gives true, "0.1" gives false.
	 */
	private boolean isAllZero(String[] v)
	{
		if (v == null || v.length == 0)
		{
			return true;
		}

		for (String aV : v)
		{
			if (!TextUtils.isEmpty(aV) && Integer.valueOf(aV) != 0)
			{
				return false;
			}
		}
		return true;
	}

	private String getAppVersionName()
	{
		String versionName = null;
		try
		{
			PackageManager pm = APP.getAppContext().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(APP.getPackageName(), 0);
			versionName = pi.versionName;

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return versionName;
	}
}
