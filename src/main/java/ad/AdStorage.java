/*
 * Finds and creates the ad module's directories on external storage. init must run first: it
 * builds a hidden cache directory and a hidden files directory from the Context and keeps them in
 * static fields. The directory getters read those fields and return null when init was skipped or
 * the root directory is missing. The mounted-card check is cached in a static tri-state so that
 * repeated lookups avoid querying Environment.
 */
package ad;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Util for ad resource management
 *
 */
public class AdStorage {

    /**
     * -1 means not yet checked, 0 means not mounted and 1 means mounted. Only the hasSdcard
     * methods write it.
     */
    private static int sdcardState = -1;
    private static File adCacheDir;
    private static File adRootDir;

    /**
     * check the sdcard state
     */
    public static boolean hasSdcard() {
        return hasSdcard(true);
    }

    /**
     * check sdcard state
     */
    public static boolean hasSdcard(boolean useTemp) {
        // With useTemp true, once the first check stores 0 or 1, later calls return that answer
        // without querying Environment again. With useTemp false the state is always re-queried
        // and the cache refreshed, which is the only way a cached 0 can become 1.
        boolean result = true;
        if (useTemp) {
            // use the cached state when available
            if (sdcardState <= 0) {
                if (sdcardState == -1) {
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        sdcardState = 1;
                    } else {
                        result = false;
                        sdcardState = 0;
                    }
                } else {
                    result = false;
                }
            }
        } else {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                sdcardState = 1;
            } else {
                result = false;
                sdcardState = 0;
            }
        }

        return result;
    }

    /*
     * internal sdcard path
     */
    private static String getSdcardPath() {
        // With no mounted card the prefix stays empty, so the result is just "/". Callers then
        // build paths such as /Android/data/<package>/cache/ from the filesystem root.
        String mSDCardDir = "";
        if (hasSdcard()) {
            mSDCardDir = Environment.getExternalStorageDirectory().toString();
        }
        return mSDCardDir + "/";
    }

    /**
     * application context
     */
    public static void init(Context context) {
        // If context is null, both fields stay null, and the directory and path getters below then
        // return null.
        adCacheDir = createAdCacheDir(context);
        adRootDir = createAdFilesDir(context);
    }

    private static File createAdCacheDir(Context context) {
        if (context == null) {
            return null;
        }
        File result = null;

        File externalCacheDir = null;
        // try get external path first
        try {
            externalCacheDir = context.getExternalCacheDir();
        } catch (Throwable e) {}
        // Reached when getExternalCacheDir returned null or threw. The File is returned even if
        // mkdirs fails, which is why getAdVideoDir checks exists() before use.
        if (externalCacheDir == null) { // try to parse out external storage
            externalCacheDir = new File(getSdcardPath() + "Android/data/" + context.getPackageName() + "/cache/");
        }
        result = new File(externalCacheDir, ".ad");
        if (!result.exists()) {
            result.mkdirs();
        }

        return result;
    }

    private static File createAdFilesDir(Context context) {
        if (context == null) {
            return null;
        }
        File result = null;

        File externalFilesDir = null;
        try {
            externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (externalFilesDir == null) { // try to parse out external storage
                externalFilesDir = new File(getSdcardPath() + "Android/data/" + context.getPackageName() + "/files/Download/");
            }
        } catch (Throwable e) {
            if (e != null) {
                e.printStackTrace();
            }
        }
        if (externalFilesDir != null) {
            // If getExternalFilesDir throws, externalFilesDir stays null and the method returns
            // null. A hand-built path is used only when the call returns null.
            result = new File(externalFilesDir, ".erad");
            if (!result.exists()) {
                result.mkdirs();
            }
        }

        return result;
    }

    /*
     * ad show history file
     */
    public static String getAdShowHistoryFileString(){
        String result = null;

        if (adRootDir == null || !adRootDir.exists()) {
            return result;
        }

        File file = new File(adRootDir, "history.db");
        result = file.getAbsolutePath();

        return result;
    }

    /*
     * ad root directory
     */
    public static String getAdRootFileString(){
        String result = null;

        if (adRootDir == null || !adRootDir.exists()) {
            return result;
        }

        result = adRootDir.getAbsolutePath();
        return result;
    }

    /*
     * ad resource directory
     */
    public static String getAdResFileString() {
        String result = null;

        if (adRootDir == null || !adRootDir.exists()) {
            return result;
        }

        // The .r subdirectory is created on demand, so both this getter and getAdResDir make it as
        // a side effect.
        File file = new File(adRootDir, ".r");
        if (!file.exists()) {
            file.mkdirs();
        }
        result = file.getAbsolutePath();

        return result;
    }


    /**
     * ad resource directory
     */
    public static File getAdResDir() {
        File result = null;
        if (adRootDir == null || !adRootDir.exists()) {
            return result;
        }
        File file = new File(adRootDir, ".r");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getAdVideoDir() {
        File result = null;
        if (adCacheDir == null || !adCacheDir.exists()) {
            return result;
        }
        File file = new File(adCacheDir, ".v");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /*
     * 缓存视频的信息文件
     */
    public static File getAdVideoInfoFile(String url) {
        // The name is Md5Util's result for the url plus "_info". If getAdVideoDir returns null,
        // the File constructor ignores the parent and gives a path relative to the working
        // directory.
        String name = Md5Util.getMD5(url);
        name = name + "_info";
        return new File(getAdVideoDir(), name);
    }
}
