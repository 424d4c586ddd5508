/*
 * Runs a loop on its own thread that batches queued log events into JSON lines, appends them to
 * numbered files in the monitor log directory, and periodically triggers the channel-error
 * uploader. Each pass calls collectLogs, which pulls up to fifty distinct events from LogQueue,
 * then writeLog, which opens or rotates the target file through openLogFile and scanLogFiles and
 * writes through EncodingOutputStream. Each pass then calls uploadChannelErrorIfDue. When a pass
 * collects nothing, the thread sleeps a minute, so an idle queue costs one wake-up per minute.
 * waitTime is static, so every instance and setWaitTime share one value.
 */
package monitor;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * 后台线程：从日志队列取出日志写入本地日志文件，并在超过等待时间后上传渠道错误日志。
 * 队列为空时睡眠一段时间后再次检查。
 */
public class LogUploader extends Thread {

    /**
     * Five minutes, the floor for waitTime.
     */
    private static final int MIN_WAIT_TIME = 1000 * 60 * 5;
    private static final boolean DEBUG = false;
    /**
     * Defaults to one hour; the constructor replaces it only with values strictly above five
     * minutes, while setWaitTime also accepts exactly five minutes.
     */
    private static long waitTime = 1000 * 60 * 60;
    private static final int RETRY_DELAY_MS = 1000 * 60;
    private static final int MAX_BATCH_SIZE = 50;
    private LogEvent currentEvent;
    /**
     * A file at or above 40 KB stops receiving appends and a new numbered file is started.
     */
    private static final int MAX_FILE_SIZE = 1024 * 40;
    /**
     * Once the newest file is full and at least five numbered files exist, the oldest one is
     * deleted before the next file is created.
     */
    private static final int MAX_FILE_COUNT = 5;

    private boolean stopped;
    private StringBuilder logBuffer = new StringBuilder();
    private long lastUploadTime;

    private Object flushLock = new Object();
    /**
     * After each write, if set, it is cleared and one thread waiting on flushLock is woken.
     */
    private volatile boolean flushPending;

    /**
     * Holds the hashes accepted in the current batch only; it is cleared at the start of each
     * collectLogs, so duplicates are dropped within a batch but not across batches.
     */
    private HashSet<Integer> sentHashes;

    public LogUploader() {
        long time = MonitorManager.getMonitorChannelErrWaitTime();
        if (time > MIN_WAIT_TIME) {
            waitTime = time;
        }
    }

    @Override
    public void run() {

        while (!stopped) {
            String logStr = collectLogs();
            LOG.E("LOG", "write:" + logStr);
            writeLog(logStr);
            uploadChannelErrorIfDue();
        }

    }

    public static void setWaitTime(long waitTime1) {
        if (waitTime1 >= MIN_WAIT_TIME) {
            waitTime = waitTime1;
        }
    }

    /**
     * Write failures are only printed, and the flushLock wake-up still happens whether or not the
     * write succeeded.
     */
    private void writeBytes(OutputStream out, byte[] data) {
        if (out != null && data != null) {
            try {
                out.write(data);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (flushPending) {
            flushPending = false;
            synchronized (flushLock) {
                flushLock.notify();
            }
        }
    }

    /**
     * 从队列中取出最多MAX_BATCH_SIZE条不重复的日志，拼接成按行分隔的JSON字符串
     */
    private String collectLogs() {
        int count = 0;
        // The builder is reused across passes, so it is emptied before each batch.
        logBuffer.delete(0, logBuffer.length());
        if (sentHashes == null) {
            sentHashes = new HashSet<Integer>();
        } else {
            sentHashes.clear();
        }
        try {
            JSONObject root = new JSONObject();

            // Checking isEmpty before take keeps this thread from blocking inside a batch; the
            // batch ends at fifty accepted events or when the queue runs dry.
            while (!stopped && count < MAX_BATCH_SIZE) {
                if (LogQueue.getInstance().isEmpty()) {
                    break;
                }
                currentEvent = LogQueue.getInstance().obtains();
                // Skipped events are already removed from the queue and do not count toward the
                // fifty. Because the hash buckets eventTime by 120000 ms, events with equal data
                // at 0 ms and 119999 ms collapse into one, while one at 120000 ms is kept.
                if (currentEvent == null || TextUtils.isEmpty(currentEvent.data) || sentHashes.contains(currentEvent.hashCode())) {
                    continue;
                }
                root.put("data", currentEvent.data);
                root.put("time", currentEvent.eventTime);
                root.put("", Device.getP3());
                root.put("", Account.getInstance().getUserName());
                root.put("net", currentEvent.netType);
                // The same JSONObject is reused, so every key is overwritten for each event before
                // it is serialized as one line ending in CRLF.
                logBuffer.append(root.toString());
                logBuffer.append("\r\n");

                sentHashes.add(currentEvent.hashCode());
                count++;
            }

        } catch (Exception e) {
            // An exception ends the batch early, but lines already appended are still returned and
            // written.
            e.printStackTrace();
        }
        return logBuffer.toString();
    }

    private void uploadChannelErrorIfDue() {
        if (lastUploadTime == 0) {
            // The last upload time is read from preferences only while the in-memory value is 0; a
            // stored 0 makes the first check due at once.
            lastUploadTime = SPHelper.getInstance().getLong("up_hc_err_timeout", 0);
        }
        long nowTime = System.currentTimeMillis();
        // Using the absolute difference also fires when the clock has moved backwards by more than
        // waitTime; with the default hour, last 0 and now 4000000 ms gives 4000000 > 3600000, so
        // the upload runs.
        if (Math.abs(nowTime - lastUploadTime) > waitTime) {
            // The timestamp advances even when uploading is disabled or no uploader exists, so the
            // next attempt waits a full waitTime.
            lastUploadTime = nowTime;
            LOG.E("LOG", "start upload channel err log");
            if (MonitorManager.isMonitorChannelErrUploadEnabled()) {
                MonitorUploader uploader = MonitorManager.getUploaderForChannelError();
                if (uploader != null) {
                    uploader.upload();
                }
            }
        }
    }

    private void writeLog(String logStr) {
        // An empty batch means the queue was idle; sleeping here keeps the run loop from spinning,
        // and interruption is ignored.
        if (TextUtils.isEmpty(logStr)) {
            try {
                sleep(RETRY_DELAY_MS);
            } catch (Exception e) {
            }
            return;
        }
        OutputStream out = null;
        try {
            byte[] srcData = logStr.getBytes("utf-8");
            // openLogFile may return null, in which case writeBytes skips the write; only the file
            // stream is closed in finally, and the encoding wrapper's close would only delegate to
            // it.
            out = openLogFile();
            EncodingOutputStream encryptOutStream = new EncodingOutputStream(out);
            writeBytes(encryptOutStream, srcData);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(out);
        }
    }

    private OutputStream openLogFile() {
        FileOutputStream stream = null;
        String dir = PATH.getMonitorHttpChannelErrLogPath();
        LogFileInfo info = scanLogFiles(dir);
        int fileSize = (int) (FILE.getSize(info.newestPath));
        // Example: files 1 to 5 exist and 5 holds 41 KB, so file 1 is deleted and file 6 is
        // created below; at exactly 40 KB nothing is deleted but a new file is still started.
        if (fileSize > MAX_FILE_SIZE && info.fileCount >= MAX_FILE_COUNT) {
            FILE.delete(info.oldestPath);
        }

        String dstFile;
        // A new file is needed when no numbered file exists or the newest is full; with an empty
        // directory newestIndex is -1, so the first file is named 0. Names are the number appended
        // straight to dir, the same form scanLogFiles builds.
        boolean isMaxVaild =!TextUtils.isEmpty(info.newestPath)&& fileSize < MAX_FILE_SIZE;
        if (!isMaxVaild) {
            int newNum = info.newestIndex + 1;
            dstFile = dir + newNum;
        } else {
            dstFile = info.newestPath;
        }


        try {
            File file = new File(dstFile);
            if (!file.exists()) {
                LOG.E("LOG", "try Create New File");
                boolean ret = file.createNewFile();
                if (!ret) {
                    // Creation failure is caught below, leaving the returned stream null.
                    throw new IOException();
                }
            }
            LOG.E("LOG", "LogFile:" + dstFile);
            // Opened in append mode so each batch adds to the file's existing content.
            stream = new FileOutputStream(file, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stream;
    }

    /**
     * Counts only regular files whose whole name parses as an int; other names throw in parseInt
     * and are skipped, so they neither count toward the five-file limit nor get deleted.
     */
    private LogFileInfo scanLogFiles(String dir) {
        File path = new File(dir);
        LogFileInfo result = new LogFileInfo();
        if (path.exists() && path.isDirectory()) {
            File[] files = path.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });
            if (files != null) {
                int i;
                for (i = 0; i < files.length; i++) {
                    try {
                        String fileName = files[i].getName();
                        int ver = Integer.parseInt(fileName);
                        result.fileCount++;
                        if (ver > result.newestIndex) {
                            result.newestIndex = ver;
                            result.newestPath = dir + fileName;
                        }

                        if (ver < result.oldestIndex || result.oldestIndex == -1) {
                            result.oldestIndex = ver;
                            result.oldestPath = dir + fileName;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Indexes stay -1 and paths stay null when no numbered file was found.
     */
    class LogFileInfo {
        int oldestIndex = -1;
        int newestIndex = -1;
        int fileCount;
        String newestPath, oldestPath;
    }
}
