package com.torbedor.report;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.report.report.ReportField;
import com.torbedor.report.report.Reporter;
import com.torbedor.report.report.ReporterFactory;

import app.report.ReportCollector;
import report.OpenBookSilentUploader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Random;

public class ReportManager {

    private final static String DAY_REPORT_COUNT_KEY = "day_report_count";
    private final static String DAY_REPORT_TIME_KEY = "day_report_time";
    private final static int MAX_DAILY_REPORTS = 3;

    private ReportManager() {
        throw new AssertionError();
    }

    /** The report servers: the server setting's address. */
    private final static String[] HOSTS = new String[]{URL.URL_BASE_PHP + "/"};

    public synchronized static void report(final ReportField field, final Map<String, String> reportData) {

        if (field == null || reportData == null) {
            return;
        }

        if (field.getCode() == ReportField.OPEN_BOOK.getCode()) {
            OpenBookSilentUploader.getInstance().post(reportData);
        }

        String lastReportTime = SPHelperTemp.getInstance().getString(
                DAY_REPORT_TIME_KEY + "_" + field.getName(), "");
        String currentReportTime = DATE.getDateYMD();

        // 不是同一天则重置当天的上报次数。
        int res = DATE.compareYMD(currentReportTime, lastReportTime);
        if (res != 0) {
            SPHelperTemp.getInstance().setString(
                    DAY_REPORT_TIME_KEY + "_" + field.getName(), DATE.getDateYMD());
            SPHelperTemp.getInstance().setInt(
                    DAY_REPORT_COUNT_KEY + "_" + field.getName(), 0);
        }

        int report_count = SPHelperTemp.getInstance().getInt(
                DAY_REPORT_COUNT_KEY + "_" + field.getName(), 0);

        if (report_count < MAX_DAILY_REPORTS) {

            SPHelperTemp.getInstance().setInt(DAY_REPORT_COUNT_KEY + "_" + field.getName(),
                    ++report_count);
            ThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        Class<? extends ReportCollector> collector = field.getCollector();
                        Constructor<? extends ReportCollector> collectConstructor = collector
                                .getConstructor(ReportField.class, Map.class);
                        ReportCollector collect = collectConstructor.newInstance(field,
                                reportData);

                        Severity severity = collect.check();
                        Reporter reporter = ReporterFactory.create(severity);

                        if (reporter != null)
                            reporter.send(collect);

                    } catch (NoSuchMethodException e) {
                        LOG.e("NoSuchMethodException", e);
                    } catch (InstantiationException e) {
                        LOG.e("InstantiationException", e);
                    } catch (IllegalAccessException e) {
                        LOG.e("IllegalAccessException", e);
                    } catch (InvocationTargetException e) {
                        LOG.e("InvocationTargetException", e);
                    } catch (Throwable e) {
                        LOG.e("Exception", e);
                    }

                }
            });
        }
    }

    public static String getRadomHost() {
        final int len = HOSTS.length;
        final int index = new Random().nextInt(len);
        return HOSTS[index];
    }
}
