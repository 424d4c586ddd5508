/*
 * Sets up a LogUploader for the static-data topic and chooses the batch of behavior log files to
 * upload: non-empty, readable files in the log root whose names start with sdfile_<deviceId>, as
 * many as fit under the message size limit.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import app.logupload.LogUploader;
import app.logupload.TopicConfig;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * 仅用于行为日志上传的 Zip上传
 */
public class ZipUploadTask extends LogUploader {

    /**
     * The archive suffix; files ending in it are left out of the list, so the archive is never
     * packed into itself.
     */
    public static final String ZIP = ".sdiz";
    private String deviceId;
    private String logRootPath;

    public ZipUploadTask() {
    }

    public void init(String deviceUniqueProperty, String sessionId, String logRootPath, String url, long msgSize, int reserveDays, int uploadSpaceTime, String dstZIPPath) {
        // The base class takes the topic, url, size cap, interval, zip path and reserve days; the
        // root path and device id are kept here for listFiles.
        super.init(TopicConfig.CONFIG_TOPIC_STATIC_DATA, url, msgSize, uploadSpaceTime, dstZIPPath, reserveDays);
        this.logRootPath = logRootPath;
        this.deviceId = deviceUniqueProperty;
    }

    //筛选待上传的行为日志文件，总大小不超过消息上限
    @Override
    protected List<File> listFiles() {
        File root = new File(logRootPath);
        // Returns null, not an empty list, when the root directory is missing.
        if (!root.exists()) return null;

        final List<File> files = new ArrayList<>();
        final String start = BehaviorUploader.FILE_START + "_" + deviceId;
        // The array that listFiles returns is ignored; the filter collects matches into files as a
        // side effect.
        root.listFiles(
                new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        if (pathname.length() > 0) {
                            // maxBatchBytes is a running total that is not reset here; a file is
                            // taken only if adding it keeps the total below messageSize. Starting
                            // from 0 with a 100KB limit, files of 40KB, 40KB and 40KB give 40 and
                            // 80, then 120, which is refused.
                            long totalSize = maxBatchBytes + pathname.length();
                            long len = pathname.length();
                            String name = pathname.getName();
                            boolean special = (name.startsWith(start) && pathname.canRead() && len > 0 && totalSize < messageSize && !pathname.getAbsolutePath().endsWith(ZIP));
                            if (special) {
                                maxBatchBytes = totalSize;
                                files.add(pathname);
                            }
                            return special;
                        } else return false;
                    }
                }
        );

        return files;
    }

}
