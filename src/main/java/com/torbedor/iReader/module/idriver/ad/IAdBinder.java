/*
 * Binder contract for the ad module: it supplies IAdView instances for a context and position,
 * decides from a Bundle whether to show an ad, and manages fetchers and strategy loading per
 * position.
 */
package com.torbedor.iReader.module.idriver.ad;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * IDriver
 * 通过Pid获取广告位
 */
public interface IAdBinder extends IBinder {
    void onEventMsg(int msg, String url);

    IAdView getAdView(Context context, Handler handler, String s);

    IAdView getAdView(Context context, String posId);

    boolean isShowAd(Bundle param);

    void setFetcher(String posId, IAdFetcher fetcher);

    void loadAdStrategy(String userName, String adType);

    String getSchedule(String adType);

    boolean loadNextAdFetcher(String posId);
}
