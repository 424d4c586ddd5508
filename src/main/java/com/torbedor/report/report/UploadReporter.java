package com.torbedor.report.report;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpRequest;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpResponse;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.net.HttpConstants;
import com.torbedor.report.ReportManager;

import app.logupload.TopicConfig;
import app.report.ReportCollector;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadReporter implements Reporter {

    private File zipFile;

    private UploadListener uploadListener;

    public UploadReporter() {
    }

    @Override
    public void send(ReportCollector collector) {
        collectAndUpload(collector);
    }

    protected void collectAndUpload(ReportCollector collector) {

        Map<String, String> reportData = collector.collect();


        try {

            zipFile = new File(collector.getZipFileName());

            byte payload[] = buildRequestBody(reportData, readFile(zipFile));

            postPayload(payload);

        } catch (IOException e) {
            if (uploadListener != null)
                uploadListener.uploadFail();
            e.printStackTrace();
        } catch (JSONException e) {
            if (uploadListener != null)
                uploadListener.uploadFail();
            e.printStackTrace();
        }
    }

    private void postPayload(byte[] postEntry) throws IOException, JSONException {
        if ((postEntry == null) || (postEntry.length <= 0) || Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
            if (uploadListener != null)
                uploadListener.uploadFail();
            return;
        }
        HttpRequest networkHelper = new HttpRequest(1);
        networkHelper.setPostEntry(postEntry);
        HttpResponse networkResponse = networkHelper.performRequest(ReportManager.getRadomHost() + "log_agent/pflog");
        if (networkResponse != null && networkResponse.mStatusCode == HttpURLConnection.HTTP_OK) {
            String responseString = networkResponse.mDataString;

            JSONObject response = new JSONObject(responseString);

            int code = response.optInt("code", -1);
            if (code == 0) {
                LOG.d("uploadZipFile success");
                deleteZip();
                if (uploadListener != null)
                    uploadListener.uploadSuccess();
            } else {
                APP.showToast(APP.getString(R.string.report_upload_fail));
                LOG.e("uploadZipFile fail because of return code is not zero");

                if (uploadListener != null)
                    uploadListener.uploadFail();
            }

        } else {
            APP.showToast(APP.getString(R.string.report_upload_fail));
            LOG.e("uploadZipFile fail because of HTTP code is not 200");
            if (uploadListener != null)
                uploadListener.uploadFail();
        }
    }

    protected void deleteZip() {
        if (zipFile != null)
            zipFile.delete();
    }


    private byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream ostream = null;
        BufferedInputStream bistream = null;
        bistream = new BufferedInputStream(new FileInputStream(file));
        ostream = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            while (true) {
                int len = bistream.read(buf, 0, 4096);
                if (len <= 0) {
                    break;
                }
                ostream.write(buf, 0, len);
            }
        } finally {
            bistream.close();
        }
        return ostream.toByteArray();
    }


    private byte[] buildRequestBody(Map<String, String> reportData, byte[] messages)
            throws IOException {

        StringBuilder parameters = new StringBuilder();

        parameters.append("topic");
        parameters.append("=");
        parameters.append(TopicConfig.CONFIG_TOPIC_USER_FAILED);
        parameters.append("&");

        parameters.append("user_id");
        parameters.append("=");
        parameters.append(reportData.get("user_id"));

        parameters.append("&");
        parameters.append("model_number");
        parameters.append("=");
        parameters.append(reportData.get("model_number"));


        parameters.append("&");
        parameters.append("android_release");
        parameters.append("=");
        parameters.append(reportData.get("android_release"));

        parameters.append("&");
        parameters.append("device_id");
        parameters.append("=");
        parameters.append(reportData.get("device_id"));

        parameters.append("&");
        parameters.append("app_version");
        parameters.append("=");
        parameters.append(reportData.get("app_version"));

        parameters.append("&");
        parameters.append("network");
        parameters.append("=");
        parameters.append(reportData.get("network"));

        parameters.append("&");
        parameters.append("channel_id");
        parameters.append("=");
        parameters.append(reportData.get("channel_id"));


        parameters.append("&");
        parameters.append("app_platform");
        parameters.append("=");
        parameters.append(reportData.get("app_platform"));

        parameters.append("&");
        parameters.append("scene");
        parameters.append("=");
        parameters.append(reportData.get("scene"));

        parameters.append("&");
        parameters.append("scene_reason");
        parameters.append("=");
        parameters.append(reportData.get("scene_reason"));

        parameters.append("&");
        parameters.append("book_id");
        parameters.append("=");
        parameters.append(reportData.get("book_id"));


        parameters.append("&");
        parameters.append("ts");
        parameters.append("=");
        parameters.append(reportData.get("ts"));

        if (reportData.get("scene_reason_code") != null) {
            parameters.append("&");
            parameters.append("scene_reason_code");
            parameters.append("=");
            parameters.append(reportData.get("scene_reason_code"));
        }

        parameters.append("&");
        parameters.append("messageMD5");
        parameters.append("=");
        parameters.append(com.torbedor.iReader.tools.MD5.getMD5(messages));

        return encodeEntity(parameters.toString(), messages);
    }

    private byte[] encodeEntity(String params, byte[] messages) throws IOException {
        byte[] paramBytes = params.getBytes();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(intToBytes(paramBytes.length));
        bos.write(paramBytes);
        bos.write(intToBytes(messages.length));
        bos.write(messages);
        return bos.toByteArray();
    }

    private byte[] intToBytes(int num) {
        byte[] result = new byte[4];
        result[0] = (byte) (num >>> 24);
        result[1] = (byte) (num >>> 16);
        result[2] = (byte) (num >>> 8);
        result[3] = (byte) (num);
        return result;
    }

    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    public interface UploadListener {


        void uploadSuccess();

        void uploadFail();

    }
}
