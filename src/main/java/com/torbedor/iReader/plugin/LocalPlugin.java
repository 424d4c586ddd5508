/*
 * Installs, loads and removes one plugin package kept on disk, tracking the active copy through a
 * timestamp string, pathInfo, that PluginUtil persists. install() moves a downloaded zip to the
 * APK path, or falls back to copying the bundled asset APK through installAssetPlugin(). Both
 * routes read the manifest, check CPU architecture, persist pathInfo and register with
 * PluginManager before caching the manifest with setMeta. The installing and installingAsset flags
 * make clearOldPlugin() skip deletion while a copy is in flight. loadMainClass() and loadPlugin()
 * repeat the install checks on a worker thread and report through a PluginCallback.
 */
package com.torbedor.iReader.plugin;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class LocalPlugin extends PluginLoader {
    // 下载解压完成 等待安装的标志位
    private boolean installing = false;
    // assets插件配置 安装的时候会找assets配置的插件进行安装 防止连续安装就设置了标志位
    private boolean installingAsset = false;
    /**
     * Set while loadPlugin's worker runs, so a second call made meanwhile returns at once and its
     * callback never fires.
     */
    private boolean loading2 = false;

    /**
     * Filled after a successful install and cleared by uninstall; getPluginMeta returns it before
     * it falls back to reading the APK.
     */
    protected volatile Plug_Manifest manifest;

    public LocalPlugin(String id) {
        super(id);
    }

    /**
     * Returns true only when the manifest is registered and cached. pathInfo gets a fresh
     * timestamp for this attempt, and the failure branches restore it from the stored value
     * through getPathInfoNoCache, so the previously saved copy stays the recorded one.
     */
    @Override
    public synchronized boolean install() {
        installing = true;
        boolean installOK = false;
        String dirPath = PluginUtil.getPlugDir(pluginId);
        PluginUtil.createDir(dirPath);
        pathInfo = String.valueOf(System.currentTimeMillis());
        String filePath = PluginUtil.getZipPath(pluginId);
        // No downloaded zip exists, so either nothing can be installed (web plugin) or the bundled
        // asset copy is used.
        if (!FILE.isExist(filePath)) {
            // 这里需要停止插件下载，因为只针对没有升级文件，但是有下载任务的正在下载,才会走这里
            FileDownloadManager.getInstance().cancel(PluginUtil.getZipPath(pluginId), true);
            FileDownloadManager.getInstance().cancel(PluginUtil.getDiffZipPath(pluginId), true);
            if (PluginUtil.isWebPlugin(pluginId)) { // 网络插件，不从assets安装
                installing = false;
                pathInfo = getPathInfoNoCache();
            } else { // 去解压assets的资源
                // installOK stays false on the web branch; here it takes installAssetPlugin's
                // result.
                installOK = installAssetPlugin();
            }
        } else {
            // Moves the downloaded zip to the APK path; if the rename fails the install is
            // abandoned.
            boolean ok = getAppVersionName();
            // 把任务移除
            FileDownloadManager.getInstance().cancel(PluginUtil.getZipPath(pluginId), true, false);
            FileDownloadManager.getInstance().cancel(PluginUtil.getDiffZipPath(pluginId), true, false);
            if (!ok) {
                installing = false;
                pathInfo = getPathInfoNoCache();
            } else {
                // super is called directly so the cached manifest in this class's override is
                // skipped and the just-moved APK is read.
                Plug_Manifest meta = super.getPluginMeta();
                if (meta == null) {
                    // An unreadable manifest means the APK is unusable, so it is deleted and ok
                    // turns false.
                    FILE.deleteFileSafe(new File(getAPKPath(pluginId)));
                    pathInfo = getPathInfoNoCache();
                    installing = false;
                    ok = false;
                }
                // 检查插件是否属于本项目
                if (meta != null) {
                    if (meta.name.startsWith("pluginweb")) {
                        if ("com.vellelor.xincao.xihulu com.vellelor.xincao.xihongshi com.vellelor.xincao.qiezi com.vellelor.xincao.digua com.vellelor.xincao.malingshu com.vellelor.xincao.xiangjiao com.vellelor.xincao.xihulu com.vellelor.xincao.fanshu com.vellelor.xincao.haoyue com.vellelor.xincao.daishu"
                                .contains("com.vellelor.xincao.midu")
                                && !meta.getPackageNames().contains("com.vellelor.xincao.midu")
                                || !meta.getPackageNames().isEmpty()
                                && !meta.getPackageNames().contains("com.vellelor.xincao.midu")) {
                            FILE.deleteFileSafe(new File(getAPKPath(pluginId)));
                            installing = false;
                            CrashHandler.getInstance().throwCustomCrash(new Throwable(
                                    "Plugin configuration error, the plugin does not belong to this project!!!"));

                        }
                    }
                }
                // The architecture check runs with the new timestamp held in pathInfo.
                if (ok && !checkArchitecture(pathInfo, PluginUtil.getCpuArchitecture())) { // 当前不支持
                    installing = false;
                    ok = false;
                    pathInfo = getPathInfoNoCache();
                }
                if (ok && !savePathInfo(pathInfo)) { // 写入路径信息失败则不安装
                    installing = false;
                    ok = false;
                    pathInfo = getPathInfoNoCache();
                }
                // Registration in PluginManager happens before the manifest is cached, so
                // isInstall sees the plugin as installed by the time getMeta returns it.
                if (ok) {
                    PluginManager.addInstalledPlugin(pluginId, meta);
                    installing = false;
                    setMeta(meta);
                    installOK = true;
                }
            }
        }
        return installOK;
    }

    /**
     * Despite its name, it moves the downloaded zip to the APK path and reports whether the rename
     * succeeded.
     */
    protected boolean getAppVersionName() {
        return FILE.rename(PluginUtil.getZipPath(pluginId), getAPKPath(pluginId));
    }

    /**
     * Refuses an empty id or path so no blank path info is written; otherwise returns PluginUtil's
     * write result.
     */
    private synchronized boolean savePathInfo(String path) {
        if (StringUtil.isEmpty(pluginId) || StringUtil.isEmpty(path)) {
            return false;
        }
        return PluginUtil.writePathInfo(pluginId, path);
    }

    /**
     * Passing null clears the cache, as uninstall does, so later getPluginMeta calls read from
     * disk again.
     */
    public synchronized void setMeta(Plug_Manifest mMeta) {
        this.manifest = mMeta;
    }

    public Plug_Manifest getMeta() {
        return manifest;
    }

    /**
     * Copies <pluginId>.apk from the app's assets to the APK path and installs it, but only when
     * the default-plugin table lists a version for this id. If that version is already installed
     * it returns true without copying. Any exception during the copy restores pathInfo and returns
     * false.
     */
    public boolean installAssetPlugin() {
        // 判断是否安装了新版本的Asset配置里面的版本
        if (PluginManager.getDefaultPlugin().get(pluginId) == null) {
            // assets中没有该插件的默认版本
            return false;
        }
        // The default-version lookup above runs unlocked; from here the block holds the same
        // monitor as install and clearOldPlugin.
        synchronized (this) {
            installingAsset = true;
            // verifyMD5 is false, so only registration and version are checked.
            if (isInstall(PluginManager.getDefaultPlugin().get(pluginId), false)) {
                installing = false;
                return true;
            }
            String dirPath = PluginUtil.getPlugDir(pluginId);
            PluginUtil.createDir(dirPath);
            pathInfo = String.valueOf(System.currentTimeMillis());
            InputStream in = null;
            FileOutputStream out = null;
            StringBuilder sb = new StringBuilder();
            try {
                // 从asset拷贝安装插件
                sb.append(" getAssets ");
                AssetManager am = IreaderApplication.getInstance().getAssets();
                sb.append(" am.open ");
                in = am.open(pluginId + ".apk");
                sb.append(" createDirWithFile ");
                FILE.createDirWithFile(getAPKPath(pluginId));
                sb.append(" new FileOutputStream ");
                out = new FileOutputStream(getAPKPath(pluginId), false);
                sb.append(" in.read ");
                byte[] buf = new byte[2048];
                sb.append(" read ");
                int len = 0;
                // read returns -1 at end of stream, which ends the loop; each pass writes exactly
                // the len bytes just read.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                pathInfo = getPathInfoNoCache();
                installing = false;
                return false;
            } finally {
                Util.close(in);
                Util.close(out);
            }
            boolean ok = true;
            // The ids named here skip the architecture check and go straight to reading the
            // manifest.
            if (!"pluginwebdiff_freebookdetail".equals(pluginId)
                    && !"pluginwebdiff_movie".equals(pluginId)
                    && !"pluginweb_freesearch".equals(pluginId)
                    && !"pluginwebdiff_zxing".equals(pluginId)
                    && !"pluginwebdiff_freeconfig".equals(pluginId)
                    && !checkArchitecture(pathInfo, PluginUtil.getCpuArchitecture())) { // 当前不支持
                installing = false;
                ok = false;
                pathInfo = getPathInfoNoCache();
            }
            Plug_Manifest meta = null;
            if (ok) {
                // Same direct super call as in install, reading the APK just copied from assets.
                meta = super.getPluginMeta();
                if (meta == null) {
                    FILE.deleteFileSafe(new File(getAPKPath(pluginId)));
                    installingAsset = false;
                    ok = false;
                    pathInfo = getPathInfoNoCache();
                }
            }
            if (ok && !savePathInfo(pathInfo)) { // 写入路径信息失败则不安装
                installingAsset = false;
                pathInfo = getPathInfoNoCache();
                ok = false;
            }
            if (ok) {
                installingAsset = false;
                PluginManager.addInstalledPlugin(pluginId, meta);
                setMeta(meta);
                return true;
            }
            return false;
        }
    }

    /**
     * Deletes from the plugin directory every .apk or .jar whose base name differs from the stored
     * path info, plus a directory of that name and its dex cache files under both this plugin id
     * and an empty id. Example: stored path info 123 keeps 123.apk and removes 99.apk, folder 99
     * and the dex caches for 99.
     */
    public synchronized void clearOldPlugin() {
        if (getPathInfo() == null) { // 没有路径信息时不清理
            return;
        }
        if (installingAsset || this.installing) { // 拷贝文件不删除
            return;
        }

        File baseModulePathF = new File(PluginUtil.getPlugDir(pluginId));
        // Uses the stored value rather than the in-memory pathInfo, which may hold an unsaved
        // attempt's timestamp.
        String fileNameNotExt = getPathInfoNoCache();
        if (TextUtils.isEmpty(fileNameNotExt)) {
            return;
        }
        if (baseModulePathF.exists() && baseModulePathF.isDirectory()) {
            File[] list = baseModulePathF.listFiles();
            if (list == null) {
                return;
            }
            for (File f : list) {
                String fileFullName = f.getName();
                if (fileFullName.endsWith(".jar") || fileFullName.endsWith(".apk")) {
                    // Only the last extension is stripped, and the match ignores case.
                    String fileName = fileFullName.substring(0, fileFullName.lastIndexOf("."));
                    if (fileName.equalsIgnoreCase(fileNameNotExt)) {
                        continue;
                    } else {
                        f.delete();
                        File dir = new File(f.getParent() + "/" + fileName);
                        FILE.deleteDirectory(dir);

                        File file = new File(
                                PluginUtil.getDexCacheFilePath(pluginId, fileName));
                        if (file.exists()) {
                            file.delete();
                        }
                        file = new File(PluginUtil.getDexCacheFilePath("", fileName));
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the persisted path info from PluginUtil on every call; install paths use it to roll
     * pathInfo back after a failed attempt.
     */
    public synchronized String getPathInfoNoCache() {
        return PluginUtil.getPathInfo(pluginId);
    }

    @Override
    public void loadMainClass(final PlatForm plat, final PluginCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPluginIsLoading();
                    }
                });

                // With a bundled version, an older or missing install is replaced from assets and
                // isSupported then decides; without one, the installed copy is checked against
                // version 0.0.
                Double newVersion = PluginManager.getDefaultPlugin().get(pluginId);
                if (newVersion != null) {
                    if (!isInstall(newVersion, false)) {
                        installAssetPlugin();
                    }
                } else if (!isInstall(0.0, false)) {
                    if (callback != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onPluginLoadFinish();
                                callback.onPlugingNotInstalled();
                            }
                        });
                    }
                    return;
                }

                if (!isSupported()) {
                    if (callback != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onPluginLoadFinish();
                                callback.onPluginNotSupport();
                            }
                        });

                    }
                    return;
                }
                try {
                    final Class<?> cl = plat.getAPPContext().getClassLoader().loadClass(
                            getPluginMeta().mainClass);
                    if (callback != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(cl);
                            }
                        });
                    }
                    return;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onPluginLoadFinish();
                                callback.onPluginFailed();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Runs the install checks on a new thread only when PlatForm reports the plugin not ready to
     * load, and calls the callback directly on that worker thread rather than the handler.
     * onSuccess always receives null here.
     */
    public void loadPlugin(final PluginCallback callback) {
        if (loading2) {
            return;
        } else {
            loading2 = true;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!PlatForm.isReadyLoad(pluginId)) {
                    Double newVersion = PluginManager.getDefaultPlugin().get(pluginId);
                    if (newVersion != null) {
                        if (!isInstall(newVersion, false)) {
                            installAssetPlugin();
                        }
                    } else if (!isInstall(0.0, false)) {
                        if (callback != null) {
                            callback.onPluginFailed();
                        }
                        loading2 = false;
                        return;
                    }

                    if (!isSupported()) {
                        if (callback != null) {
                            callback.onPluginNotSupport();
                        }
                        loading2 = false;
                        return;
                    }
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
                loading2 = false;
            }
        }).start();
    }

    @Override
    public boolean uninstall() {
        try {
            PluginManager.unInstalledPlugin(pluginId);
            File baseModulePathF = new File(PluginUtil.getPlugDir(pluginId));
            PluginUtil.deleteDirectory(baseModulePathF);
            setMeta(null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            PlatForm.clearPluginContext(pluginId);
        }
        return true;
    }

    @Override
    protected String readPluginMetaText(String id) {
        return ZipUtil.unzipFileStringByRegForPlug(getAPKPath(id), "assets/plugin.meta");
    }

    @Override
    public synchronized Plug_Manifest getPluginMeta() {
        if (manifest != null) {
            return manifest;
        } else {
            return super.getPluginMeta();
        }
    }

    @Override
    public boolean isInstall(double version, boolean verifyMD5) {
        return PluginManager.getInstalledPlugin().get(pluginId) != null
                && super.isInstall(version, verifyMD5);
    }
}
