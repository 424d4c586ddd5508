/*
 * Receives the ad SDK's download callbacks and logs each one at error level under TAG, without
 * changing any state. Download events include total and current bytes, file name and app name;
 * install events include package, name, id and status.
 */
package ad.video;

import com.bytedance.sdk.openadsdk.TTAppDownloadInfo;
import com.bytedance.sdk.openadsdk.TTGlobalAppDownloadListener;
import com.torbedor.iReader.tools.LOG;

public class GlobalAppDownloadListener implements TTGlobalAppDownloadListener {
    /**
     * This tag differs from the ad_Video tag used by the per-ad download listener in
     * VideoAdManager.
     */
    public static final String TAG = "ad_Video_Listener";

    /**
     * AdSdkHelper.buildConfig passes an instance of this class to TTAdConfig as its
     * globalDownloadListener.
     */
    @Override
    public void onDownloadFailed(TTAppDownloadInfo ad) {
        LOG.E(TAG, "onDownloadFailed:,totalBytes:" + ad.getTotalBytes() + ",currBytes:" + ad.getCurrBytes() + ",fileName:" + ad.getFileName() + ",appName:" + ad.getAppName());

    }

    @Override
    public void onDownloadPaused(TTAppDownloadInfo ad) {
        LOG.E(TAG, "onDownloadPaused:,totalBytes:" + ad.getTotalBytes() + ",currBytes:" + ad.getCurrBytes() + ",fileName:" + ad.getFileName() + ",appName:" + ad.getAppName());

    }

    @Override
    public void onInstalled(String pkgName, String appName, long id, int status) {
        LOG.E(TAG, "onInstalled:,pkgName:"+pkgName+",appName:"+appName+",id:"+id+",status:"+status);

    }

    @Override
    public void onDownloadActive(TTAppDownloadInfo ad) {
        LOG.E(TAG, "onDownloadActive:,totalBytes:" + ad.getTotalBytes() + ",currBytes:" + ad.getCurrBytes() + ",fileName:" + ad.getFileName() + ",appName:" + ad.getAppName());

    }

    @Override
    public void onDownloadFinished(TTAppDownloadInfo ad) {
        LOG.E(TAG, "onDownloadFinished:,totalBytes:" + ad.getTotalBytes() + ",currBytes:" + ad.getCurrBytes() + ",fileName:" + ad.getFileName() + ",appName:" + ad.getAppName());
    }
}
