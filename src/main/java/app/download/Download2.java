/*
 * Contract for a controllable download: start, pause, cancel or wait, with key-value parameters,
 * HTTP headers and a from-to range.
 */
package app.download;

import java.util.HashMap;

public interface Download2 {
	public void start();

	public void pause();

	public void cancel();

	public void waiting();

	public Object getParams(String key);

	public void setParams(HashMap<String, Object> params);

	public boolean isClose();

	public void setHttpHeaders(HashMap<String, String> httpHeadHashMap);

	public void setRange(int from, int to);
}
