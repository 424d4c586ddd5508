/*
 * Holds the switches and parameters for channel-error log uploads in SPHelper, caching the URL and
 * the size limit in static fields, and starts monitor log uploads. uploadMonitor works on its own
 * thread. It may first scan the file system using a config file, then builds an uploader with the
 * user id as metadata and uploads. Any exception there is reported through NetworkErrorUploader.
 * The two factory methods set up uploaders for the monitor log directory and the channel-error
 * directory, each with its own listener and parameter Bundle.
 */
package monitor;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import app.logupload.TopicConfig;
import neterror.NetworkErrorUploader;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 负责统计上传相关的开关和参数设置，和上传统计日志
 *
 */
public class MonitorManager {
    /**
     * 监控日志上传线程名
     */
    public final static String THREAD_NAME_MONITOR_UPLOADER = "Thread_MonitorUpload";
    /**
     * Asset name that is read when the custom config file on external storage is absent.
     */
    public final static String FILE_CONFIG_DEFAULT = "inner_monitor_config.txt";
    @SuppressLint("SdCardPath")
    public final static String FILE_CONFIG_CUSTOM = "/sdcard/monitor.conf";
    public final static String FILE_EXT_STR = "";
    
    public final static String SP_KEY_MONITOR_CHANNEL_ERR_TIME_OUT = "mt_channel_err_timeout";
    public final static String SP_KEY_MONITOR_CHANNEL_ERR_UP_URL = "mt_channel_err_upload_url";
    public final static String SP_KEY_MONITOR_CHANNEL_ERR_UP_ENABLE = "mt_channel_err_upload_enable";
    public final static String SP_KEY_MONITOR_CHANNEL_ERR_MAX_SIZE = "mt_channel_err_maxsize";
    
    public static final int TOPIC_ID_HTTP_CHANNEL = 0;
    public static final int TOPIC_ID_ERR_STREAM = 1;
    public static final int TOPIC_ID_FILE_SYSTEM = 2;
    public static final int TOPIC_ID_HTTP_ERROR = 3;
    
    public static String mUploadChannelErrUrl;
    public final static String DEFAULT_URL_UPLOAD_CHANNEL_ERR = URL.URL_LOG_AGENT;
    public static int mUploadMaxSize;
    /**
     * 100 * 1024 = 102400, used when no size has been stored.
     */
    public final static int DEFAULT_MAX_SIZE_UPLOAD_CHANNEL_ERR = 100 * 1024;//100KB
    
    /**
     * 设置通道错误打包等待时间
     * 
     * @param second
     */
    public static void setMonitorChannelErrWaitTime(long second) {
        // The new wait time is applied to LogUploader at once and also stored, so
        // getMonitorChannelErrWaitTime returns it later.
        LogUploader.setWaitTime(second);
        String key = SP_KEY_MONITOR_CHANNEL_ERR_TIME_OUT;
        SPHelper.getInstance().setLong(key, second);
    }
    
    protected static long getMonitorChannelErrWaitTime() {
        String keyName = SP_KEY_MONITOR_CHANNEL_ERR_TIME_OUT;
        // Read from storage on every call, with no cache; 0 when never set.
        return SPHelper.getInstance().getLong(keyName, 0);
    }
    
    public static void setMonitorChannelErrUploadUrl(String url) {
        // Empty URLs are ignored, so a stored URL cannot be cleared through this setter.
        if (!TextUtils.isEmpty(url)) {
            mUploadChannelErrUrl = url;
            String key = SP_KEY_MONITOR_CHANNEL_ERR_UP_URL;
            SPHelper.getInstance().setString(key, url);
        }
    }
    
    protected static String getMonitorChannelErrUploadUrl() {
        // The cache is filled from storage once, falling back to the log agent URL; later calls
        // return the static field without reading storage.
        if (TextUtils.isEmpty(mUploadChannelErrUrl)) {
            String keyName = SP_KEY_MONITOR_CHANNEL_ERR_UP_URL;
            String defaultUrl = DEFAULT_URL_UPLOAD_CHANNEL_ERR;
            mUploadChannelErrUrl = SPHelper.getInstance().getString(keyName, defaultUrl);
        }
        return mUploadChannelErrUrl;
    }
    
    public static void setMonitorChannelErrUploadMaxSize(int value) {
        // Zero or negative sizes are ignored and leave the previous value in place.
        if (value > 0) {
            mUploadMaxSize = value;
            String key = SP_KEY_MONITOR_CHANNEL_ERR_MAX_SIZE;
            SPHelper.getInstance().setInt(key, value);
        }
    }
    
    public static int getMonitorChannelErrUploadMaxSize() {
        // A cached value of 0 or less means not loaded yet, so storage is read with 102400 as the
        // default.
        if (mUploadMaxSize <= 0) {
            String keyName = SP_KEY_MONITOR_CHANNEL_ERR_MAX_SIZE;
            mUploadMaxSize = SPHelper.getInstance().getInt(keyName, DEFAULT_MAX_SIZE_UPLOAD_CHANNEL_ERR);
        }
        return mUploadMaxSize;
    }
    
    protected static boolean isMonitorChannelErrUploadEnabled() {
        String keyName = SP_KEY_MONITOR_CHANNEL_ERR_UP_ENABLE;
        // Disabled unless a true value has been stored.
        return SPHelper.getInstance().getBoolean(keyName, false);
    }
    
    public static void setEnableMonitorChannelErrUpload(boolean isEnable) {
        String keyName = SP_KEY_MONITOR_CHANNEL_ERR_UP_ENABLE;
        SPHelper.getInstance().setBoolean(keyName, isEnable);
    }
    
    public static final void uploadMonitor(final boolean monitorFileSystem) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                MonitorUploader uploader = null;
                try {
                    if (monitorFileSystem) {
                        FileSystemMonitor env = new FileSystemMonitor();
                        String fileConfCustom = FILE_CONFIG_CUSTOM;
                        String fileConfDef = FILE_CONFIG_DEFAULT;
                        InputStream is;
                        // The custom file on external storage takes precedence over the bundled
                        // asset.
                        if (FILE.isExist(fileConfCustom)) {
                            is = new FileInputStream(fileConfCustom);
                        } else {
                            AssetManager am = APP.getAppContext().getAssets();
                            is = am.open(fileConfDef);
                        }
                        String confStr = Util.readString(is);
                        env.monitorFileSystem(confStr);
                    }
                    // Builds the metadata by string joining; for user name abc the result is
                    // {"user_id":"abc"}.
                    String metaStr = "{" + "\"user_id\":" + "\"" + Account.getInstance().getUserName()
                            + "\"" + "}";
                    uploader = getMonitorUploader(metaStr);
                    uploader.upload();
                } catch (Exception e) {
                    // uploadUrl stays empty when the failure came before the uploader existed,
                    // such as while reading the config or scanning.
                    String uploadUrl = "";
                    if (null != uploader){
                        uploadUrl = uploader.getUploadUrl();
                    }
                    NetworkErrorUploader.getInstance().postMonitorNetError(uploadUrl, e, 0);
                }
            }
        };
        // Runs off the calling thread, so uploadMonitor returns at once and upload errors never
        // reach the caller.
        Thread aThread = new Thread(command);
        aThread.setName(THREAD_NAME_MONITOR_UPLOADER);
        aThread.start();
    }
    
    private static final Bundle createUploadBundle(String metaStr) {
        Bundle bundle = new Bundle();
        bundle.putString("metaData", metaStr);
        bundle.putBoolean("compress", true);
        bundle.putBoolean("encrypt", true);
        // Carries the metadata string plus the compression and encryption flags and a limit of 2
        // files.
        bundle.putInt("maxFiles", 2);
        return bundle;
    }
    
    private static final Bundle createChannelErrBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("compress", true);
        bundle.putBoolean("encrypt", true);
        // Compared with the monitor bundle this has no metadata, a limit of 3 files, and a size
        // cap from getMonitorChannelErrUploadMaxSize.
        bundle.putInt("maxFiles", 3);
        int maxSize = getMonitorChannelErrUploadMaxSize();
        bundle.putInt("maxSize", maxSize);
        return bundle;
    }
    
    public static final MonitorUploader getMonitorUploader(String metaStr) {
        MonitorUploader uploader = new MonitorUploader(PATH.getMonitorLogPath(), FILE_EXT_STR, URL.URL_LOG_AGENT,TopicConfig.CONFIG_TOPIC_CONNECT_LOG);
        uploader.setOnMonitorUploadListener(new MonitorUploader.UploadListener() {
            // Captured once, when the listener object is created; if it is null, uploads go ahead
            // without locking the log queue.
            private MonitorLogWriter queueHandler = APP.getMonitorQueueHandler();
            @Override
            public void onBeforeUpload(MonitorUploader uploader) {
                if (queueHandler != null) {
                    // Flushes and locks before the upload; onAfterUpload unlocks whatever the
                    // outcome, so the two calls must stay paired.
                    queueHandler.flushAndLock();
                }
            }
            
            @Override
            public void onAfterUpload(MonitorUploader uploader, boolean success) {
                if (queueHandler != null) {
                    queueHandler.unlockFlush();
                }
            }
        });
        Bundle bundle = createUploadBundle(metaStr);
        uploader.setMonitorParams(bundle);
        return uploader;
    }
    
    public static final MonitorUploader getUploaderForChannelError() {
        MonitorUploader uploader = null;
        try{
            uploader = new MonitorUploader(PATH.getMonitorHttpChannelErrLogPath(), FILE_EXT_STR,
                    getMonitorChannelErrUploadUrl(),TopicConfig.CONFIG_TOPIC_CONNECT_ERR_LOG);
            uploader.setOnMonitorUploadListener(new MonitorUploader.UploadListener() {
                @Override
                public void onBeforeUpload(MonitorUploader uploader) {}
        
                @Override
                public void onAfterUpload(MonitorUploader uploader, boolean success) {
                    if (success) {// 删除错误文件
                        // Only a successful upload clears the channel-error directory; after a
                        // failure the files stay.
                        FILE.deleteFilesInDirectory(PATH.getMonitorHttpChannelErrLogPath());
                    }
                }
            });
            Bundle bundle = createChannelErrBundle();
            uploader.setMonitorParams(bundle);
        }catch (Throwable e){
            e.printStackTrace();
        }
        return uploader;
    }
}
