/*
 * Gives LogUploader the crash log files to send, picking readable, non-empty crash files in the
 * log directory while the running total stays below the base class messageSize limit. It returns
 * null if the directory does not exist.
 */
package com.torbedor.iReader.crashcollect;

import com.torbedor.iReader.app.PATH;

import app.logupload.LogUploader;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class CrashLogFinder extends LogUploader {
    public static final String ZIP = ".cshiz";

    @Override
    protected List<File> listFiles() {
        File root = new File(PATH.getLogDir());
        if (!root.exists())
            return null;
        // Results are gathered in tmp; the array that listFiles returns is not used.
        final List<File> tmp = new ArrayList<File>();
        // Collects readable, non-empty crash logs while the total size stays under the limit
        root.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname != null) {
                    long length = pathname.length();
                    if (length <= 0)
                        return false;
                    // Running total if this file were added. For example, 900 bytes already taken
                    // plus a 200-byte file gives 1100, which is accepted only if below
                    // messageSize. A rejected file leaves the total unchanged, so a smaller file
                    // later can still fit.
                    long size = maxBatchBytes + length;
                    if (pathname.getName().endsWith(CrashCollectKeys.CRASH_SAVE_FILENAME)
                            && pathname.canRead() && size < messageSize && !pathname.getAbsolutePath().endsWith(ZIP)) {
                        maxBatchBytes = size;
                        tmp.add(pathname);
                        return true;
                    }

                }
                return false;
            }
        });

        return tmp;
    }
}
