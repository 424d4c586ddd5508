/*
 * Mutable record for one request: host, path, timings, sizes, errors and flags, all in public
 * fields that are read and written directly.
 */
package com.torbedor.net;

import interceptor2.InterceptListener;

public final class NetRequestInfo {

    public static final String DEFAULT_HOST_IP = "UNKNOWN";

    /**
     * Bit flags combined in mNetFlags; bit 0x04 is not used.
     */
    public static final int NET_FLAG_IS_WIFI = 0x01;
    public static final int NET_FLAG_IS_ERROR = 0x02;
    public static final int NET_FLAG_REUSE = 0x08;

    public static final int NET_FLAG_RECOVERED = 0x10;

    public int mNetFlags;
    public int mResponseCode;

    public String mHost;
    public String mPath;
    public String mProtocol;
    public String mHostIp = DEFAULT_HOST_IP;
    public String mDNS;
    public String mDefUrl;
    public long mDnsLatency;
    public long mTlsLatency;
    public long mConnectLatency;
    public long mRequestLatency;
    public long mResponseLatency;
    public long mTotalLatency;

    public String mScheme;
    
    public long mChannelId;

    public long mResponseSize;
    public String mErrorDetail;
    public String mErrorName;
    public boolean mConnectIsReuse = true;
    public int mMaxRetryCount = 3;

    public InterceptListener mInterceptorListener;
    public Object mOkHttpTag;

    /**
     * Keeps only the wifi bit, so flags 0x0B (wifi, error, reuse) become 0x01. Latencies and the
     * other fields keep their values.
     */
    public void reset(){
        mConnectIsReuse = true;
        mNetFlags &= NET_FLAG_IS_WIFI;
    }
}
