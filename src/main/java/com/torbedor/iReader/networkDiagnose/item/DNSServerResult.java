package com.torbedor.iReader.networkDiagnose.item;

/**
 * The DNS server the active network uses, and how many milliseconds finding it took.
 */
public class DNSServerResult {

    private final long time;
    private final String dnsServer;

    public DNSServerResult(long time, String dnsServer) {
        this.time = time;
        this.dnsServer = dnsServer;
    }

    public long getTime() {
        return time;
    }

    public String getDnsServer() {
        return dnsServer;
    }
}
