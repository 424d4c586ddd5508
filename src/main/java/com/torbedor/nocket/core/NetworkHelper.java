/*
 * Tracks the current network type (Wi-Fi or mobile) with its APN and proxy settings in a singleton
 * built on ConnectivityManager. init runs a first refresh without notifying anyone; later
 * refreshes, triggered through onConnChage, recompute the state and report changes to
 * ConnectionListener. refreshConnStatus chooses which network to believe, updateConnStatus copies
 * one NetworkInfo into the fields, and resetStatus restores the disconnected defaults. The getters
 * only read these fields.
 */
package com.torbedor.nocket.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;
import util.Logger;

/**
 * Class Name: NetworkHelper
 * Func: 网络帮助类
 **/
public class NetworkHelper {

    public static final String WIFI_TYPE_NAME = "wifi";

    public static final String MOBILE_TYPE_NAME = "mobile";

    /**
     * The connType value for a usable network; getConnType returns -1 otherwise.
     */
    public static final int SOCKET_CONN = 0x01;

    private static final String TAG = "NetworkHelper";

    private static NetworkHelper instance = null;

    private boolean connected = false;

    private boolean wifiAvailable = false;

    private String apn = null;

    private boolean proxyEnabled = false;

    private String proxyHost = null;

    private int proxyPort = 0;

    private int connType = SOCKET_CONN;

    /**
     * Set only in updateConnStatus and not cleared by resetStatus, so it keeps the last Wi-Fi or
     * mobile name after a disconnect.
     */
    private String typeName;

    /**
     * Still false during the first refresh, so that refresh never calls ConnectionListener.
     */
    boolean initialized = false;

    private ConnectivityManager connectivityManager = null;

    private NetworkHelper() {

    }

    public static synchronized NetworkHelper getInstance() {
        if (instance == null) {
            instance = new NetworkHelper();
        }
        return instance;
    }

    public void init() {
        Logger.i("init");
        // Repeated calls do nothing after the first.
        if (!initialized) {
            refreshConnStatus();
            initialized = true;
        }
    }

    /**
     * 更新网络情况
     */
    private void refreshConnStatus() {
        // Looked up lazily and retried on each refresh until a context exists; without a manager
        // the refresh returns and leaves all state as it was.
        if (this.connectivityManager == null && NocketDelegate.getInstance().getContext() != null) {

            this.connectivityManager = (ConnectivityManager) NocketDelegate.getInstance().getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (this.connectivityManager == null) {
            return;
        }
        // Snapshot of the previous state, compared at the end to decide whether to report a
        // change.
        boolean oldIsConnected = connected;
        int oldConnType = connType;
        String oldTypeName = typeName;
        NetworkInfo wifiNetInfo = null;
        NetworkInfo[] netInfos = null;
        try {
            // Exceptions here are logged and treated as no network info.
            wifiNetInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (wifiNetInfo != null) {
            Logger.i("wifiNetInfo.getState()" + wifiNetInfo.getState());
        } else {
            Logger.i("wifiNetInfo is NULL");
        }
        // A connected Wi-Fi network takes priority over any mobile network.
        if (wifiNetInfo != null && wifiNetInfo.getState() == NetworkInfo.State.CONNECTED) {
            updateConnStatus(wifiNetInfo);
        } else {
            try {
                netInfos = this.connectivityManager.getAllNetworkInfo();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (netInfos != null) {
                int len = netInfos.length;
                boolean finish = false;
                // The first network that is both connected and of type mobile wins.
                for (int i = 0; i < len; ++i) {
                    Logger.i("state:" + netInfos[i].getState() + " type name:" + netInfos[i].getTypeName() + " apn:"
                            + netInfos[i].getExtraInfo());
                    if (netInfos[i].getState() == NetworkInfo.State.CONNECTED
                            && MOBILE_TYPE_NAME.equalsIgnoreCase(netInfos[i].getTypeName())) {
                        updateConnStatus(netInfos[i]);
                        finish = true;
                        break;
                    }
                }
                // Runs only when no Wi-Fi or mobile network is connected and the last state was
                // connected; when the last state was already disconnected, nothing changes.
                if (!finish && oldIsConnected) {
                    // 断网，若之前wifi可用，而当前不是连接wifi，则断网；若wifi没有连接，而之前连接apn不可用，则断网
                    // 其它情况，断网状态不变
                    if (wifiAvailable && wifiNetInfo != null && wifiNetInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                        resetStatus();
                    } else {
                        // With apn "x", the network whose extra info equals "x" decides: if it is
                        // disconnected the state resets, and if it is in any other state the state
                        // is kept. No matching network, or an empty apn, also resets the state.
                        if (!TextUtils.isEmpty(apn)) {
                            for (int j = 0; j < len; ++j) {
                                if (apn.equalsIgnoreCase(netInfos[j].getExtraInfo())) {
                                    if (netInfos[j].getState() == NetworkInfo.State.DISCONNECTED) {
                                        resetStatus();
                                    }
                                    finish = true;
                                    break;
                                }
                            }
                        }

                        if (!finish) {
                            resetStatus();
                        }
                    }
                }
            }
        }
        Logger.i("[[refreshConnStatus]] oldIsConnected = " + oldIsConnected + " isConnected = " + connected);
        // A null old or new typeName also counts as a change. Before any Wi-Fi or mobile network
        // has been seen, every refresh after init reports.
        if (initialized && (oldIsConnected != connected || oldConnType != connType || (oldTypeName == null || typeName == null)
                || !oldTypeName.equals(typeName))) {
            ConnectionListener.getInstance().onConnChanged(isConneted());
        }
        dumpLog();
    }

    /**
     * connType returns to SOCKET_CONN, not -1, and typeName is left as it was.
     */
    private void resetStatus() {
        connected = false;
        wifiAvailable = false;
        apn = null;
        proxyEnabled = false;
        proxyHost = null;
        proxyPort = 0;
        connType = NetworkHelper.SOCKET_CONN;
    }

    private void dumpLog() {
        Logger.i("[[dumpLog]] isConnected: " + connected + " connType:" + connType + " wifiAvailable:" + wifiAvailable
                + " apn:" + apn + " proxyHost:" + proxyHost + " proxyPort:" + proxyPort);
    }

    /**
     * 网络变化时刷新连接状态
     */
    public void onConnChage(Intent intent) {
        // The intent is not read; the state is re-queried from ConnectivityManager.
        Logger.i("onConnChage");
        refreshConnStatus();
    }

    /**
     * 更新连接状态和连接类型
     */
    private void updateConnStatus(NetworkInfo netInfo) {
        Logger.i("updateConnStatus");
        if (netInfo != null) {
            // States other than CONNECTED and DISCONNECTED, such as CONNECTING, leave connected as
            // it was.
            if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                connected = true;
            } else if (netInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                connected = false;
            }
            if (connected) {
                String netTypeName = netInfo.getTypeName();
                if (netTypeName != null) {
                    if (netTypeName.equalsIgnoreCase(WIFI_TYPE_NAME)) {
                        // The fields are reset first so that values from the previous network
                        // (APN, proxy) do not carry over.
                        resetStatus();
                        wifiAvailable = true;
                        connected = true;
                        typeName = WIFI_TYPE_NAME;
                    } else if (netTypeName.equalsIgnoreCase(MOBILE_TYPE_NAME)) {
                        resetStatus();
                        connected = true;
                        apn = netInfo.getExtraInfo();
                        // Takes the system-wide default proxy; proxyEnabled follows from whether a
                        // host was returned.
                        proxyHost = Proxy.getDefaultHost();
                        proxyPort = Proxy.getDefaultPort();
                        proxyEnabled = proxyHost == null ? false : true;
                        typeName = MOBILE_TYPE_NAME;
                    }

                }
                // This depends on the fields just set: a mobile network whose extra info is null
                // or empty gets -1, while Wi-Fi always gets SOCKET_CONN.
                connType = getConnType();
            } else {
                resetStatus();
            }
        }
    }

    /**
     * 当前网络是否连接
     */
    public boolean isConneted() {
        return connected;
    }

    /**
     * 获取当前APN接入点名称
     */
    public String getCurrApn() {
        return apn;
    }

    /**
     * 是否设置了代理
     */
    public boolean hasProxy() {
        return proxyEnabled;
    }

    /**
     * 获取网络环境
     *
     * @return wifi 可用或有 apn 时返回 SOCKET_CONN，否则返回 -1
     */
    public int getConnType() {
        // For example, Wi-Fi gives 1; mobile with apn "x" gives 1; mobile with no apn gives -1.
        return ((wifiAvailable || (apn != null && apn.length() > 0)) ? SOCKET_CONN : -1);
    }

    /**
     * 获取 当前 网络环境是否支持
     *
     * @return 支持则返回 true
     */
    public boolean isSupportNetType() {
        // Because resetStatus sets connType to SOCKET_CONN, this also returns true while
        // disconnected.
        return connType == SOCKET_CONN;
    }

    /**
     * wifi 连接状态 是否存在
     */
    public boolean isWifiConn() {
        return wifiAvailable;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

}
