/*
 * Sends the request down the chain again after each IOException until it succeeds or the
 * NetRequestInfo tag's mMaxRetryCount attempts have all failed, pausing 300 ms between tries. URL
 * parts are copied into the tag before the first attempt. A flag bit is set on the first failure,
 * and the error name and detail are stored before the final failure is rethrown. A call that has
 * been cancelled is rethrown at once, without a retry and without the flag.
 */
package interceptor2;

import com.torbedor.net.HttpUtils;
import com.torbedor.net.NetRequestInfo;

import java.io.IOException;
import java.util.NoSuchElementException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * <p>
 * 说明：重试
 */
public class RetryInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        Response response = null;
        NetRequestInfo reportObject = (NetRequestInfo) request.tag();
        boolean responseOK = true;
        int tryCount = 0;
        if (request.url() != null) {
            reportObject.mHost = request.url().host();
            reportObject.mPath = request.url().encodedPath();
            reportObject.mScheme = request.url().scheme();
        }
        // The loop runs while responseOK is true, and that is cleared only after proceed returns.
        // With mMaxRetryCount 3, three failures give tryCount 1, 2 and 3, and the third one
        // rethrows.
        while (responseOK && tryCount < reportObject.mMaxRetryCount) {
            boolean returnMediatelyOnError = false;
            try {
                response = chain.proceed(request);
                responseOK = false;
            } catch (IOException error) {
                try {
                    // If the call cannot be queried, the error counts as not cancelled and is
                    // retried.
                    returnMediatelyOnError = chain.call().isCanceled();
                } catch (Throwable e) {
                    returnMediatelyOnError = false;
                }

                if (returnMediatelyOnError)
                    throw error;
                responseOK = true;
                if (tryCount == 0) {
                    // IO 异常标记
                    reportObject.mNetFlags = reportObject.mNetFlags | 0x10;
                }
                tryCount++;
                if (tryCount >= reportObject.mMaxRetryCount) {
                    JSONObject errorObject = new JSONObject();
                    HttpUtils.getThrowableString(error,errorObject);
                    reportObject.mErrorDetail = errorObject.optString("error_detail");
                    reportObject.mErrorName = errorObject.optString("error_name");
                    throw error;
                }
                try {
                    // An interrupt only prints a trace, and the next attempt still runs.
                    Thread.sleep(300);
                    HttpUtils.printLog(reportObject.mChannelId, false, "Retry: " + tryCount);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchElementException elementException) {
                // Converted so callers see the IOException that intercept declares; this path is
                // not retried.
                throw new IOException(elementException.getMessage());
            }
        }
        return response;
    }
}
