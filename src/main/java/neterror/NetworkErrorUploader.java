/*
 * Collects network error reports as JSON and sends them to a log endpoint as signed form posts.
 * post hands each report to a single background HandlerThread. That thread drops the report when
 * there is no network or no host, or when the same host, api and type was uploaded within the last
 * two minutes; otherwise it adds local IP, gateway and DNS details, for most types a ping result,
 * and uploads. postMonitorNetError instead builds its report from a URL, throwable and status code
 * and uploads on the calling thread. upload wraps the report with device and account fields, signs
 * the parameters and checks both the HTTP status and the response code.
 */
package neterror;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.PackageUtils;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpRequest;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpResponse;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NetUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpConstants;
import com.torbedor.report.ReportManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkErrorUploader {
    /**
     * Throttle window of 2 * 60 * 1000 = 120000 ms per report key.
     */
    private static final long uploadInterval = 2*60*1000L;
    /**
     * Keyed by host + api + "_" + type, e.g. host "h", api "/list" and type 2 give "h/list_2";
     * read and written only by tasks on the worker thread.
     */
    private ArrayMap<String,Long/*Time*/> lastUploadTimes = new ArrayMap<>();
    private Handler handler;
    private HandlerThread workerThread = new HandlerThread("NetworkErrorUploader", android.os.Process.THREAD_PRIORITY_BACKGROUND);
    private String localIp,localDnsInfo;
    private String gateway,dns1,dns2;

    public static NetworkErrorUploader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        public static final NetworkErrorUploader INSTANCE = new NetworkErrorUploader();
    }

    private NetworkErrorUploader() {
        CrashHandler.getInstance().wrapIgnoreThread(workerThread);
        workerThread.start();
        // start must come before getLooper so the thread's looper exists; every posted task then
        // runs one at a time on this thread.
        handler = new Handler(workerThread.getLooper());
    }

    public void post(final String jsonStr){
        if (StringUtil.isEmptyNull(jsonStr)) {
            return;
        }
        // Reports are dropped before queuing when the stored httpErrorSwitch flag is false; it
        // defaults to true when unset.
        boolean uploadSwitch = SPHelper.getInstance().getBoolean("httpErrorSwitch", true);
        if (!uploadSwitch) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Network state is read when the task runs, not when it was queued.
                    if(Device.getNetType() == HttpConstants.NET_TYPE_INVALID){
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // A missing type becomes -1 and takes the default branch.
                    int errorType = jsonObject.optInt("type", -1);
                    //缺少必要host信息时跳过
                    String host = jsonObject.optString("host", null);
                    if (StringUtil.isEmptyNull(host)){
                        return;
                    }
                    String api = jsonObject.optString("api", "");
                    if (lastUploadTimes.containsKey(host+api+"_"+errorType)) {
                        long lastUploadtime = lastUploadTimes.get(host+api+"_"+errorType);
                        // Example: after an upload for a key at t = 0, a repeat at 90 s is skipped
                        // and one at 120 s goes through.
                        if (System.currentTimeMillis() - lastUploadtime < uploadInterval) {
                            LOG.d("skip.."+host+api+"_"+errorType);
                            return;
                        }
                    }
                    // Added before the switch so every report that is uploaded below carries local
                    // network details.
                    recordLocalNetEnvironmentInfo(jsonObject);
                    switch (errorType) {
                        case 2:
                        case 5:
                            // Types 2 and 5 skip the ping step and upload right away.
                            uploadException(jsonObject);
                            lastUploadTimes.put(host+api+"_"+errorType, System.currentTimeMillis());
                            return;
                        case 998:
                        case 999:
                            try {
                                String errorInfo = jsonObject.optString("more");
                                // For 998 and 999, a "more" text containing "Socket closed" ends
                                // the task with no upload and no timestamp, so the next such
                                // report is not throttled.
                                if (!StringUtil.isEmptyNull(errorInfo) && errorInfo.contains("Socket closed")) {
                                    return;
                                }
                            } catch (Throwable e) {
                                if (e != null) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // The ping runs on the worker thread, so reports queued behind this one wait
                    // until it finishes.
                    addPingResult(jsonObject);
                    uploadException(jsonObject);
                    // The timestamp is set once upload returns, whether the server accepted the
                    // report or not, since upload only logs its failures.
                    lastUploadTimes.put(host+api+"_"+errorType, System.currentTimeMillis());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 上报监控到的网络错误
     */
    public void postMonitorNetError(String url, Throwable throwable, int statusCode) {
        if (StringUtil.isEmpty(url))
            return;
        try {
            JSONObject jsonObject = new JSONObject();
            // A throwable takes priority: it gives type 999 with the stack trace and statusCode is
            // ignored; with no throwable and a status code of 0 the report carries only host and
            // api.
            if (throwable != null) {
                jsonObject.put("type", 999);
                jsonObject.put("more", "Monitor log net error");
                attachStackTrace(throwable, jsonObject);
            } else if (statusCode != 0){
                jsonObject.put("type", 4);
                jsonObject.put("code", statusCode);
            }
            // A malformed URL throws here and is caught below, so nothing is sent.
            URL tmpURL = new URL(url);
            String host = tmpURL.getHost();
            String path = tmpURL.getPath();
            jsonObject.put("host", host);
            jsonObject.put("api", path);
            // Unlike post, this skips the switch, the throttle and the local network details and
            // makes the HTTP request on the calling thread.
            uploadException(jsonObject);
        }catch (Throwable e){
            if(e != null){
                e.printStackTrace();
            }
        }
    }

    private void uploadException(JSONObject dataObject) {
        final String topic = "ireader.client.exception";
        upload(dataObject, topic);
    }

    public void upload(JSONObject dataObject,String topic){
        if(Device.getNetType() == HttpConstants.NET_TYPE_INVALID){
            return;
        }
        try {
            String paramsStr = buildRequestBody(dataObject);
            HttpRequest networkHelper = new HttpRequest(1);
            ArrayMap<String, String> paramMap = new ArrayMap<>();
            paramMap.put("data", paramsStr);
            paramMap.put("public_params", buildPublicParams());
            paramMap.put("topic", topic);
            paramMap.put("sign_type", "MD5");
            // The signature is computed over the four fields already in the map and added
            // afterwards, so it is not part of its own input.
            String signStr = PackageUtils.doSign(paramMap, "topic");
            paramMap.put("sign", signStr);
            networkHelper.setPostParams(paramMap);
            HttpResponse networkResponse = networkHelper.performRequest(ReportManager.getRadomHost() + "log_agent/rlog");
            // Success needs both HTTP 200 and a JSON body whose code is 0; a missing code reads as
            // -1. Failures are only logged, with no retry.
            if (networkResponse != null && networkResponse.mStatusCode == 200) {
                String responseString = networkResponse.mDataString;
                JSONObject response = new JSONObject(responseString);
                int code = response.optInt("code", -1);
                if (code == 0) {
                    LOG.d("upload success");
                } else {
                    LOG.e("upload fail because of return code is not zero");
                }
            } else {
                LOG.e("upload fail because of HTTP code is not 200");
            }
        } catch (IOException e) {
            LOG.e("upload fail because of IOException");
        } catch (JSONException e) {
            LOG.e("upload fail because of JSONException");
        } catch (NullPointerException e) {
            LOG.e("upload fail because of NullPointerException");
        }
    }

    /**
     * If any field fails to serialize, the JSONException is logged and an empty string is sent as
     * public_params.
     */
    private String buildPublicParams() {
        JSONObject publicParams = new JSONObject();
        String jsonString = "";
        try {
            publicParams.put("user_id", Account.getInstance().getUserName());
            publicParams.put("device_id", PackageUtils.getDeviceId(BEvent.getAppContext()));
            publicParams.put("app_version", Device.APP_UPDATE_VERSION);
            publicParams.put("network", ""+DeviceInfor.getNetAndApnType(BEvent.getAppContext()));
            publicParams.put("channel_id", Device.CUSTOMER_ID);
            publicParams.put("app_platform","501654");
            publicParams.put("ts", ""+System.currentTimeMillis());
            jsonString = publicParams.toString();
        } catch (JSONException e) {
            LOG.e("buildPublicParams fail::", e);
        }
        return jsonString;
    }

    /**
     * Writes into the given object: on Wi-Fi localIP and localGateway, on other network types only
     * localIP, and in every case localDNS as "dns1:<a> ,dns2:<b>". The values are also kept in
     * this instance's fields.
     */
    public void recordLocalNetEnvironmentInfo(JSONObject jsonObject) {
        try {
            if (Device.getNetType() == HttpConstants.NET_TYPE_WIFI) {
                localIp =  NetUtil.getLocalIpByWifi(APP.getAppContext());
                gateway = NetUtil.getGateWayInWifi(APP.getAppContext());
                jsonObject.put("localIP", localIp);
                jsonObject.put("localGateway", gateway);
            }
            else {
                localIp =  NetUtil.getLocalIpByMobile();
                jsonObject.put("localIP", localIp);
            }
            dns1 = NetUtil.getLocalDNS("dns1");
            dns2 = NetUtil.getLocalDNS("dns2");
            localDnsInfo = "dns1:" + dns1 +  " ,dns2:" + dns2;
            jsonObject.put("localDNS", localDnsInfo);
        } catch (JSONException e) {
            LOG.e("recordLocalNetEnvironmentInfo fail because of JSONException");
        }
    }
    private String buildRequestBody(JSONObject dataObject) throws JSONException {
        // Produces {"event_id": ..., "params": {"data": <report>, "time", "p3", "usr", "net",
        // "p16", "p26"}} as a string; a JSONException goes back to upload, which logs it.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("data", dataObject);
        jsonObject.put("time", System.currentTimeMillis());
        jsonObject.put("p3", Device.getP3());
        jsonObject.put("usr", Account.getInstance().getUserName());
        jsonObject.put("net",Device.getNetType());
        jsonObject.put("p16", Build.MODEL);
        jsonObject.put("p26", Build.VERSION.SDK_INT);
        JSONObject paramJson = new JSONObject();
        paramJson.put("event_id", "android.ireader.http.error");
        paramJson.put("params", jsonObject);
        return paramJson.toString();
    }

    private void attachStackTrace(Throwable throwable, JSONObject jsonObject) {
        if (throwable == null){
            return;
        }
        PrintWriter pw = null;
        try {
            Writer writer = new StringWriter();
            pw = new PrintWriter(writer);
            // Writes the throwable and then each cause down the getCause chain into one buffer,
            // also echoing each trace to standard error.
            throwable.printStackTrace(pw);
            throwable.printStackTrace();

            //捕获所有的cause的堆栈信息
            Throwable cause = throwable.getCause();
            while (cause != null) {
                cause.printStackTrace(pw);
                cause.printStackTrace();
                cause = cause.getCause();
            }
            pw.close();
            String result = writer.toString();
            // Only the first 2000 characters are kept; a 3500-character trace becomes its first
            // 2000.
            if (result.length() >= 2000) {
                result = result.substring(0,2000);
            }
            jsonObject.put("error_detail", result);
            jsonObject.put("error_name", throwable.getClass());
        } catch (Throwable e) {
            if(e != null){
                e.printStackTrace();
            }

        } finally {
            FILE.close(pw);
        }
    }

    /**
     * ping
     */
    private void addPingResult(JSONObject jsonObject) {
        try {
            // With no host, "ping" is set to an empty string; otherwise it holds the "ping HostIP
            // <host>...  " prefix followed by the NetPinger output.
            StringBuilder pingResultBuilder = new StringBuilder(500);
            NetPinger netPing = new NetPinger(4);
            String host = jsonObject.optString("host", null);
            if (!StringUtil.isEmptyNull(host)){
                pingResultBuilder.append("ping HostIP " + host + "...  ");
                String hostIppingResult = netPing.exec(host);
                pingResultBuilder.append(hostIppingResult);
            }
            jsonObject.put("ping",pingResultBuilder.toString());
        } catch (JSONException e) {
            LOG.e("getPingResult fail because of JSONException");
        }

    }
}
