package com.torbedor.iReader.hotfix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Paths and reflection helpers of the hotfix loader. It runs in attachBaseContext, before the
 * app's own tools are ready, so it only uses the application kept by HotfixManager.
 */
public class PluginUtils {

    private static final String PLUGIN_DIR = "plugins";
    private static final String APK_NAME = "plugin.apk";
    private static final String PATH_INFO_NAME = "path.info";
    private static final String INSTALLED_LIST = "installed.json";

    private static String getRootDir() {
        File root = new File(HotfixManager.getApplication().getFilesDir(), PLUGIN_DIR);
        return root.getAbsolutePath() + File.separator;
    }

    public static String getPlugDir(String pluginName) {
        return getRootDir() + pluginName + File.separator;
    }

    /**
     * The name of the folder the plugin's current apk was unpacked into, as written at install
     * time; empty when the plugin has none.
     */
    public static String getPathInfo(String pluginName) {
        File file = new File(getPlugDir(pluginName) + PATH_INFO_NAME);
        if (!file.exists()) {
            return "";
        }
        try {
            return readStream(new FileInputStream(file)).trim();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAPKPath(String pluginName) {
        return getAPKPath(pluginName, getPathInfo(pluginName));
    }

    public static String getAPKPath(String pluginName, String pathInfo) {
        if (pathInfo == null || pathInfo.length() == 0) {
            return getPlugDir(pluginName) + APK_NAME;
        }
        return getPlugDir(pluginName) + pathInfo + File.separator + APK_NAME;
    }

    public static String getLibFileInside(String pluginName) {
        return getPlugDir(pluginName) + "lib" + File.separator;
    }

    public static String getDexCacheParentDirectPath() {
        return getRootDir() + "dexcache" + File.separator;
    }

    public static String getInstalledPluginListFilePath() {
        return getRootDir() + INSTALLED_LIST;
    }

    /**
     * A plugin is supported when its manifest names a version and this host lies inside its
     * minVersion..maxVersion range (an empty bound is open).
     */
    public static boolean isPluginSupported(Plug_Manifest plug) {
        if (plug == null || plug.version == null || plug.version.length() == 0) {
            return false;
        }
        try {
            double host = hostVersion();
            if (plug.minVersion != null && plug.minVersion.length() > 0
                    && host < Double.parseDouble(plug.minVersion)) {
                return false;
            }
            if (plug.maxVersion != null && plug.maxVersion.length() > 0
                    && host > Double.parseDouble(plug.maxVersion)) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    private static double hostVersion() {
        try {
            android.content.Context context = HotfixManager.getApplication();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the text of the first entry in the zip whose name matches the regular expression;
     * null when the zip or the entry is missing.
     */
    public static String unzipFileStringByRegForPlug(String zipPath, String entryReg) {
        if (zipPath == null || !new File(zipPath).exists()) {
            return null;
        }
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipPath);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().matches(entryReg)) {
                    return readStream(zip.getInputStream(entry));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Sets the named field, looked up in the object's class and its superclasses. Failures are
     * ignored: the field may not exist on this platform version.
     */
    public static void setField(Object obj, String fieldName, Object value) {
        if (obj == null) {
            return;
        }
        for (Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(obj, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Throwable e) {
                return;
            }
        }
    }

    private static String readStream(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
