package com.torbedor.report;

import com.android.internal.util.Predicate;

public enum Severity {
    ERROR("error"),
    WARNING("warning"),
    INFO("info");

    private final String mName;

    Severity(String name) {
        this.mName = name;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
