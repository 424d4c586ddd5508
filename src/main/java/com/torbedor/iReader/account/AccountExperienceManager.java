/*
 * Synchronizes reading-experience records between the device and the server as a singleton.
 * onGotoExperience first reports a result to the registered callback. It then either uploads the
 * local record file or only downloads the server copy, depending on how long ago the last upload
 * started. Uploads run on a worker thread that gzips and DES-encrypts the JSON built by
 * ExperienceUploader. The reply is decrypted, stores the next order id and a server-chosen
 * interval, and then either triggers a retry or clears local records and downloads. One
 * httpChannel field is shared, so each new request cancels the previous one, and cancel() stops
 * further requests until the next onGotoExperience.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

public final class AccountExperienceManager extends AccountTaskBase {
    private static AccountExperienceManager instance;
    private ExperienceCallback experienceCallback;
    private HttpChannel httpChannel;
    /**
     * Set by cancel() and checked by tryUpload and downloadServerFile before they open a channel;
     * only onGotoExperience clears it.
     */
    private boolean cancelled = false;
    /**
     * Counts consecutive resend statuses from the server; handleUploadResponse allows one resend
     * and resets this on any other status.
     */
    private int uploadCount = 0;
    /**
     * Kept so tryAutoUpload can skip starting a second upload while one is still running.
     */
    private Thread uploadThread;


    private AccountExperienceManager() {
        super();
    }

    public static AccountExperienceManager getInstance() {
        if (instance == null) {
            synchronized (AccountExperienceManager.class) {
                instance = new AccountExperienceManager();
                return instance;
            }
        } else {
            return instance;
        }
    }

    public synchronized void setIAccountExperience(ExperienceCallback experience) {
        experienceCallback = experience;
    }

    public synchronized ExperienceCallback getIAccountExperience() {
        return experienceCallback;
    }

    /**
     * Resets the retry count and cancel flag, then reports through sendSyncResult before any
     * network work. With a network, it uploads when more than Exp_Syn_Date_Length ms have passed
     * since the last upload began, and otherwise only downloads. For example, with the default
     * 10000 ms, a call 4 s after an upload downloads, while one 15 s after uploads again.
     */
    public synchronized void onGotoExperience(String curUserName) {
        uploadCount = 0;
        cancelled = false;

        init(curUserName);

        sendSyncResult();

        if (Device.getNetType() != HttpConstants.NET_TYPE_INVALID) {
            long reqOld = SPHelperTemp.getInstance().getLong("Exp_Syn_Date", 0);
            if ((System.currentTimeMillis() - reqOld) > SPHelperTemp.getInstance().getLong("Exp_Syn_Date_Length", 10000)) {
                tryUpload();
            } else {
                downloadServerFile();
            }
        }
    }

    /**
     * Drops the current request and sets the flag that keeps both tryUpload and downloadServerFile
     * from sending anything new.
     */
    public synchronized void cancel() {
        if (httpChannel != null) {
            httpChannel.cancel();
            httpChannel = null;
        }
        cancelled = true;

    }

    public synchronized void setAutoUpload(int auto) {
        SPHelperTemp.getInstance().setInt("AutoUpload", auto);
    }

    /**
     * Starts an upload only when isUploadedToday is false and no earlier upload thread is alive.
     * Because tryUpload stores 0 in AutoUpload, later calls skip until setAutoUpload stores
     * today's date again.
     */
    public synchronized void tryAutoUpload(String userName) {
        init(userName);
        if (!isUploadedToday()) {
            if (uploadThread == null || !uploadThread.isAlive()) {
                tryUpload();
            }
        }
    }

    /**
     * Needs a user name from init and cancels any open request first. The sync timestamp and
     * AutoUpload=0 are written before the thread starts, so onGotoExperience and tryAutoUpload see
     * this attempt even if it then fails.
     */
    public synchronized void tryUpload() {
        if (!TextUtils.isEmpty(userName)) {
            if (httpChannel != null) {
                httpChannel.cancel();
                httpChannel = null;
            }

            if (Device.getNetType() != HttpConstants.NET_TYPE_INVALID && !cancelled) {

                SPHelperTemp.getInstance().setLong("Exp_Syn_Date", System.currentTimeMillis());
                setAutoUpload(0);

                uploadThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ExperienceUploader aer = new ExperienceUploader(userName);
                        String result = aer.tryLoadCache();
                        // No cached records, or a read failure (which ExperienceUploader turns
                        // into an empty string), leaves nothing to send, so the server copy is
                        // fetched instead.
                        if (TextUtils.isEmpty(result)) {
                            downloadServerFile();
                        } else {
                            try {
                                // The JSON text is UTF-8 encoded, gzipped, then DES-encrypted with
                                // the fixed key string; handleUploadResponse undoes these steps in
                                // reverse order on the reply.
                                byte[] encBuffer = Util.desEncrypt(ZipUtil.gZip(result.getBytes("UTF-8")), "YOUR_DES_KEY");
                                httpChannel = new HttpChannel();
                                // Replies go to httpListener, which decodes a successful
                                // byte-array reply or falls back to a download on error.
                                httpChannel.setOnHttpEventListener(httpListener);
                                httpChannel.getUrlByteArray(URL.appendURLParam(URL.URL_EXP_UPLOAD), encBuffer);
                            } catch (Exception e) {
                            }
                        }
                    }
                }, "Upload Exp");
                uploadThread.start();
            }
        }
    }

    /**
     * Builds a fresh response object and passes it to the callback; used at the start of
     * onGotoExperience and after each completed download.
     */
    private void sendSyncResult() {
        AccountExperienceResp aer = new AccountExperienceResp();
        aer.init();
        notifyExperienceSynced(aer);
    }

    private void notifyExperienceSynced(AccountExperienceResp aer) {
        if (experienceCallback != null) {
            experienceCallback.onExperienceSynchSucess(aer);
        }
    }

    /**
     * Returns true when the stored AutoUpload value is 0 or is not today's date from
     * Util.getCurrDate. A missing key defaults to today, which yields false, so the first
     * automatic upload goes ahead.
     */
    private boolean isUploadedToday() {

        int time = SPHelperTemp.getInstance().getInt("AutoUpload", Util.getCurrDate());

        return time == 0 || time != Util.getCurrDate();

    }

    /**
     * Without a user name it reports error 1; network errors report code 2. The download goes to a
     * .cache file beside the server file, so the old server file is replaced only after the
     * download finishes.
     */
    private void downloadServerFile() {
        if (TextUtils.isEmpty(userName)) {
            if (experienceCallback != null) {
                experienceCallback.onExperError(1);
            }
        } else {
            if (httpChannel != null) {
                httpChannel.cancel();
                httpChannel = null;
            }
            if (!cancelled) {
                httpChannel = new HttpChannel();
                httpChannel.setOnHttpEventListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object param) {
                        switch (eventType) {
                            case HttpConstants.EVENT_ON_ERROR:
                                if (experienceCallback != null) {
                                    experienceCallback.onExperError(2);
                                }
                                break;
                            case HttpConstants.EVENT_ON_FINISH_FILE:
                                // download finished: replace the server file with the cached one
                                FILE.delete(ExperienceUtil.FILE_EXP_SERVER);
                                FILE.rename(ExperienceUtil.FILE_EXP_SERVER + ".cache", ExperienceUtil.FILE_EXP_SERVER);
                                sendSyncResult();
                                break;
                        }
                    }

                });
                httpChannel.getUrlFile(URL.appendURLParam(URL.URL_EXP_DOWN), ExperienceUtil.FILE_EXP_SERVER + ".cache");

            }
        }
    }


    private HttpEventListener httpListener = new HttpEventListener() {
        public void onHttpEvent(BaseHttpRequest httpClient, int eventType,
                                Object param) {
            switch (eventType) {
                case HttpConstants.EVENT_ON_FINISH_BYTE_ARRAY:
                    byte[] buffer = (byte[]) param;
                    handleUploadResponse(buffer);
                    break;
                case HttpConstants.EVENT_ON_ERROR:
                    downloadServerFile();
                    break;

            }
        }

    };

    /**
     * Undoes the upload encoding (DES decrypt, then gunzip), clears the stored order id and hands
     * the reply's nextOrderId to ExperienceOpenBookManager. Any exception, including an
     * undecodable reply, reports error 2.
     */
    private void handleUploadResponse(byte[] data) {
        try {
            byte[] buffer = Util.desDecrypt(data, "YOUR_DES_KEY");
            buffer = ZipUtil.unGZip(buffer);

            String result = new String(buffer, "UTF-8");
            SPHelperTemp.getInstance().setString("Exp_Syn_Date_OrderId", "");
            SPHelperTemp.getInstance().setLong("Exp_Syn_Date_Length", 10000);
            JSONObject jObject = new JSONObject(result);
            ExperienceOpenBookManager.getInstance().setOrderId(jObject.optString("nextOrderId", ""));

            // The server gives the interval in seconds and it is stored in milliseconds. For
            // example, intervalSecond 60 stores 60000, so an onGotoExperience within a minute of
            // this upload only downloads. A missing field gives 10000 s.
            int dateLen = jObject.optInt("intervalSecond", 10000);
            SPHelperTemp.getInstance().setLong("Exp_Syn_Date_Length", dateLen * 1000);

            int status = jObject.optInt("status", 1);
            // Status 0 or 3 asks for a resend: the first such reply raises uploadCount to 1 and
            // uploads again, and a second raises it to 2 and stops. Any other status, including a
            // missing one, counts as accepted: local records are deleted, the open-book manager is
            // reinitialized, and after a 3 s pause the server copy is downloaded.
            switch (status) {
                case 0:
                case 3:
                    // retry the upload at most once
                    uploadCount++;
                    if (uploadCount <= 1) {
                        tryUpload();
                    }
                    break;
                default:
                    uploadCount = 0;
                    ExperienceUtil.deleteLocal();
                    ExperienceOpenBookManager.getInstance().init(userName);

                    Thread.sleep(3000);
                    downloadServerFile();
                    break;
            }

        } catch (Exception e) {
            LOG.I("LOG", "ERROR..paserUploadForResult");
            if (experienceCallback != null) {
                experienceCallback.onExperError(2);
            }
        }
    }

}
