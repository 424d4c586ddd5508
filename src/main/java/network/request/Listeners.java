/*
 * Groups four callback interfaces, each extending BookShelfManager. They receive the response code
 * with headers, data chunks, the final response info, or an input stream, each with a
 * caller-supplied context object.
 */
package network.request;

import java.util.List;
import java.util.Map;

public class Listeners {

	public interface ResponseCodeListener extends BookShelfManager {
		boolean onResponseCode(int httpCode, Map<String, List<String>> headers, Object context);
	}

	public interface DataListener extends BookShelfManager {
		void onDataReceived(Responses.DataChunk data, Object context);
	}

	public interface FinishListener extends BookShelfManager {
		void onFinished(Responses.ResponseInfo resp, Object context);
	}

	public interface InputStreamListener extends BookShelfManager {
		void onInputStreamGet(anetwork.channel.aidl.j_2 input, Object context);
	}
}
