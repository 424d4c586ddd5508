package com.torbedor.iReader.module.idriver.ad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/**
 * 广告请求器，不同广告实现
 */
public interface IAdFetcher {

    /**
     * 拉取广告
     *
     * @param activity        传入activity
     * @param iAdListener     回调
     * @param cacheOnly       是否缓存用来预加载
     */
    void loadAd(Activity activity, ViewGroup adContainer, IAdListener iAdListener, boolean cacheOnly);

    /**
     * 设置自定义 view
     *
     * @param customView
     */
    void setCustomView(Map<String, View> customView);

    /**
     * 设置timeout
     */
    void setTimeout(long timeout);

    /**
     * 没有网络的情况下是否能加载广告
     */
    void setNoNetworkIsLoad(boolean isLoad);

    /**
     * 超时时调用，必须在主线程调用，子类可重写，释放资源
     */
    void onTimeout();

    /**
     * 生命周期，销毁，必须在主线程调用，子类可重写，释放资源
     */
    void onDestroy();


    /**
     * 设置参数，可以向adFetcher传递一些特殊参数
     *
     * @param param
     */
    void setParam(Bundle param);

    /**
     * 添加广告行为包装类
     *
     * @param fetcher
     */
    void setFetcher(IAdFetcher fetcher);


    /**
     * 设置广告位标识
     *
     * @param posId
     */
    void setPosId(String posId);

    /**
     * 获取广告id
     */
    String getPosId();

    /**
     * 获取广告来源
     */
    String getAdSource();

    /**
     * 设置广告来源
     */
    void setSource(String source);

}
