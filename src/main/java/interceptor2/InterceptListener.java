/*
 * Callback pair for observing an OkHttp request and its response.
 */
package interceptor2;

import okhttp3.Request;
import okhttp3.Response;

public interface InterceptListener {
    public void onInterceptRequest(Request request);
    public void onInterceptResponse(Response response);
}
