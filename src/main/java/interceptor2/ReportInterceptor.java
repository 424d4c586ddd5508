/*
 * Lets the request run first, then copies the request URL's host, encoded path and scheme into the
 * NetRequestInfo tag. Only for status codes 300 to 303 does it record the code, print the status
 * and reset that tag object. The response is always passed back unchanged.
 */
package interceptor2;

import com.torbedor.net.HttpUtils;
import com.torbedor.net.NetRequestInfo;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ReportInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        // The request must carry a NetRequestInfo as its tag, since the cast depends on it.
        NetRequestInfo reportObject = (NetRequestInfo) request.tag();

        if (request.url() != null) {
            reportObject.mHost = request.url().host();
            reportObject.mPath = request.url().encodedPath();
            reportObject.mScheme = request.url().scheme();
        }
        if (reportObject.mConnectIsReuse) {
            // 连接复用标记
            reportObject.mNetFlags = reportObject.mNetFlags | 8;
        }
        // Any other code matches no case, so the tag keeps its filled values and nothing is
        // printed.
        switch (response.code()) {
        case HttpURLConnection.HTTP_MULT_CHOICE:
        case HttpURLConnection.HTTP_MOVED_PERM:
        case HttpURLConnection.HTTP_MOVED_TEMP:
        case HttpURLConnection.HTTP_SEE_OTHER:
            reportObject.mResponseCode = response.code();
            HttpUtils.printNetStatus(reportObject);
            reportObject.reset();
        }
        return response;
    }
}
