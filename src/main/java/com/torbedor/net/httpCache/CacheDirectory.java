/*
 * Keeps the HTTP cache folder under the app cache path and limits how many files it holds.
 * getInstance lazily creates one shared instance. getCacheBaseDir builds the folder path and
 * creates the folder if it is missing. trimCache lists the folder and, once it holds more than the
 * limit, deletes every file except the newest ones.
 */
package com.torbedor.net.httpCache;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class CacheDirectory {

    /**
     * Number of newest files a trim keeps; with 53 files, the three oldest are deleted.
     */
    private static final int maxFiles = 50;
    /**
     * The trailing slash matters: CacheRequest sees a base path ending in "/" and names files by
     * the bare hex digest, without its "http_" prefix.
     */
    private static final String cacheDirName = "cacheBase/";

    private CacheDirectory() {
    }

    public static CacheDirectory getInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // building an instance.
        if (instance == null) {
            synchronized (CacheDirectory.class) {
                if (instance == null) {
                    instance = new CacheDirectory();
                }
            }
        }
        return instance;
    }

    private static CacheDirectory instance;

    protected String getCacheBaseDir() {
        String baseFolder = PATH.getCacheDir() + cacheDirName;
        File folder = new File(baseFolder);
        if (!folder.exists()) {
            // The result of mkdir is not checked, so the path is returned whether or not the
            // folder now exists.
            folder.mkdir();
        }
        return baseFolder;
    }

    protected void trimCache() {
        try {
            File file = new File(getCacheBaseDir());
            if (!file.exists() || !file.isDirectory()) {
                return;
            }
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }

            if (files.length > maxFiles) {
                // Arrays.asList is backed by the array, so sorting the list reorders the files
                // themselves.
                List<File> fileList = Arrays.asList(files);
                Collections.sort(fileList, new Comparator<File>() {

                    @Override
                    public int compare(File lhs, File rhs) {
                        // Sorts newest first; files with equal times compare equal.
                        long l = lhs.lastModified();
                        long r = rhs.lastModified();
                        return l > r ? -1 : (l < r ? 1 : 0);
                    }
                });

                int fileSize = fileList.size();
                // After the sort, indices 0 to 49 hold the newest files; everything from index 50
                // on is deleted.
                for (int i = maxFiles; i < fileSize; i++) {
                    File itemFile = fileList.get(i);
                    FILE.deleteFileSafe(itemFile);
                }
            }
        } catch (Exception e) {
        }
    }
}
