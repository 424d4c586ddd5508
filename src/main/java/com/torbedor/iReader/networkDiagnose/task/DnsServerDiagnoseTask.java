/*
 * Reads the DNS servers from the link properties of the active network and reports the first one
 * with the time taken. Below API 23, or without a connectivity service, an active network or any
 * listed server, it throws IOException, which DiagnoseTask turns into a DiagnoseException.
 */
package com.torbedor.iReader.networkDiagnose.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.networkDiagnose.item.DNSServerResult;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

/**
 * Finds the DNS server of the active network.
 */
public class DnsServerDiagnoseTask extends DiagnoseTask<DNSServerResult> {

    public DnsServerDiagnoseTask(DiagnoseCallback<DNSServerResult> callback) {
        super(callback);
    }

    @Override
    protected DNSServerResult diagnose() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) APP.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network's link properties can be asked for from Android 6 on.
        Network network = cm == null || Build.VERSION.SDK_INT < 23 ? null : cm.getActiveNetwork();
        // Each step yields null if the step before it did, so any missing link ends in the single
        // "no DNS server" failure.
        LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
        List<InetAddress> servers = properties == null ? null : properties.getDnsServers();
        if (servers == null || servers.isEmpty()) {
            throw new IOException("no DNS server");
        }
        // Several servers may be listed, but only the first is reported.
        return new DNSServerResult(getTime(), servers.get(0).getHostAddress());
    }
}
