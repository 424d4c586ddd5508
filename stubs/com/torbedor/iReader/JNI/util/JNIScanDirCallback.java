// Stand-in for the native engine's folder scanner (not rebuilt here): what it reports while scanning.
package com.torbedor.iReader.JNI.util;

public interface JNIScanDirCallback {
    void onScanStart();

    /** A book file: its path, name without extension, the name's pinyin, book type, time (seconds) and size. */
    void onFind(String file, String fileName, String pinyin, int type, long createTime, long size);

    void onScanEnd();
}
