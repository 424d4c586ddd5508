package com.torbedor.report.report;


import app.report.ErrorReport;
import app.report.ReportCollector;
import report.OpenBookReport;

public enum ReportField {
    DOWNLOAD_BOOK(1, "download_book", "下载书籍", ErrorReport.class),
    OPEN_BOOK(2, "openBook", "打开图书", OpenBookReport.class),
    SHARE(4, "share", "分享", ErrorReport.class);

    private final int mCode;
    private final String mName;
    private final String mValue;
    private final Class<? extends ReportCollector> mCollector;

    ReportField(int code, String name, String value, Class<? extends ReportCollector> collector) {
        this.mCode = code;
        this.mName = name;
        this.mValue = value;
        this.mCollector = collector;
    }

    public int getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public Class<? extends ReportCollector> getCollector() {
        return mCollector;
    }
}
