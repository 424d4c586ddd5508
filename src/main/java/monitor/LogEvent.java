/*
 * Holds one queued log entry; its hash groups equal data within two-minute windows.
 */
package monitor;

public class LogEvent {

    public int netType;
    public String data;
    public long eventTime;

    @Override
    public int hashCode() {
        int code = (data + eventTime / (60 * 1000 * 2)).hashCode();

        return code;
    }
}
