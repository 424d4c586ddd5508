/*
 * Sends book-open failure reports to a remote log endpoint in the background through one
 * process-wide instance. post() queues a report map onto a private HandlerThread, where
 * uploadReport wraps it with any pending error records, adds device and account parameters, signs
 * the form and POSTs it, logging the outcome. Error records are appended and cleared only on the
 * UI thread and are folded into the next report built, after which a clear is scheduled.
 */
package report;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.repair.PackageUtils;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpRequest;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpResponse;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpConstants;
import com.torbedor.report.ReportManager;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenBookSilentUploader {
    /**
     * Dedicated upload thread at priority 10, the Android background level, so network work runs
     * off the caller's thread.
     */
    private HandlerThread uploadThread = new HandlerThread("OpenBookSlientUploader", 10);
    private Handler uploadHandler;

    /**
     * Pending error records; null means none. Changed only inside runnables posted to the UI
     * thread and read on the upload thread when a report is built.
     */
    private StringBuilder errorRecord;

    public static OpenBookSilentUploader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Initialised on the first getInstance call, which also starts the upload thread; the JVM runs
     * this class initialisation once.
     */
    private static class SingletonHolder {
        public static final OpenBookSilentUploader INSTANCE = new OpenBookSilentUploader();
    }

    public void clearErrorRecord() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorRecord = null;
            }
        });
    }

    /**
     * Records are joined with "\r\n## " and each ends with ", time=", a millisecond timestamp and
     * ")", e.g. adding "a" then "b" gives "a, time=T1)\r\n## b, time=T2)".
     */
    public void addErrorRecord(final String record) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errorRecord == null) {
                    errorRecord = new StringBuilder();
                } else {
                    errorRecord.append("\r\n## ");
                }
                errorRecord.append(record);
                errorRecord.append(", time=");
                errorRecord.append(Util.getTimeFormatStr(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss SSS"));
                errorRecord.append(")");
            }
        });
    }

    private OpenBookSilentUploader() {
        // Registered with the crash handler, then started before getLooper, which returns null for
        // a thread not yet started, so this order is required.
        CrashHandler.getInstance().wrapIgnoreThread(uploadThread);
        uploadThread.start();
        uploadHandler = new Handler(uploadThread.getLooper());
    }

    public void post(final Map<String, String> reportData) {
        uploadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Network and a non-null map are checked when the task runs, not when posted; a
                // report run while offline is dropped rather than retried.
                if (Device.getNetType() != HttpConstants.NET_TYPE_INVALID && reportData != null) {
                    uploadReport(reportData);
                }
            }
        });
    }

    private void uploadReport(Map<String, String> reportData) {
        if (Device.getNetType() != HttpConstants.NET_TYPE_INVALID) {
            try {
                JSONObject jsonObject = new JSONObject(reportData);
                String jsonStr = buildReportParams(jsonObject);

                HttpRequest networkHelper = new HttpRequest(1);

                ArrayMap<String, String> params = new ArrayMap<>();

                params.put("data", jsonStr);
                params.put("public_params", buildPublicParams());
                params.put("topic", "android.ireader.failed.slient");
                params.put("sign_type", "MD5");

                // The signature covers the four parameters already in the map, so it must come
                // after them and before sign itself is added.
                String sign = PackageUtils.doSign(params, "topic");
                params.put("sign", sign);

                networkHelper.setPostParams(params);

                HttpResponse res = networkHelper.performRequest(ReportManager.getRadomHost() + "log_agent/rlog");
                // Success needs both HTTP 200 and a JSON code of 0; a reply without code reads as
                // -1 and is logged as a failure.
                if (res != null && res.mStatusCode == 200) {
                    String resData = res.mDataString;
                    JSONObject jsonRes = new JSONObject(resData);
                    int code = jsonRes.optInt("code", -1);
                    if (code == 0) {
                        LOG.d("OpenBookSlientUploader : upload success");
                    } else {
                        LOG.e("OpenBookSlientUploader : upload fail because of return code is not zero");
                    }
                } else {
                    LOG.e("OpenBookSlientUploader : upload fail because of HTTP code is not 200");
                }
            } catch (IOException e) {
                LOG.e("OpenBookSlientUploader : upload fail because of IOException");
            } catch (JSONException e) {
                LOG.e("OpenBookSlientUploader : upload fail because of JSONException");
            } catch (NullPointerException e) {
                LOG.e("OpenBookSlientUploader : upload fail because of NullPointerException");
            } catch (Exception e) {
                LOG.e("OpenBookSlientUploader : upload fail because of Exception");
            }
        }
    }

    private String buildPublicParams() {
        // On a JSON error the public parameters go out as an empty string.
        String public_params = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", Account.getInstance().getUserName());// 用户id
            jsonObject.put("device_id", PackageUtils.getDeviceId(APP.getAppContext()));// 设备id
            jsonObject.put("app_version", Device.APP_UPDATE_VERSION);// 版本号
            jsonObject.put("network", DeviceInfor.getNetAndApnType(APP.getAppContext()) + "");
            jsonObject.put("channel_id", Device.CUSTOMER_ID);// 渠道ID
            jsonObject.put("app_platform", "501654"); // app_platform
            jsonObject.put("model_number", DeviceInfor.mModelNumber + "");
            jsonObject.put("android_release", Build.VERSION.RELEASE + "");
            jsonObject.put("ts", System.currentTimeMillis() + "");
            public_params = jsonObject.toString();
        } catch (JSONException e) {
            LOG.e("OpenBookSlientUploader : buildPublicParams fail::", e);
        }
        return public_params;
    }

    /**
     * Nests the report as {event_id, params:{data, error_record, p26}}, with p26 the SDK level;
     * pending records are read here and a clear is posted, so records already sent leave the
     * buffer once the UI thread runs it.
     */
    private String buildReportParams(JSONObject reportData) throws JSONException {
        JSONObject reportParams = new JSONObject();
        reportParams.put("data", reportData);
        String error_record = "";
        if (errorRecord != null) {
            error_record = errorRecord.toString();
            clearErrorRecord();
        }
        reportParams.put("error_record", error_record);
        reportParams.put("p26", Build.VERSION.SDK_INT);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event_id", "android.ireader.openbook.fail");
        jsonObject.put("params", reportParams);
        return jsonObject.toString();
    }
}
