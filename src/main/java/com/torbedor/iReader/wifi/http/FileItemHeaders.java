package com.torbedor.iReader.wifi.http;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Header lines of an HTTP request or of one multipart part, in the order they came; names match
 * without regard to case.
 */
public class FileItemHeaders {

    private final List<Map.Entry<String, String>> mPairs = new ArrayList<>();

    public void addHeader(String name, String value) {
        mPairs.add(new AbstractMap.SimpleEntry<>(name, value));
    }

    /** Parses one "Name: value" line; lines without a colon are skipped. */
    public void addLine(String line) {
        int colon = line.indexOf(':');
        if (colon > 0) {
            addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }

    public String getHeader(String name) {
        for (Map.Entry<String, String> pair : mPairs) {
            if (pair.getKey().equalsIgnoreCase(name)) {
                return pair.getValue();
            }
        }
        return null;
    }

    public Collection<Map.Entry<String, String>> getHeaderPairs() {
        return mPairs;
    }
}
