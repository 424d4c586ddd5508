package com.torbedor.iReader.voice.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bounds a directory of cache files: after a write, the files with the given suffix beside the
 * written one are trimmed, oldest first, to at most maxCount files and maxSizeMB megabytes. The
 * file just written is never removed.
 */
public class DiskFileCache {

    private final File mFile;
    private final String mSuffix;
    private final int mMaxCount;
    private final long mMaxSize;

    public DiskFileCache(File file, String suffix, int maxCount, int maxSizeMB) {
        mFile = file;
        mSuffix = suffix;
        mMaxCount = maxCount;
        mMaxSize = maxSizeMB * 1024L * 1024L;
    }

    public void check() {
        if (mFile == null || mFile.getParentFile() == null) {
            return;
        }
        File[] files = mFile.getParentFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isFile() && (mSuffix == null || f.getName().endsWith(mSuffix));
            }
        });
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File l, File r) {
                return Long.compare(l.lastModified(), r.lastModified());
            }
        });
        int count = files.length;
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        for (File f : files) {
            if (count <= mMaxCount && size <= mMaxSize) {
                break;
            }
            if (f.equals(mFile)) {
                continue;
            }
            long length = f.length();
            if (f.delete()) {
                count--;
                size -= length;
            }
        }
    }
}
