package com.torbedor.iReader.Platform.Collection.behavior.repair;

/**
 * Where and how often a plug-in's events are written: its own log folder, and how many events
 * wait in memory before they are written.
 */
public class EventConfig {

    private final String logPath;
    private final int cacheSize;

    public EventConfig(String logPath, int cacheSize) {
        this.logPath = logPath;
        this.cacheSize = cacheSize;
    }

    public String getLogPath() {
        return logPath;
    }

    public int getCacheSize() {
        return cacheSize;
    }
}
