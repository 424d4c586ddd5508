package com.torbedor.iReader.module.idriver.ad;

/**
 * 广告事件回调监听
 */
public interface IAdListener {

    /**
     * 广告请求成功
     */
    void onAdReceived(String adType);

    /**
     * 广告展示成功
     */
    void onAdShow(String adType);

    /**
     * 广告曝光
     */
    void onAdExpose(String adType);

    /**
     * 广告请求倒计时回调
     */
    void onAdTick(String adType, long millisUntilFinished);

    /**
     * 广告请求失败
     */
    void onAdFailed(String adType, int code, String message);

    /**
     * 广告点击
     */
    void onAdClick(String adType);

    /**
     * 广告详情页关闭
     */
    void onAdDismissed(String adType);

    /**
     * 广告超时未回调
     */
    void onAdTimeout(String adType);

    /**
     * 跳转至外部应用
     */
    void onAdLeftApplication(String adType);

    /**
     * 插屏广告打开
     */
    void onAdOpenOverlay(String adType);

    /**
     * 插屏广告关闭
     */
    void onAdCloseOverlay(String adType);

}
