/*
 * Receives status changes reported as NOCKET_STATUS_START or NOCKET_STATUS_END.
 */
package push.nocket;

public interface NocketStatusListener {

    int NOCKET_STATUS_START =1;

    int NOCKET_STATUS_END = 2;

    void onNocketStatusChange(int status);
}
