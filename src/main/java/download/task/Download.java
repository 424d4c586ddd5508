/*
 * Contract for a download job: start, pause, waiting, cancel and closed check, plus params,
 * headers and a range set before start.
 */
package download.task;

import java.util.HashMap;

public interface Download {
    void start();

    void pause();

    void waiting();

    void cancel();

    boolean isClose();

    Object getParams(String key);

    void setParams(HashMap<String, Object> params);

    void setHttpHeaders(HashMap<String, String> headers);

    void setRange(int start, int end);
}
