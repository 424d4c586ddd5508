/*
 * Runs background maintenance on the IntentService worker thread each time the service is started.
 * It first cancels or uninstalls the PDF plugin download, then asks SlideManager for PDF update
 * information, and then syncs extra book info at most once per calendar day. The daily sync needs
 * a network connection and a login token, and it keeps the date of the last run in SPHelper under
 * BOOK_EXTRA_TIME_KEY. The sync collects book ids that the extra table lacks and passes them as
 * one comma-separated string to APP.getBooksExtraInfo.
 */
package com.torbedor.iReader.service;

import android.app.IntentService;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginInstaller;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.ListUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * 更新extra
 *
 */
public class SyncIntentService extends IntentService {

    // 用于每日一次查询extra数据
    private static final String BOOK_EXTRA_TIME_KEY = "book_extra_time";

    public SyncIntentService() {
        // The name given to super is the name of the worker thread that IntentService creates.
        super("ExtraSync");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // 清理pluginPdf
        cleanPdfPlugin();

        // 获取PDF更新信息
        SlideManager.getInstance().getPDFUpdateInfo();

        // Extra
        updateExtraTime();
    }

    /**
     * Extra数据操作，每天一次，参考引用接口{@link #syncExtraBookInfo() }
     */
    private void updateExtraTime() {
        if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
            return;
        }

        // 没有登录token
        if (!Account.getInstance().hasToken()) {
            return;
        }

        String recordTime = SPHelper.getInstance().getString(BOOK_EXTRA_TIME_KEY, "");
        // No stored date means the sync has never run, so it runs now and today's date is
        // recorded.
        if (StringUtil.isEmptyNull(recordTime)) {
            syncExtraBookInfo();
            SPHelper.getInstance().setString(BOOK_EXTRA_TIME_KEY, DATE.getDateYMD());
            return;
        }
        // A nonzero result means the stored day differs from today, so a date stored on the
        // previous day triggers a new sync. The date is written only after syncExtraBookInfo
        // returns, so if that call throws, the next start tries again.
        int compareResult = DATE.compareYMD(DATE.getDateYMD(), recordTime);
        if (compareResult != 0) {
            syncExtraBookInfo();
            SPHelper.getInstance().setString(BOOK_EXTRA_TIME_KEY, DATE.getDateYMD());
        }
    }

    private void syncExtraBookInfo() {
        boolean tableIsExist = DBAdapter.getInstance().tableIsExist("extra");

        ArrayList<Integer> extraBookids = null;
        // When the table is missing it is created, and extraBookids is left null for getDifferent.
        if (!tableIsExist) {
            DBAdapter.getInstance().execSQL(DBAdapter.getInstance().getSQLCreateExtraTable());
        } else {
            extraBookids = DBAdapter.getInstance().getAllExtraBookid();
        }

        ArrayList<Integer> allBookids = DBAdapter.getInstance().getAllBookid();

        List<Integer> differentList = ListUtil.getDifferent(allBookids, extraBookids);

        if (differentList != null && differentList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < differentList.size(); i++) {
                int id = differentList.get(i);
                // Ids of zero or below are skipped; for example, [12, 0, 7] gives "12,7", because
                // a comma follows each element except the last.
                if (id > 0) {
                    if (i == (differentList.size() - 1)) {
                        sb.append(id);
                    } else {
                        sb.append(id).append(",");
                    }
                }
            }
            APP.getBooksExtraInfo(sb.toString());
        }
    }

    private void cleanPdfPlugin() {
        try {
            String pathKey = FileDownloadConfig.getDownloadFullPath("plugin_pdf");
            FileDownloadInfor fileDownloadInfor = FileDownloadManager.getInstance().getProperty(
                    pathKey);
            if (fileDownloadInfor == null) {
                return;
            }
            AbsPlugin pi = PluginFactory.createPlugin("plugin_pdf");
            // Only a record of type 17 is acted on; any other type leaves both the download and
            // the plugin alone.
            switch (fileDownloadInfor.mType) {
                case 17:
                    switch (fileDownloadInfor.mDownload_INFO.downloadStatus) {
                        // 下载未完成：取消下载
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            FileDownloadManager.getInstance().cancel(fileDownloadInfor.getFilePath(), true);
                            break;
                        // 下载完成：卸载插件
                        case 4:
                            PluginInstaller.getInstance().unInstall(pi, fileDownloadInfor,
                                    false);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            // Any Throwable is caught and printed, so the PDF update check and the extra sync in
            // onHandleIntent still run.
            e.printStackTrace();
        }
    }
}
