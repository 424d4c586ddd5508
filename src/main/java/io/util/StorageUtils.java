/*
 * Finds and creates app-specific directories on external storage for cached and downloaded files,
 * falling back to paths built under the storage root when the Context returns none. init must run
 * first: getAdVideoDir returns null until the cache directory has been set up and exists. The
 * mount state is cached in sdcardState so repeated checks can skip the system query.
 */
package io.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {
    /**
     * -1 means not checked yet, 0 not mounted, 1 mounted.
     */
    private static int sdcardState = -1;

    public static boolean hasSdcard() {
        return hasSdcard(true);
    }

    /**
     * With isGetCache true the state is queried once and reused: after a first not-mounted result,
     * later calls return false without asking again. With false it always queries and refreshes
     * the cache.
     */
    public static boolean hasSdcard(boolean isGetCache) {
        boolean hasSdcard = true;
        if (isGetCache) {
            if (sdcardState <= 0) {
                if (sdcardState == -1) {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        sdcardState = 1;
                    } else {
                        sdcardState = 0;
                        hasSdcard = false;
                    }
                } else {
                    hasSdcard = false;
                }
            }
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sdcardState = 1;
        } else {
            sdcardState = 0;
            hasSdcard = false;
        }
        return hasSdcard;
    }

    private static String getSdcardRoot() {
        String mSDCardDir = "";
        if (hasSdcard()) {
            mSDCardDir = Environment.getExternalStorageDirectory().toString();
        }
        // Without external storage the root is just "/", so fallback paths begin at the filesystem
        // root.
        return mSDCardDir + "/";
    }

    private static File adCacheDir;
    private static File adFilesDir;

    public static void init(Context context) {
        adCacheDir = createAdCacheDir(context);
        adFilesDir = createAdFilesDir(context);
    }

    private static File createAdCacheDir(Context context) {
        File cacheDirRoot = null;
        if (context == null) {
            return cacheDirRoot;
        }
        cacheDirRoot = context.getExternalCacheDir();
        if (cacheDirRoot == null) {
            // Fallback when the Context gives no external cache directory, built from the storage
            // root and package name.
            cacheDirRoot = new File(getSdcardRoot() + "Android/data/" + context.getPackageName() + "/cache/");
        }
        File cacheDir = new File(cacheDirRoot, ".ad");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    private static File createAdFilesDir(Context context) {
        File result = null;
        if (context != null) {
            File filesDirRoot = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (filesDirRoot == null) {
                // Same fallback pattern as the cache directory, under files/Download of the
                // package.
                filesDirRoot = new File(getSdcardRoot() + "Android/data/" + context.getPackageName() + "/files/Download/");
            }
            if (filesDirRoot != null) {
                File cacheDir = new File(filesDirRoot, ".zyad");
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                result = cacheDir;
            }
        }
        return result;
    }

    public static File getAdVideoDir() {
        File videoDir = null;
        if (adCacheDir != null && adCacheDir.exists()) {
            videoDir = new File(adCacheDir, ".v");
            if (!videoDir.exists()) {
                videoDir.mkdirs();
            }
        }
        return videoDir;
    }

    public static File getAdVideoInfoFile(String videoUrl) {
        // The file name is the URL's MD5 key plus "_info"; if getAdVideoDir returns null, the File
        // gets no parent and the name is a relative path.
        String fileName = CacheKeys.getMD5(videoUrl) + "_info";
        File videoInfoFile = new File(getAdVideoDir(), fileName);
        return videoInfoFile;
    }
}
