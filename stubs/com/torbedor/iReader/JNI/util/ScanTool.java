// Stand-in for the native engine's folder scanner (not rebuilt here), done with java.io.
package com.torbedor.iReader.JNI.util;

import com.torbedor.iReader.JNI.core;

import java.io.File;
import java.util.Locale;

/** Finds the files with the given extensions under folders, down to a depth. */
public class ScanTool {

    private final JNIScanDirCallback mCallback;
    private final int mMaxDepth;

    /** threads is how many the native scanner used; this one scans on the caller's thread. */
    public ScanTool(JNIScanDirCallback callback, int threads, int maxDepth) {
        mCallback = callback;
        mMaxDepth = maxDepth;
    }

    /** Scans each folder; exts[i] (without dot) is reported with book type types[i]. */
    public void scanPath(String[] paths, String[] exts, int[] types, int flags) {
        mCallback.onScanStart();
        for (String path : paths) {
            scan(new File(path), 0, exts, types);
        }
        mCallback.onScanEnd();
    }

    private void scan(File dir, int depth, String[] exts, int[] types) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                if (depth < mMaxDepth) {
                    scan(f, depth + 1, exts, types);
                }
                continue;
            }
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
            for (int i = 0; i < exts.length; i++) {
                if (ext.equals(exts[i].toLowerCase(Locale.US))) {
                    String title = name.substring(0, dot);
                    mCallback.onFind(f.getAbsolutePath(), title, core.getPinYinStr(title), types[i],
                            f.lastModified() / 1000, f.length());
                    break;
                }
            }
        }
    }

    /** The number of files in the folder and its subfolders. */
    public static int getFileCountInDir(String path) {
        File[] files = new File(path).listFiles();
        int n = 0;
        if (files != null) {
            for (File f : files) {
                n += f.isDirectory() ? getFileCountInDir(f.getPath()) : 1;
            }
        }
        return n;
    }

    /** Deletes the files in the folder and its subfolders; the folders stay. */
    public static void delFilesInDir(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    delFilesInDir(f.getPath());
                } else {
                    f.delete();
                }
            }
        }
    }
}
