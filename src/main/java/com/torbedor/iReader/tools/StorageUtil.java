package com.torbedor.iReader.tools;

import android.os.Build;
import android.os.StatFs;

import java.text.DecimalFormat;

/** The storage checks of hotfix.StorageUtil, with a cached storage folder and readable sizes. */
public class StorageUtil extends com.torbedor.iReader.hotfix.StorageUtil {

	private static String sCacheSDCardDir;

	/** The storage folder, ending in '/', looked up once. */
	public static String getCacheSDCardDir() {
		if (sCacheSDCardDir == null) {
			sCacheSDCardDir = getStorageDir();
		}
		return sCacheSDCardDir;
	}

	/** Free bytes in the cached storage folder, without checking the card's state again. */
	public static long getFastStorageFreeSpaceSize() {
		try {
			StatFs statFs = new StatFs(getCacheSDCardDir());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				return statFs.getAvailableBytes();
			}
			return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
		} catch (Exception e) {
			return 0;
		}
	}

	/** The size with its unit, e.g. 1536 gives "1.5 KB". */
	public static String readableFileSize(long size) {
		if (size <= 0) {
			return "0 B";
		}
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
	}
}
