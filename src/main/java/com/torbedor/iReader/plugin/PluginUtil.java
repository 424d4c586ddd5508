package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.os.Build;
import android.view.Window;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.hotfix.PluginUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Where the plugins lie and the file work of installing them. Each plugin has a folder
 * (getPlugDir) with the name of the folder its current version was unpacked into (the path
 * info), and that folder with the apk and its files; its zip is at getZipPath. The layout is the
 * hotfix loader's (hotfix.PluginUtils), which loads the same installed plugins.
 */
public class PluginUtil {

    private static final String ZIP_NAME = "plugin.zip";
    private static final String DIFF_ZIP_NAME = "plugin.diff.zip";
    private static final String OLD_ZIP_SUFFIX = ".zip";
    private static final String PATH_INFO_NAME = "path.info";

    /** Books the user has put in one of their book lists in this run, by book id */
    public static ConcurrentHashMap<String, Boolean> booklistAddedMap = new ConcurrentHashMap<>();

    public static String getPlugDir(String pluginId) {
        return PluginUtils.getPlugDir(pluginId);
    }

    /**
     * A web plugin's or hot fix's zip lies in its folder; another plugin's is its download (the
     * plugin page's), which stays where it is while its installer empties the plugin's folder and
     * unpacks it there.
     */
    public static String getZipPath(String pluginId) {
        return isWebPlugin(pluginId) || isHotFix(pluginId) ? getPlugDir(pluginId) + ZIP_NAME
                : FileDownloadConfig.getDownloadFullPath(pluginId);
    }

    /** The patch that turns the installed apk into the new version's */
    public static String getDiffZipPath(String pluginId) {
        return getPlugDir(pluginId) + DIFF_ZIP_NAME;
    }

    /** Where versions before the plugin folders kept a downloaded plugin */
    public static String getOldVersionZipPath(String pluginId) {
        return new File(getPlugDir(pluginId)).getParent() + File.separator + pluginId + OLD_ZIP_SUFFIX;
    }

    public static String getPathInfo(String pluginId) {
        return PluginUtils.getPathInfo(pluginId);
    }

    public static boolean writePathInfo(String pluginId, String pathInfo) {
        File file = new File(getPlugDir(pluginId) + PATH_INFO_NAME);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(pathInfo.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getAPKPath(String pluginId) {
        return PluginUtils.getAPKPath(pluginId);
    }

    public static String getLibFileInside(String pluginId) {
        return PluginUtils.getLibFileInside(pluginId);
    }

    public static String getDexCacheParentDirectPath(String pluginId) {
        return PluginUtils.getDexCacheParentDirectPath() + pluginId + File.separator;
    }

    public static String getDexCacheFilePath(String pluginId, String fileName) {
        return getDexCacheParentDirectPath(pluginId) + fileName;
    }

    /** The device's preferred native ABI, e.g. "arm64-v8a" */
    public static String getCpuArchitecture() {
        if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS[0];
        }
        return Build.CPU_ABI;
    }

    /**
     * The newest version this app knows of: the installed one or the one it ships, whichever is
     * higher.
     */
    public static double getPluginNewestVersion(String pluginId) {
        double installed = PluginManager.getPluginVersion(pluginId);
        Double shipped = PluginManager.getDefaultPlugin().get(pluginId);
        return shipped != null && shipped > installed ? shipped : installed;
    }

    /** Web plugins ("pluginweb..."): pages and their code, fetched from the server only */
    public static boolean isWebPlugin(String pluginId) {
        return pluginId != null && pluginId.startsWith("pluginweb");
    }

    public static boolean isHotFix(String pluginId) {
        return pluginId != null && pluginId.startsWith("hotfix");
    }

    /**
     * Unpacks the plugin's zip into the folder named by pathInfo; its apk goes where getAPKPath
     * finds it once the path info is written, and the manifest (plugin.meta) beside the folders.
     */
    public static boolean unZipPlugin(String pluginId, String pathInfo) {
        String target = getPlugDir(pluginId) + pathInfo + File.separator;
        ZipFile zip = null;
        try {
            zip = new ZipFile(getZipPath(pluginId));
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.contains("..")) {
                    continue;
                }
                File out = "plugin.meta".equals(name) ? new File(getPlugDir(pluginId) + name) : new File(target + name);
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                copy(zip.getInputStream(entry), new FileOutputStream(out));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                }
            }
        }
    }

    static void copy(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** The file's text (UTF-8); null when it is missing or unreadable */
    static String readText(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(new FileInputStream(file), out);
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static void copy(File from, File to) throws Exception {
        to.getParentFile().mkdirs();
        copy(new FileInputStream(from), new FileOutputStream(to));
    }

    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean deleteFile(File file) {
        return file != null && (!file.exists() || file.delete());
    }

    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete();
    }

    public static boolean isBooklistAdded(String bookId) {
        return bookId != null && booklistAddedMap.containsKey(bookId);
    }

    public static void setBooklistAdded(String bookId) {
        if (bookId != null) {
            booklistAddedMap.put(bookId, Boolean.TRUE);
        }
    }

    /** A page that slides in from the right and out to the right */
    public static void activityRightInRightOut(Activity activity) {
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    /** The book detail window rises from the bottom */
    public static void setBookDetailWindowAnim(Window window) {
        setBottomInWindowAnim(window);
    }

    public static void setBottomInWindowAnim(Window window) {
        if (window != null) {
            window.setWindowAnimations(R.style.bottom_in_window_anim);
        }
    }
}
