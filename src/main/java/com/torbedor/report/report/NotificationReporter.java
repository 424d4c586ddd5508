package com.torbedor.report.report;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.thirdplatform.push.NotificationChannels;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpConstants;

import app.report.ReportCollector;

public class NotificationReporter extends UploadReporter implements
        UploadReporter.UploadListener {

    public static final int NOTIFY_ID = 777;
    private static final String DEFAULT_TIP = APP
            .getString(R.string.report_error_default_tip);
    private boolean uploading;
    private Object lock = new Object();
    private NotificationManager notificationManager;

    public NotificationReporter() {
    }

    @Override
    public void send(final ReportCollector collector) {
        setUploadListener(this);
        APP.getCurrHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                APP.showDialog(
                        APP.getString(R.string.upload_file),
                        collector.getShowUserMessage() + DEFAULT_TIP,
                        R.array.upload_error_btn, new IDefaultFooterListener() {
                            @SuppressLint("InlinedApi")
                            @Override
                            public void onEvent(int eventCode, Object message) {
                                boolean uploadSure = eventCode == 11;
                                if (uploadSure) {
                                    if (Device.getNetType() != HttpConstants.NET_TYPE_INVALID) { // -1 代表无网络
                                        uploading = true;

                                        // 显示上传通知
                                        try {
                                            notificationManager = (NotificationManager) APP
                                                    .getAppContext()
                                                    .getSystemService(
                                                            Context.NOTIFICATION_SERVICE);

                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                                                    APP.getAppContext());
                                            builder.setContentTitle(
                                                    APP.getString(R.string.report_error_upload_tip))
                                                    .setSmallIcon(
                                                            R.drawable.upload_to_cloud)
                                                    .setPriority(Notification.PRIORITY_MIN)
                                                    .setProgress(0, 0, true)
                                                    .setAutoCancel(true)
                                                    .setTicker(APP.getString(R.string.report_error_upload_tick))
                                                    .setChannelId(NotificationChannels.getChannelId(3));
                                            notificationManager.notify(NOTIFY_ID,
                                                    builder.build());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        APP.showToast(APP
                                                .getString(R.string.report_upload_no_net));
                                    }
                                } else {
                                    uploading = false;
                                }
                                synchronized (lock) {
                                    lock.notifyAll();
                                }

                            }
                        }, false);

            }
        }, 1000);
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (uploading) {
            collectAndUpload(collector);
        }
    }


    @Override
    public void uploadSuccess() {
        if(null != notificationManager)
            notificationManager.cancel(NOTIFY_ID);

    }

    @Override
    public void uploadFail() {
        if(null != notificationManager)
            notificationManager.cancel(NOTIFY_ID);
    }


}
