/*
 * Resolves the host name with InetAddress.getByName on the background thread and reports the
 * address text with the elapsed time. A failed lookup is turned into a DiagnoseException by the
 * base class.
 */
package com.torbedor.iReader.networkDiagnose.task;

import com.torbedor.iReader.networkDiagnose.item.DNSDiagnoseResult;

import java.net.InetAddress;

/**
 * Looks up a host name.
 */
public class DnsDiagnoseTask extends DiagnoseTask<DNSDiagnoseResult> {

    private final String host;

    public DnsDiagnoseTask(DiagnoseCallback<DNSDiagnoseResult> callback, String host) {
        super(callback);
        this.host = host;
    }

    @Override
    protected DNSDiagnoseResult diagnose() throws Exception {
        // For an IP literal, getByName returns without any lookup.
        InetAddress address = InetAddress.getByName(host);
        return new DNSDiagnoseResult(getTime(), address.getHostAddress());
    }
}
