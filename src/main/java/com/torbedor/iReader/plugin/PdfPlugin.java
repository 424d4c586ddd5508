/*
 * Manages a PDF library file kept in the app's internal storage, along with a JSON config whose
 * "version" key records its version. install unzips the plugin package if present, copies the
 * external library into the internal path, then moves the external config inside. readPluginConfig
 * feeds getCurrVersion, which in turn drives isInstall (for a nonzero version), isVersionInstalled
 * and hasUpdate. uninstall deletes the package and the internal library. Only when the internal
 * library existed does it also delete the external library and the PDF data directory.
 */
package com.torbedor.iReader.plugin;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ZipUtil;
import app.book.FileDeleter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 功能：PDF 插件
 */
public class PdfPlugin extends AbsPlugin
{
	public PdfPlugin(String id)
	{
		super(id);
	}

	/**
	 * Reports an update only when the library file is installed and the stored version is strictly
	 * lower than verisonF; for example, a stored "3.1" against 3.2 gives true. Any parse failure
	 * leaves the result false.
	 */
	@Override
	public boolean hasUpdate(double verisonF)
	{
		boolean ret = false;
		if (isInstall(0, false))
		{
			String configContent = readPluginConfig();
			try
			{
				JSONObject json = new JSONObject(configContent);
				String data = json.optString("version", "3.1");
				if (Double.parseDouble(data) < verisonF)
					ret = true;
			} catch (Exception e)
			{
			}
		}
		return ret;
	}

	/**
	 * A verisonF of 0 checks only that the internal library exists as a regular file. Any other
	 * value also requires the configured version to equal it exactly.
	 */
	@Override
	public boolean isInstall(double verisonF, boolean isVerfyMD5)
	{
		boolean flag = true;
		String pdflibPath = PATH.getInsidePdfLibPath();
		File pdflibF = new File(pdflibPath);

		if (verisonF == 0)
		{
			if (!pdflibF.exists() || !pdflibF.isFile())
				flag = false;
		} else
		{
			if (!pdflibF.exists() || !pdflibF.isFile() || !isVersionInstalled(verisonF))
				flag = false;
		}
		return flag;
	}

	@Override
	public String getPluginName()
	{
		return null;
	}

	/**
	 * getCurrVersion returns 0 when there is no readable version, so 0 never counts as installed,
	 * even if verisonF is 0.
	 */
	private boolean isVersionInstalled(double verisonF)
	{
		double ver = getCurrVersion();

		if (ver == 0)
			return false;
		else if (ver == verisonF)
			return true;

		return false;
	}

	/**
	 * Succeeds only if the external library and the external config are both copied inside. The
	 * outside config is deleted only after its copy succeeds, so a failed copy leaves it in place
	 * for a retry.
	 */
	@Override
	public boolean install()
	{
		boolean ret = false;
		if (FILE.isExist(PluginUtil.getZipPath(pluginId)))
		{
			unzipPlugin(PluginUtil.getZipPath(pluginId));
		}

		if (FILE.isExist(PATH.getPdfLibOutsidePath()))
		{
			String oldPath = PATH.getInsidePdfLibPath();
			if (FILE.isExist(oldPath))
				FILE.delete(oldPath);

			FILE.createDir(PATH.getInsidePdfModulePath());
			// FILE.copy returning a negative value counts as failure; the old internal library has
			// already been deleted by this point.
			if (FILE.copy(PATH.getPdfLibOutsidePath(), oldPath) >= 0)
			{
				if (FILE.isExist(PATH.getInsidePdfPluginConfigPath()))
					FILE.delete(PATH.getInsidePdfPluginConfigPath());

				if (FILE.copy(PATH.getPdfPluginConfigPath(), PATH.getInsidePdfPluginConfigPath()) >= 0)
				{
					FILE.delete(PATH.getPdfPluginConfigPath());
					ret = true;
				}
			}
		}
		return ret;
	}
	private boolean unzipPlugin(String fullPath)
    {
        ZipUtil zip = new ZipUtil();
        return zip.unzip(fullPath, PATH.getPdfBaseDir(), true);
    }
	/**
	 * Returns true only when the internal library file existed; the zip package is removed either
	 * way.
	 */
	@Override
	public boolean uninstall()
	{
		boolean ret;

		File zipF = new File(PluginUtil.getZipPath(pluginId));
		if (zipF.exists() && zipF.isFile())
		{
			String str = PluginUtil.getZipPath(pluginId);
			FILE.delete(str);
		}

		String libPathStr = PATH.getInsidePdfLibPath();
		File libPathF  = new File(libPathStr); // 删除内部 pdf 库文件
		if (libPathF.exists() && libPathF.isFile())
		{
			FILE.delete(libPathStr);

			// The external library and the data directory are touched only inside this branch, and
			// the data directory is deleted only if the external library existed.
			libPathStr = PATH.getPdfLibOutsidePath(); // 删除外部 pdf 库文件及数据目录
			if(FILE.isExist(libPathStr))
			{
				FILE.delete(libPathStr);

				File dataFilesDirF = new File(PATH.getPdfDataFilesDir());
				if (dataFilesDirF.exists()) 
				{
					try 
					{
						FileDeleter.deleteDir(dataFilesDirF);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			ret = true;
		} else
		{
			ret = false;
		}

		return ret;
	}

	/**
	 * Yields 0 when the config is missing, empty or not valid JSON, or its version does not parse.
	 * A config without a "version" key yields 3.1.
	 */
	@Override
	public double getCurrVersion()
	{
		double ret = 0;
		String configContent = readPluginConfig();

		if (!TextUtils.isEmpty(configContent))
		{
			try
			{
				JSONObject json = new JSONObject(configContent);
				String data = json.optString("version", "3.1");
				ret = Double.parseDouble(data);
			} catch (Exception e)
			{
			}
		}

		return ret;
	}

	/**
	 * Reads the whole internal config in 512-byte chunks and decodes it as UTF-8. Returns null
	 * when the file is missing or empty or a read fails; both streams are closed in finally.
	 */
	private String readPluginConfig()
	{
		String filePath = PATH.getInsidePdfPluginConfigPath();
		File file = new File(filePath);
		InputStream inputStream = null;
		ByteArrayOutputStream baos = null;
		if (file.exists())
		{
			try
			{
				inputStream = new FileInputStream(file);
				baos = new ByteArrayOutputStream();

				byte[] buffer = new byte[512];
				int count = 0;
				int length = 0;
				while ((length = inputStream.read(buffer, 0, 512)) > 0)
				{
					baos.write(buffer, 0, length);
					count += length;
				}
				if (count > 0)
				{
					return new String(baos.toByteArray(), "UTF-8");
				}

			} catch (Exception e)
			{

			} finally
			{
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				if (baos != null)
				{
					try
					{
						baos.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return null;

	}
}
