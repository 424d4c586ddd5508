package com.torbedor.report.report;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;

import app.report.ReportCollector;

public class ToastReporter implements Reporter {

    public ToastReporter() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void send(ReportCollector collector) {
        APP.showToast(collector.getShowUserMessage());
    }
}
