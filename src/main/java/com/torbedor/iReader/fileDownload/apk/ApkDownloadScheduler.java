/*
 * Schedules queued downloads of app packages, plugin packages, font files and books, both when the
 * user asks for an app and when server JSON lists items to fetch in the background. The parsers
 * turn JSON arrays into FileDownloadInfor tasks and add them to the shared FileDownloadManager
 * queue, then call a startAuto method that walks the queued tasks of one kind and starts those
 * still missing on disk. Every start goes through startDownload, which only acts on a path already
 * added to the queue, so a task must be added before it is started. Network type, free storage and
 * installed or bundled versions decide which tasks run, are paused or are cancelled.
 */
package com.torbedor.iReader.fileDownload.apk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.serialEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serialEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.fileDownload.DownloadExtras;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.FontDownloadLoader;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.LocalPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginInstaller;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpConstants;

import app.jsbridge.AppLinkParser;
import app.serialepub.task.ReadOrderDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <b>功能：</b>自动下载调度
 * */
public class ApkDownloadScheduler {
    /**
     * Threshold in MB for the mobile-data confirmation in add; the test is strictly greater, so a
     * package shown as "10M" starts without a prompt.
     */
    private static final int wifiPromptSizeMb = 10; // 非wifi下需要提示的安装包大小(MB)

    /**
     * Set to true by downloadWifiItems whenever it starts a font download; nothing in this class
     * sets it back to false.
     */
    public static boolean hadWifiSFDownload = false;

    /**
     * Works as a pause/resume toggle keyed by the task's file path: a queued task in status 1 (the
     * in-progress state, as add's own prompt check treats it) is paused, and anything else goes
     * through add, which re-queues and starts it. It is synchronized on the class together with
     * add, so the two never interleave.
     */
    public final static synchronized void pause(Context context, FileDownloadInfor property) {
        if (property != null) {
            String key = property.getFilePath();
            FileDownloadInfor lProperty = FileDownloadManager.getInstance().getProperty(key);
            if (lProperty != null && lProperty.mDownload_INFO.downloadStatus == 1) {
                FileDownloadManager.getInstance().pause(key);
            } else {
                add(context, property);
            }
        }
    }

    /**
     * Treats the package as an in-app one, so add still runs the installed-version checks.
     */
    public final static synchronized void add(Context context, FileDownloadInfor property) {
        add(context, property, false);
    }

    /**
     * Main entry for a user-started package download. A null task or missing extension data only
     * shows a failure toast, and a file already on disk is installed at once. Otherwise the task
     * is queued and then started after checks on installed version, network, free storage and, on
     * mobile data, a size confirmation; isOuterApk true skips the version checks.
     */
    public static final synchronized void add(Context context, FileDownloadInfor property, boolean isOuterApk) {
        if (property == null) {
            APP.showToast(context.getString(R.string.apk_download_fail));
        } else if (property.mFileInforExt == null) {
            APP.showToast(context.getString(R.string.apk_download_fail));
        } else if (FILE.isExist(property.mDownload_INFO.filePathName)) {
            // Installing here returns without touching the queue, so a finished file is never
            // fetched again.
            ApkInstaller.install(context, property.mDownload_INFO.filePathName);
        } else {

            String packageName = property.mFileInforExt.getPackName();

            // 如果安装包已经加入了下载队列
            FileDownloadInfor prevProperty = FileDownloadManager.getInstance().getProperty(property.getFilePath());

            // A task already in progress is only flagged as manual and re-added; no network or
            // storage check runs for it.
            if (prevProperty != null && prevProperty.mDownload_INFO.downloadStatus == 1) {
                prevProperty.mAutoDownload = false; // 手动安装
                FileDownloadManager.getInstance().add(prevProperty);
            } else {
                // Version checks run only for a task not yet queued or one in status 4, and never
                // for outer packages.
                boolean isCheckInstallStatus = (prevProperty == null || prevProperty.mDownload_INFO.downloadStatus == 4)
                        && !isOuterApk;
                if (isCheckInstallStatus) {
                    boolean isUpdate = ApkInstaller.isApkUpdate(context, packageName,
                            property.mFileInforExt.getVersionCode());
                    // An older installed version means the queued task for this path is cancelled
                    // before the fresh task is added below.
                    if (isUpdate) {
                        FileDownloadManager.getInstance().cancel(property.mDownload_INFO.filePathName, true);
                    } else {
                        // 已安装相同版本，显示此版本已安装
                        boolean isInstall = ApkInstaller.isInstalledVersion(context, packageName,
                                property.mFileInforExt.getVersionCode());
                        // With the same version already installed, the toast replaces the download
                        // and nothing is queued.
                        if (isInstall) {
                            APP.showToast(R.string.txt_tip_have_install);
                            return;
                        }
                    }
                }

                // The "added" toast appears only for brand-new manual tasks, not for re-queued or
                // automatic ones.
                if (prevProperty == null && !property.mAutoDownload) {
                    APP.showToast(property.mShowName + " " + context.getString(R.string.market_add_task));
                }
                // 加入下载队列
                FileDownloadManager.getInstance().add(property);

                // The task is already queued here, so with no network it stays in the queue but is
                // not started.
                int netWorkType = Device.getNetType(context);

                if (netWorkType == HttpConstants.NET_TYPE_INVALID) { // 没网络
                    APP.showToast(R.string.tip_net_error);
                } else {
                    // The size comes from the display string; an unknown or unparseable size
                    // counts as 0 MB, which passes the storage check and never triggers the
                    // mobile-data prompt.
                    double downloadMb = getDownloadSize(property);
                    boolean hasEnough = hasEnoughStorage(downloadMb);

                    if (!hasEnough) {
                        // 存储空间不足
                        APP.showDialog_OK(APP.getString(R.string.no_storage),
                                APP.getString(R.string.storage_not_min_freeSpcae), null, null);
                    } else if (netWorkType != HttpConstants.NET_TYPE_WIFI && downloadMb > wifiPromptSizeMb
                            && property.mDownload_INFO.downloadStatus != 1) {
                        // 非wifi网络、安装包较大且未在下载中，需要提示
                        APP.showDialog(APP.getString(R.string.download), APP.getString(R.string.apk_download_tips),
                                R.array.apk_download_wifi_tips, new IDefaultFooterListener() {
                                    @Override
                                    public void onEvent(int which, Object obj) {
                                        // Only the dialog result 11 starts the download, reading
                                        // the file path passed as the dialog's extra object; any
                                        // other result leaves the task queued but not started.
                                        if (which != 1) {
                                            if (which == 11) {
                                                String fileName = (String) obj;
                                                startDownload(fileName);
                                            }
                                        }
                                    }
                                }, property.mDownload_INFO.filePathName);
                    } else {
                        // Wi-Fi, a small package, or a task already in status 1 goes straight to
                        // startDownload.
                        startDownload(property.mDownload_INFO.filePathName);
                    }
                }
            }

        }
    }

    /**
     * Parses a JSON array of server-pushed package tasks. Entries with autoDswitch 1 (also the
     * default) become automatic tasks, while any other value makes a manual task that only
     * refreshes one already queued under the same path. Any exception, such as a malformed entry,
     * silently abandons the remaining entries and skips startAutoDownload.
     */
    public static final void onParserAutoDownload(String result) {
        try {
            LOG.I("LOG", "onParserAutoDownload:" + result);
            if (StringUtil.isEmptyNull(result)) {
                return;
            }
            JSONArray jsonArray = new JSONArray(result);
            int jsonArraySize = jsonArray == null ? 0 : jsonArray.length();

            for (int i = 0; i < jsonArraySize; i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String startTime = jsonObject.optString("startTime", "");
                String endTime = jsonObject.optString("endTime", "");
                // 自动下载开关
                int autoDownloadSwitch = jsonObject.optInt("autoDswitch", 1);
                if (autoDownloadSwitch == 1 && !startTime.equalsIgnoreCase("") && !startTime.equalsIgnoreCase("")) {
                    // Both times are parsed by DATE.getDateLong and compared with the device clock
                    // in milliseconds; the entry is skipped for this run when now is before the
                    // start or after the end.
                    long startL = DATE.getDateLong(startTime);
                    long endL = DATE.getDateLong(endTime);
                    long currentL = System.currentTimeMillis();
                    if (currentL < startL || currentL > endL) {
                        continue;
                    }
                }
                JSONObject appData = jsonObject.optJSONObject("AppData");
                String url = jsonObject.optString("Url", "");

                // AppLinkParser builds the task from AppData and Url; the task's file path is the
                // key used for the queue lookup below.
                FileDownloadInfor property = AppLinkParser.onParserApk(appData, url);
                property.mAutoDownload = autoDownloadSwitch == 1;

                // 非自动下载的任务只更新已在队列中的
                if (!property.mAutoDownload
                        && FileDownloadManager.getInstance().getProperty(property.getFilePath()) == null) {
                    continue;
                }
                FileDownloadManager.getInstance().add(property);
            }

            // Runs even when every entry was skipped, so plugin, book and package tasks queued
            // earlier are still re-checked.
            startAutoDownload();
        } catch (Exception e) {
            // doNothing
        }
    }

    /**
     * Parses server plugin offers into kind 8 tasks. An entry is skipped when the installed or the
     * bundled default plugin already has an equal or higher version. A non-empty diffUrl turns the
     * task into an incremental patch: the diff goes to the diff path, the full URL is kept as
     * updateURL so setNewAllPluginURL can fall back to it, and isDiffUpdate marks the task. The
     * version must parse as a double; an empty or non-numeric one throws and, like any error,
     * drops the rest of the array.
     */
    public static final void onParserAutoDownloadPlug(String result) {
        try {
            if (StringUtil.isEmptyNull(result)) {
                return;
            }
            JSONArray jsonArray = new JSONArray(result);
            int jsonArraySize = jsonArray == null ? 0 : jsonArray.length();

            for (int i = 0; i < jsonArraySize; i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String plugName = jsonObject.optString("type", "");
                String version = jsonObject.optString("version", "");
                String downloadType = jsonObject.optString("downloadType", "");
                String url = jsonObject.optString("downloadUrl", "");
                ConcurrentHashMap<String, Plug_Manifest> listPlugin = PluginManager.getInstalledPlugin();
                HashMap<String, Double> listDefaultPlugin = PluginManager.getDefaultPlugin();
                // Example: installed 2.0 and offered "2.0" skips the entry; offered "2.1" goes on
                // to the default-version check.
                if (listPlugin != null && listPlugin.get(plugName) != null
                        && listPlugin.get(plugName).getVersion() >= Double.valueOf(version)) {
                    continue;
                } else if (listDefaultPlugin != null && listDefaultPlugin.get(plugName) != null
                        && listDefaultPlugin.get(plugName).doubleValue() >= Double.valueOf(version)) {
                    continue;
                }

                DownloadExtras ext = new DownloadExtras();
                ext.add("downloadtype", downloadType);

                String filePath = PluginUtil.getZipPath(plugName);
                String diffUrl = jsonObject.optString("diffUrl", "");

                // 增量更新
                if (!TextUtils.isEmpty(diffUrl)) {
                    ext.add("updateURL", url);
                    url = diffUrl;
                    filePath = PluginUtil.getDiffZipPath(plugName);
                    ext.add("isDiffUpdate", "true");
                }
                FILE.createDir(PluginUtil.getPlugDir(plugName));
                // Kind 8 is the value startAutoPluginDownload reads back, and the parsed version
                // is stored as mVersion for the later manifest comparison; the plugin directory is
                // created just before queuing.
                FileDownloadInfor property = new FileDownloadInfor(8, filePath,
                        0, url, "", plugName, "", "", "", "", Double.valueOf(version).doubleValue(), "", true, ext);
                property.mAutoDownload = true;

                FileDownloadManager.getInstance().add(property);
            }
            // Handles every queued plugin task, including ones queued by earlier calls.
            startAutoPluginDownload();
        } catch (Exception e) {
            // doNothing
        }
    }

    /**
     * Gate for background font downloads. Until KEY_FONT_LIST is set (downloadFontList sets it
     * once a list load finishes), queued kind 1 tasks are cancelled so a freshly loaded list
     * replaces them. Then, only when automatic font download is enabled and the device is on
     * Wi-Fi, startAutoSFDownload runs after the delay.
     */
    public static final void startAutoSFDownloadDelay() {
        final boolean loadedNewFontList = SPHelperTemp.getInstance().getBoolean("KEY_FONT_LIST", false);

        if (!loadedNewFontList) {
            ArrayList<FileDownloadInfor> items = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(1);
            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    FileDownloadInfor property = items.get(i);

                    if (property != null && property.mDownload_INFO != null) {

                        FileDownloadManager.getInstance().cancel(property.mDownload_INFO.filePathName, true, false);

                    }
                }
            }
        }

        boolean canAutoDownloadFont = canAutoDownloadFont();

        if (canAutoDownloadFont) {
            // 延迟3分钟后开始自动下载
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag value was read before the delay, so a list load finishing meanwhile
                    // does not change which branch runs.
                    startAutoSFDownload(loadedNewFontList);
                }
            }, 3 * 60 * 1000);
        }
    }

    /**
     * Runs the plugin and book passes first, then handles kind 6 package tasks. On mobile data
     * only .diff updates of tasks marked isDownloadIReader qualify, and other tasks in status 1
     * are paused. The summed size of qualifying tasks must pass StorageUtil.canDownloadApk before
     * anything starts.
     */
    public static final void startAutoDownload() {

        LOG.I("LOG", "startAutoDownload startAutoDownload");

        startAutoPluginDownload();
        startAutoBookDownload();

        ArrayList<FileDownloadInfor> items = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(6);

        int size = (items == null ? 0 : items.size());
        int netWorkType = Device.getNetType();
        // sum starts at -1 and stays there when no task qualifies (or every qualifying size parses
        // to 0); the check below then returns early.
        double sum = -1;
        for (int i = 0; i < size; i++) {
            FileDownloadInfor property = items.get(i);
            if ((property.mFileInforExt != null && property.mFileInforExt.isDownloadIReader() && property.getFilePath()
                    .endsWith(".diff")) || netWorkType == HttpConstants.NET_TYPE_WIFI) {
                sum += getDownloadSize(property);
            } else if (property.mDownload_INFO.downloadStatus == 1) {
                FileDownloadManager.getInstance().pause(property.getFilePath());
            }
        }
        boolean canDown = StorageUtil.canDownloadApk(sum);
        if (sum == -1 || !canDown) {
            return;
        }
        Context context = APP.getAppContext();
        if (context == null) {
            return;
        }

        for (int i = 0; i < size; i++) {

            FileDownloadInfor property = items.get(i);
            String fileName = property.getFilePath();
            // A task starts only when its file is missing, it qualifies as above, it is not in
            // status 1, and for a .diff file the same name without the suffix does not exist yet.
            // Example: for "x.apk.diff", an existing "x.apk" means the target is already present,
            // so the diff is not fetched.
            if (!FILE.isExist(fileName)
                    && (property.mFileInforExt.isDownloadIReader() && fileName.endsWith(".diff") || netWorkType == HttpConstants.NET_TYPE_WIFI)
                    && property.mDownload_INFO.downloadStatus != 1
                    && (fileName == null || !fileName.endsWith(".diff") ||
                    !FILE.isExist(fileName.substring(0, fileName.lastIndexOf(".diff"))))) {
                String packgeName = property.mFileInforExt.getPackName();
                boolean isInstall = ApkInstaller.isInstalled(context, packgeName,
                        property.mFileInforExt.getVersionCode());
                // Skips packages whose version code is already installed.
                if (!isInstall) {
                    startDownload(fileName);
                }
            }
        }

    }

    /**
     * Walks every queued kind 8 task and either installs a downloaded plugin, cancels a task that
     * is no longer newer, or starts its download. Installed and default versions stay -1.0 when
     * the plugin is absent, so any non-negative task version counts as newer than them.
     */
    public static final void startAutoPluginDownload() {

        ArrayList<FileDownloadInfor> items = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(8);

        int size = (items == null ? 0 : items.size());

        Context context = APP.getAppContext();
        if (context == null) {
            return;
        }

        for (int i = 0; i < size; i++) {

            FileDownloadInfor property = items.get(i);
            String fileName = property.getFilePath();
            Double installVersion = -1.0;
            Double defVersion = -1.0;
            boolean isCancle = false;

            if (PluginManager.getInstalledPlugin().containsKey(property.mFileName)) {
                installVersion = PluginManager.getInstalledPlugin().get(property.mFileName).getVersion();
            }
            if (PluginManager.getDefaultPlugin().containsKey(property.mFileName)) {
                defVersion = PluginManager.getDefaultPlugin().get(property.mFileName);
            }
            // For a diff task whose diff file is on disk, the patch is applied with the plugin APK
            // path, the full zip path and the diff file, and the diff is deleted afterwards.
            if (!TextUtils.isEmpty(property.mFileInforExt.get("isDiffUpdate"))) {
                if (FILE.isExist(fileName)) {
                    PatchUtil.patch(PluginUtil.getAPKPath(property.mFileName),
                            PluginUtil.getZipPath(property.mFileName), fileName);
                    FILE.deleteFileSafe(new File(property.getFilePath()));
                    // If patching produced no zip, or the zip is not a readable package archive,
                    // the task switches to a full download; the return ends this loop, and
                    // setNewAllPluginURL reruns this method to handle the remaining tasks.
                    if (!FILE.isExist(PluginUtil.getZipPath(property.mFileName))) {
                        setNewAllPluginURL(property);
                        return;
                    }
                    PackageInfo pakInfo = IreaderApplication
                            .getInstance()
                            .getPackageManager()
                            .getPackageArchiveInfo(PluginUtil.getZipPath(property.mFileName),
                                    PackageManager.GET_META_DATA);
                    if (pakInfo == null || pakInfo.applicationInfo == null) {
                        FILE.deleteFileSafe(new File(PluginUtil.getZipPath(property.mFileName)));
                        setNewAllPluginURL(property);
                        return;
                    }
                    LocalPlugin plugin = (LocalPlugin) PluginFactory.createPlugin(property.mFileName);
                    Plug_Manifest manifest = plugin.getPluginMeta();

                    // Installs only when the manifest version is at least the offered version and
                    // strictly above both the default and installed versions. Example: offered
                    // 3.0, installed 2.0, manifest 3.0 installs and the task is cancelled
                    // afterwards; a manifest of 2.0 deletes the file instead.
                    if (manifest != null && manifest.getVersion() >= property.mVersion && manifest.getVersion() > defVersion
                            && manifest.getVersion() > installVersion) {
                        PluginInstaller.getInstance().install(plugin, property);
                        isCancle = true;
                    } else {
                        FILE.deleteFileSafe(new File(fileName));
                    }
                }
            } else {
                // Full packages get the same manifest check once the zip is on disk.
                if (FILE.isExist(fileName)) {
                    LocalPlugin plugin = (LocalPlugin) PluginFactory.createPlugin(property.mFileName);
                    Plug_Manifest manifest = plugin.getPluginMeta();

                    if (manifest != null && manifest.getVersion() >= property.mVersion && manifest.getVersion() > defVersion
                            && manifest.getVersion() > installVersion) {
                        PluginInstaller.getInstance().install(plugin, property);
                        isCancle = true;
                    } else {
                        FILE.deleteFileSafe(new File(fileName));
                    }
                }
            }

            // Example: a task at 2.0 with 2.0 installed is cancelled even if nothing was
            // downloaded.
            if (property.mVersion <= installVersion || property.mVersion <= defVersion) {
                isCancle = true;
            }
            if (isCancle) {
                FileDownloadManager.getInstance().cancel(property.getFilePath(), true);
                continue;
            }

            // Reached when the file is absent or was just deleted, so the download is started or
            // restarted unless the task is already in status 1.
            if (property.mDownload_INFO.downloadStatus != 1) {
                startDownload(fileName);
            }
        }

    }

    /**
     * 如果更新包出现异常，重新下载全量包
     * */
    public static void setNewAllPluginURL(FileDownloadInfor property) {
        // Cancels the diff task, then reuses the same extras without isDiffUpdate, so the new full
        // task takes the non-diff branch and cannot fall back again. Its URL is the updateURL
        // saved by onParserAutoDownloadPlug.
        FileDownloadManager.getInstance().cancel(property.getFilePath(), true);
        property.mFileInforExt.remove("isDiffUpdate");
        FileDownloadInfor propertyOther = new FileDownloadInfor(8,
                PluginUtil.getZipPath(property.mFileName), 0, property.mFileInforExt.get("updateURL"), "",
                property.mFileName, "", "", "", "", property.mVersion, "", true, property.mFileInforExt);
        propertyOther.mAutoDownload = true;
        FileDownloadManager.getInstance().add(propertyOther);
        // Reruns the plugin pass, which starts the new full task and resumes the tasks left over
        // by the early return.
        startAutoPluginDownload();
    }

    /**
     * Handles two font kinds. For kind 1, without the list flag a fresh list is loaded, and with
     * it the queued tasks are used, or a list is loaded when none are queued. For kind 7, queued
     * tasks are used; when none are queued a list is loaded, but only on Wi-Fi.
     */
    public static final void startAutoSFDownload(final boolean loadedNewFontList) {

        if (!loadedNewFontList) {
            downloadFontList();
        } else {
            ArrayList<FileDownloadInfor> items = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(1);
            int countSFChapter = items == null ? 0 : items.size();
            if (countSFChapter == 0) {
                downloadFontList();
            } else {
                downloadWifiItems(items);
            }
        }

        ArrayList<FileDownloadInfor> items = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(7);
        int countSFEn = items == null ? 0 : items.size();
        if (countSFEn == 0) {
            if (Device.getNetType() == HttpConstants.NET_TYPE_WIFI) {
                FontDownloadLoader loader = new FontDownloadLoader(new FontDownloadLoader.LoadCallback() {
                    @Override
                    public void onLoadFinish(int kind, ArrayList<FileDownloadInfor> items) {
                        downloadWifiItems(items);
                    }
                });
                loader.load(7, true);
            }
        } else {
            downloadWifiItems(items);
        }
    }

    /**
     * Needs the general config's automatic font setting, an app context and Wi-Fi; any other case
     * returns false.
     */
    private static boolean canAutoDownloadFont() {
        if (ConfigMgr.getInstance().getGeneralConfig().mAutoDownloadFont) {
            Context context = APP.getAppContext();
            if (context == null || Device.getNetType() != HttpConstants.NET_TYPE_WIFI) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Loads the kind 1 font list asynchronously; KEY_FONT_LIST is set only inside the finish
     * callback, after its downloads have been started.
     */
    private static void downloadFontList() {
        FontDownloadLoader loader = new FontDownloadLoader(new FontDownloadLoader.LoadCallback() {
            @Override
            public void onLoadFinish(int kind, ArrayList<FileDownloadInfor> items) {
                downloadWifiItems(items);
                SPHelperTemp.getInstance().setBoolean("KEY_FONT_LIST", true);
            }
        });
        loader.load(1, true);
    }

    /**
     * Copies the non-null tasks and marks kind 1 tasks whose file exists as status 4, writing into
     * the passed task objects themselves. Missing kind 1 and 7 files are then started only on
     * Wi-Fi and after a storage check.
     */
    private static void downloadWifiItems(ArrayList<FileDownloadInfor> InItems) {
        ArrayList<FileDownloadInfor> items = new ArrayList<FileDownloadInfor>();
        int countSFChapter = InItems == null ? 0 : InItems.size();

        for (int i = 0; i < countSFChapter; i++) {
            FileDownloadInfor property = InItems.get(i);
            if (property != null) {
                if (property.mType == 1 && FILE.isExist(property.getFilePath())) {
                    property.mDownload_INFO.downloadStatus = 4;
                }

                items.add(property);
            }
        }

        int netWorkType = Device.getNetType();
        if (netWorkType == HttpConstants.NET_TYPE_WIFI) {

            int size = items.size();
            double sum = -1;
            for (int i = 0; i < size; i++) {
                FileDownloadInfor property = items.get(i);
                // Only missing files add to the size; an existing file whose task is still in
                // status 1 is paused.
                if (!FILE.isExist(property.getFilePath())) {
                    sum += getDownloadSize(property);
                } else if (property.mDownload_INFO.downloadStatus == 1) {
                    FileDownloadManager.getInstance().pause(property.getFilePath());
                }
            }
            boolean canDown = StorageUtil.canDownloadApk(sum);
            // Same -1 sentinel as in startAutoDownload: nothing missing to count means nothing
            // starts.
            if (sum == -1 || !canDown) {
                return;
            }

            for (int i = 0; i < size; i++) {
                FileDownloadInfor property = items.get(i);
                if ((property.mType == 1 || property.mType == 7)
                        && !FILE.isExist(property.getFilePath())
                        && property.mDownload_INFO.downloadStatus != 1) {
                    hadWifiSFDownload = true;
                    startDownload(property.getFilePath());
                }
            }

        }
    }

    /**
     * Looks the path up in the queue, so it does nothing for a path never added or when the app
     * context is gone. It starts the task by its stored filePathName and may then open the
     * download manager.
     */
    private static void startDownload(String fileName) {
        Context context = APP.getAppContext();
        FileDownloadInfor property = FileDownloadManager.getInstance().getProperty(fileName);
        if (context != null && property != null) {
            FileDownloadManager.getInstance().start(property.mDownload_INFO.filePathName);

            launchDownloadActivity(property);
        }
    }

    /**
     * Opens the download manager page from the current activity only for manual tasks whose
     * extension data asks for it; automatic tasks start silently.
     */
    private static void launchDownloadActivity(FileDownloadInfor property) {
        if (property != null && property.mFileInforExt != null) {
            // 需进入下载管理的手动下载任务，打开下载管理页
            if (property.mFileInforExt.is2DownloadManager()) {
                if (property.mAutoDownload == false) {
                    Plugin.startDownload(APP.getCurrActivity(), null);
                }
            }
        }
    }

    /**
     * Reads the display size through parseSizeMb; a null task, missing size or malformed number
     * all give 0.
     */
    public static double getDownloadSize(FileDownloadInfor property) {
        double size = 0;
        try {
            String sizeString = property.mShowSize;
            size = parseSizeMb(sizeString);
        } catch (Exception e) {
            // doNothing
        }
        return size;
    }

    /**
     * Free space must be strictly greater than the download size; equal values count as not
     * enough.
     */
    private static boolean hasEnoughStorage(double downloadMb) {
        boolean hasEnough = false;
        double storageMb = StorageUtil.getStorageFreeSpace();
        if (storageMb > downloadMb) {
            hasEnough = true;
        }
        return hasEnough;
    }

    /**
     * Converts a size string ending in m, mb, k or kb, in any letter case, to MB, dividing k
     * values by 1024. Examples: "12.5M" gives 12.5 and "512KB" gives 0.5. Any other suffix or a
     * bare number gives 0, and a bad number part throws NumberFormatException to the caller.
     */
    private static double parseSizeMb(String sizeMb) {
        double rel = 0;
        if (StringUtil.isEmptyNull(sizeMb)) {
            return rel;
        }
        String tmp = sizeMb.toLowerCase();

        // "8mb" does not end with "m", so it reaches the second branch and loses two characters,
        // giving 8.
        if (tmp.endsWith("m")) {
            rel = Double.parseDouble(tmp.substring(0, tmp.length() - 1));
        } else if (tmp.endsWith("mb")) {
            rel = Double.parseDouble(tmp.substring(0, tmp.length() - 2));
        } else if (tmp.endsWith("k")) {
            rel = Double.parseDouble(tmp.substring(0, tmp.length() - 1)) / 1024d;
        } else if (tmp.endsWith("kb")) {
            rel = Double.parseDouble(tmp.substring(0, tmp.length() - 2)) / 1024d;
        }

        return rel;
    }

    /***
     * 解析自动下载的书籍列表
     *
     */
    public static void onParserAutoDownloadBook(String result) {
        // Each book entry takes one of three paths: special media types without a catalog, serial
        // epub books with a catalog of type 1, or plain files under the book directory. Any
        // exception prints its stack trace and abandons the remaining entries and the final start.
        try {
            if (StringUtil.isEmptyNull(result)) {
                return;
            }

            JSONArray array = new JSONArray(result);
            int arraySize = array == null ? 0 : array.length();

            for (int i = 0; i < arraySize; i++) {

                JSONObject obj = array.getJSONObject(i);

                int bookId = obj.optInt("bid");
                String downloadFileName = obj.optString("fileName");
                String bookName = obj.optString("bookName");
                String downloadUrl = obj.optString("url");
                String feeType = obj.optString("feeUnit");
                int bookTag = obj.optInt("bookTag");
                int from = obj.optInt("bookFrom");
                long free_endtime = obj.optLong("limitFreeTime");
                String jsonBookCatalog = obj.optString("bookCatalog");

                // Without a catalog, only bookType 2, 26 or 27 goes down this path; other types
                // fall through to the plain-file handling at the end.
                if (StringUtil.isEmptyNull(jsonBookCatalog)) {
                    int bookType = obj.optInt("bookType", -1);
                    if (2 == bookType
                            || 26 == bookType || 27 == bookType) {

                        boolean isFinInBookShelf;
                        if (2 == bookType) {
                            // Type 2 uses the one-argument shelf check, the others pass the type
                            // as well; a book already on the shelf is skipped entirely.
                            isFinInBookShelf = PluginRely.isExistInBookshelf(bookId);
                        } else {
                            isFinInBookShelf = PluginRely.isExistInBookshelf(bookType, bookId);
                        }
                        if (isFinInBookShelf) {
                            continue;
                        }

                        String strPackId = String.valueOf(bookId);
                        // The chapter id -1 is used both in the download path and in the cartoon
                        // record.
                        int maxChapterId = -1;
                        if (2 == bookType) {
                            downloadFileName = PATH.getPaintPath(strPackId, String.valueOf(maxChapterId));
                        } else {
                            downloadFileName = FileDownloadManager.getFilePath(bookType, strPackId);
                        }

                        FileDownloadInfor property = new FileDownloadInfor(9,
                                downloadFileName, 0, downloadUrl, "",
                                strPackId, "", "", "", "", 0, "", true, null);
                        property.mAutoDownload = false;

                        FileDownloadManager.getInstance().add(property);

                        // The shelf record is written right away, before the download runs: type 2
                        // through CartoonUtil, the others as an album record with bookSrc 2 and
                        // the entry's player.
                        if (2 == bookType) {
                            CartoonUtil.insert(strPackId, maxChapterId, 1,
                                    bookName, 2, false, "");
                        } else {
                            HashMap<String, String> record = new HashMap<>();
                            record.put("albumId", strPackId);
                            record.put("albumName", bookName);
                            record.put("player", obj.optString("player", ""));
                            record.put("bookSrc", String.valueOf(2));
                            app.voice.album.BookInsertHelper.insertBook(bookType, record);
                        }

                        APP.sendEmptyMessage(3004);
                        continue;
                    }
                } else {
                    // The catalog JSON is parsed with fastjson; only a catalog of bookType 1 takes
                    // the serial epub path, and any other catalog falls through to the plain-file
                    // handling.
                    BookCatalog bookCatalog = JSON.parseObject(jsonBookCatalog, BookCatalog.class);
                    if (bookCatalog != null && bookCatalog.bookType == 1) {
                        if (bookTag == 1) { // 限时免费
                            TempAssetManager.getInstance().add(String.valueOf(bookId), free_endtime);
                        }

                        String targetFileName = PATH.getRealSerialEpubBookName(bookName);
                        targetFileName = PATH.getSerialEpubBookDir(bookId) + targetFileName;

                        // When the epub header file is already present, nothing is queued and no
                        // chapter pack is dispatched; either way the entry ends here.
                        if (!FILE.isExist(targetFileName)) {
                            String ebkDownloadUrl = URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + bookId);
                            DownloadExtras ebkExt = new DownloadExtras();
                            ebkExt.add("bookId", String.valueOf(bookId));

                            FileDownloadInfor property = new FileDownloadInfor(9,
                                    targetFileName, 0, ebkDownloadUrl, "",
                                    "" + bookId, "", "", "", "", 0, "", true, ebkExt);
                            property.mAutoDownload = false;

                            FileDownloadManager.getInstance().add(property);

                            // 分发章节包下载
                            ChapPackFeeInfo chapPackFeeInfo = new ChapPackFeeInfo();
                            // The pack info carries the entry's fileName, its url and an index
                            // range from 1 to -1, and ReadOrderDispatcher receives it with the
                            // catalog and the value 6.
                            chapPackFeeInfo.bookName = downloadFileName;
                            chapPackFeeInfo.bookId = bookId;
                            chapPackFeeInfo.downloadURL = downloadUrl;
                            chapPackFeeInfo.startIndex = 1;
                            chapPackFeeInfo.endIndex = -1;
                            ReadOrderDispatcher.getInstance().dispatchChapPackDownload(bookCatalog,
                                    6, chapPackFeeInfo);
                        }
                        continue;
                    }
                }

                String bookDir = PATH.getBookDir();
                // The server fileName is joined to the book directory, and the result is dropped
                // when it resolves outside that directory.
                downloadFileName = bookDir + downloadFileName;
                if (!isInsideDir(bookDir, downloadFileName)) {
                    continue;
                }
                if (!FILE.isExist(downloadFileName)) { // 本地没有的话就下载下来
                    DownloadExtras ext = new DownloadExtras();
                    ext.add("bookId", String.valueOf(bookId));
                    FileDownloadInfor property = new FileDownloadInfor(9,
                            downloadFileName, 0, downloadUrl, "",
                            "" + bookId, "", "", "", "", 0, "", true, ext);
                    // These tasks are automatic, unlike the two manual paths above.
                    property.mAutoDownload = true;

                    FileDownloadManager.getInstance().add(property);
                }
            }

            // Starts the queued book tasks, including ones queued by earlier calls.
            startAutoBookDownload();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before the prefix test, and the
     * separator appended to base keeps a sibling such as "/data/books2/x" from matching
     * "/data/books". Example: base "/data/books" and path "/data/books/../x.txt" give
     * "/data/x.txt", so the result is false. A null base becomes "", which resolves to the working
     * directory; an IOException gives false.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /***
     * 开始自动下载书籍
     *
     */
    private static void startAutoBookDownload() {
        // Takes the queued kind 9 tasks and starts each one whose file is missing and which is not
        // already in status 1.
        ArrayList<FileDownloadInfor> items = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(9);

        int size = (items == null ? 0 : items.size());

        Context context = APP.getAppContext();
        if (context == null) {
            return;
        }

        for (int i = 0; i < size; i++) {

            FileDownloadInfor property = items.get(i);
            String fileName = property.getFilePath();

            if (!FILE.isExist(fileName) && property.mDownload_INFO.downloadStatus != 1) {
                startDownload(fileName);
            }
        }
    }

}
