package com.torbedor.iReader.networkDiagnose.item;

/**
 * A failed check, with the milliseconds it ran before failing.
 */
public class DiagnoseException extends Exception {

    private final long time;

    public DiagnoseException(long time, Throwable cause) {
        super(cause);
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
