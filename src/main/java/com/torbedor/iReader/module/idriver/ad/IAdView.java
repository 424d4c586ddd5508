/*
 * Contract for a view that shows one ad. Callers configure it with setAdTimeout and setExtras
 * before loadAd, then drive it through its listener, the night-animation hooks, onDestroy and the
 * Bundle-based transact.
 */
package com.torbedor.iReader.module.idriver.ad;

import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.module.idriver.Callback;

/**
 * 具体广告实现的 View
 */
public interface IAdView {

    boolean loadAd();

    /**
     * 广告超时
     *
     * @param mTimeout
     */
    void setAdTimeout(long mTimeout);

    /**
     * 在广告加载之前使用来增加广告内部配置。
     *
     * @param bundle
     */
    void setExtras(Bundle bundle);

    Intent getIntent();

    IAdListener getAdListener();

    boolean isEnterAd();

    /**
     * 获取是否可点
     *
     * @return
     */
    boolean isClickableAd();

    void initAdManager();

    void cancelAdListener();

    void closeNightAnim();

    void startNightAnim();

    void onDestroy();

    Bundle transact(Bundle bundle,Callback callback);

}
