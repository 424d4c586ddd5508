package com.torbedor.report;


public enum Severity {
    ERROR("error"),
    WARNING("warning"),
    INFO("info");

    private final String mName;

    Severity(String name) {
        this.mName = name;
    }
}
