/*
 * Initializes the TTAdSdk with a fixed configuration and hands out its ad manager. init uses a
 * static flag so that later calls skip initialization. get() initializes on demand from APP's
 * application context before returning TTAdSdk.getAdManager(). buildConfig registers a
 * GlobalAppDownloadListener and takes the app name from getAppName.
 */
package ad.video;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

public class AdSdkHelper {

    /**
     * Set only after TTAdSdk.init returns. Both init and get read it, so a call after the first
     * one succeeds does not initialize again.
     */
    private static boolean initialized;
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String CODE_ID = "YOUR_CODE_ID";

    public static void init(Context context) {
        if (!initialized) {
            TTAdSdk.init(context, buildConfig(context));
            initialized = true;
        }
    }

    /**
     * Callers can skip an explicit init. If the APP context is null it throws a RuntimeException
     * instead of returning an uninitialized manager.
     */
    public static TTAdManager get() {
        if (!initialized) {
            final Context context = APP.getAppContext();
            if (context == null) {
                throw new RuntimeException("TTAdSdk is not init, please check.");
            }
            init(context);
        }
        return TTAdSdk.getAdManager();
    }

    private static TTAdConfig buildConfig(Context context) {
        return new TTAdConfig.Builder()
                .appId(getAppId())
                .useTextureView(true) //使用TextureView播放视频
                .appName(getAppName(context))
                .titleBarTheme(1)
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                .debug(true) //开启调试日志
                .globalDownloadListener(new GlobalAppDownloadListener()) //全局下载监听
                .directDownloadNetworkType(4, 5, 3)
                .supportMultiProcess(false)
                .build();
    }

    /**
     * 应用在穿山甲平台申请到的id
     */
    public static String getAppId() {
        return APP_ID;
    }

    public static String getCodeId() {
        return CODE_ID;
    }

    /**
     * On success the result is the package name of this app's own package. On
     * NameNotFoundException it falls back to the app_name string resource.
     */
    private static String getAppName(Context context) {
        String appName;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.enableErrMonitor();
            appName = context.getResources().getString(R.string.app_name);
        }
        return appName;
    }
}
