/*
 * Base class for ad fetchers. It keeps the position ID and source given to the constructor, saves
 * the activity, container and listener passed to loadAd, and records each setter's value in a
 * protected field for subclasses. loadAd here starts no request, and onTimeout and onDestroy do
 * nothing, so subclasses must override them to act.
 */
package com.torbedor.iReader.module.idriver.ad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;


import java.util.Map;

public abstract class AbsAdFetcher implements IAdFetcher {

    public static final String PARAM_IS_SHOW_CLOSE_ICON = "is_show_close_icon";
    public static final String PARAM_WIDTH = "PARAM_WIDTH";
    public static final String PARAM_HEIGHT = "PARAM_HEIGHT";
    public static final String PARAM_SIZE = "PARAM_SIZE";
    protected boolean mNoNetworkIsLoad;

    protected Activity mActivity;
    protected IAdListener mListener;
    protected ViewGroup mContainer;//容器
    protected String mPosId;//广告ID
    protected String mSource;//广告来源
    protected Map<String, View> mCustomView;
    protected IAdFetcher mAdFetcher;//watre 广告请求器
    protected Bundle mParam;//广告内部专用参数
    protected long mTimeout;//超时时间

    public AbsAdFetcher(String posId, String adSource) {
        this.mPosId = posId;
        this.mSource = adSource;
    }

    /**
     * True only after loadAd has supplied a non-null activity, listener and container.
     * mCustomView, mParam and mTimeout are not checked, so subclasses must cope with them being
     * null or 0.
     */
    protected boolean isValid() {
        return mActivity != null && mListener != null && mContainer != null;
    }

    @Override
    public void loadAd(Activity activity, ViewGroup adContainer, IAdListener listener, boolean isPop) {
        this.mActivity = activity;
        this.mContainer = adContainer;
        this.mListener = listener;
    }

    @Override
    public void setCustomView(Map<String, View> customView) {
        this.mCustomView = customView;
    }

    @Override
    public void setNoNetworkIsLoad(boolean isLoad) {
        this.mNoNetworkIsLoad = isLoad;
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void setTimeout(long timeout) {
        this.mTimeout = timeout;
    }


    @Override
    public void setParam(Bundle param) {
        this.mParam = param;
    }

    @Override
    public void setFetcher(IAdFetcher fetcher) {
        this.mAdFetcher = fetcher;
    }


    @Override
    public void setPosId(String posId) {
        this.mPosId = posId;
    }

    @Override
    public String getPosId() {
        return mPosId;
    }


    @Override
    public String getAdSource() {
        return mSource;
    }


    @Override
    public void setSource(String source) {
        this.mSource = source;
    }

}
