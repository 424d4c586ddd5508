/*
 * BaseHttpRequest subclass that hands back the NetWork it was built with and supplies a logger
 * forwarding to android.util.Log.
 */
package net.download;

import android.util.Log;

import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpLogger;
import com.torbedor.net.NetWork;

public class DownloadHttpClient extends BaseHttpRequest {
    /**
     * Kept here so getNetwork can return the instance passed to the constructor.
     */
    private NetWork network;

    public DownloadHttpClient(NetWork network) {
        super(network);
        this.network = network;
    }

    @Override
    protected HttpLogger createLogger() {
        return new HttpLogger() {
            @Override
            public void I(String tag, String msg) {
                Log.i(tag, msg);
            }

            @Override
            public void E(String tag, String msg) {
                Log.e(tag, msg);
            }
        };
    }

    @Override
    protected NetWork getNetwork() {
        return network;
    }
}
