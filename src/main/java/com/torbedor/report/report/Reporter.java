package com.torbedor.report.report;

import app.report.ReportCollector;

public interface Reporter {

    void send(ReportCollector collector);


}
