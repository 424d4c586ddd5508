package com.torbedor.iReader.networkDiagnose.item;

/**
 * A host name lookup: the address found and how many milliseconds it took.
 */
public class DNSDiagnoseResult {

    private final long time;
    private final String address;

    public DNSDiagnoseResult(long time, String address) {
        this.time = time;
        this.address = address;
    }

    public long getTime() {
        return time;
    }

    public String getAddress() {
        return address;
    }
}
