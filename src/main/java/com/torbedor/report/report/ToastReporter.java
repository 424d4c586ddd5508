package com.torbedor.report.report;

import com.torbedor.iReader.app.APP;

import app.report.ReportCollector;

public class ToastReporter implements Reporter {

    public ToastReporter() {
    }

    @Override
    public void send(ReportCollector collector) {
        APP.showToast(collector.getShowUserMessage());
    }
}
