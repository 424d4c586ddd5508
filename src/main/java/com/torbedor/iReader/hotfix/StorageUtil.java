/*
 * Reports whether external storage is mounted and how much space is free on it, so a caller can
 * decide whether a download fits. The mount state is cached in a static field. The storage path
 * always ends in "/" and is exactly "/" when nothing is mounted, which the free-space methods
 * treat as zero. StatFs supplies the block counts.
 */
package com.torbedor.iReader.hotfix;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.StatFs;

public class StorageUtil {

	public static boolean hasSdcard() {
		return hasSdcard(true);
	}

	/**
	 * -1 means not yet checked, 1 means mounted, 0 means not mounted. Once it is 0, cached calls
	 * return false without checking again.
	 */
	private static int sdcardStateCache = -1;

	public static boolean hasSdcard(boolean isGetCache)
	{
		try
		{
			if (isGetCache)
			{
				if (sdcardStateCache > 0)
					return true;
				else if (sdcardStateCache == -1)
				{
					if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
					{
						sdcardStateCache = 1;
						return true;
					}
					sdcardStateCache = 0;
					return false;
				} else
					return false;
			} else
			{
				// The uncached path always queries the storage state and refreshes the cache.
				if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
				{
					sdcardStateCache = 1;
					return true;
				}
				sdcardStateCache = 0;
				return false;
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public static boolean hasFreeSpace()
	{
		// Ten MB or less counts as no usable space.
		if (getStorageFreeSpace() <= MIN_SDCARD_AVIABLE_MIN_FREESPACE)
			return false;
		else
			return true;
	}

	public static final int MIN_SDCARD_AVIABLE_MIN_FREESPACE = 10;

	@SuppressLint("SdCardPath")
	private static String getSdcardPath()
	{
		String mSDCardDir = "";
		if (hasSdcard())
		{
			try
			{
				mSDCardDir = android.os.Environment.getExternalStorageDirectory().toString();
			} catch (Throwable e)
			{
				e.printStackTrace();
				mSDCardDir = "/sdcard";
			}
		}

		// The slash is appended even to an empty path, so "/" signals that no storage is mounted.
		mSDCardDir += "/";
		return mSDCardDir;
	}

	public static int getStorageFreeSpace()
	{

		if (getSdcardPath().equals("/"))
			return 0;

		// If StatFs throws, 11 is returned.
		int freeSpace = MIN_SDCARD_AVIABLE_MIN_FREESPACE + 1;
		try
		{
			String sdcard = getStorageDir();
			StatFs statFs = new StatFs(sdcard);

			long blockSize = statFs.getBlockSize();
			long freeBlocks = statFs.getAvailableBlocks();
			// For example, 2,560,000 blocks of 4096 bytes gives 10,485,760,000 bytes, which is
			// 10000 MB.
			freeSpace = (int) ((freeBlocks * blockSize) / 1024 / 1024);
		} catch (Exception e)
		{
		}
		return freeSpace;

	}

	public static long getStorageFreeSpaceSize()
	{

		if (getSdcardPath().equals("/"))
			return 0L;

		long freeSpaceSize = MIN_SDCARD_AVIABLE_MIN_FREESPACE + 1;
		try
		{
			String sdcard = getStorageDir();
			StatFs statFs = new StatFs(sdcard);

			long blockSize = statFs.getBlockSize();
			long freeBlocks = statFs.getAvailableBlocks();
			freeSpaceSize = (freeBlocks * blockSize);
		} catch (Exception e)
		{
		}
		return freeSpaceSize;
	}

	/**
	 * Verify whether free is enough for download, will return false if storage space less 100MB than totalSize
	 * 
	 * @param totalSize unit MB
	 */
	public static final boolean canDownloadApk(double totalSize)
	{
		// For example, a totalSize of 50 needs at least 150 MB free.
		if (!(getStorageFreeSpace() >= (totalSize + 100)))
		{
			return false;
		}
		return true;
	}

	public static String getStorageDir()
	{
		return getSdcardPath();
	}

}
