package com.torbedor.report.report;

import com.torbedor.report.Severity;

public class ReporterFactory {

    public ReporterFactory() {
    }

    public static Reporter create(Severity severity) {
        Reporter rpt = null;
        if (severity != null) {
            if (severity == Severity.INFO) {
                rpt = new ToastReporter();
            } else if (severity == Severity.WARNING) {
                rpt = new NotificationReporter();
            } else if (severity == Severity.ERROR) {
                rpt = new UploadReporter();
            }
        }

        return rpt;
    }
}
