/*
 * Uploads a subclass's log files in batches. uploadFiles takes the list from listFiles, deletes
 * files past their keep period, then zips the first batch that fits within maxBatchBytes and posts
 * it through HttpUploader. After each 200 response the zip is deleted, the thread waits
 * uploadInterval milliseconds and zipPendingFiles runs again, so uploadZip and zipPendingFiles
 * call each other until the list is empty or an upload fails. pendingFiles is shared state these
 * steps shrink as they go, and every batch reuses the same zip path.
 */
package app.logupload;

import android.text.format.DateFormat;

import com.torbedor.iReader.Platform.BitmapPool;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 将待上传文件按批压缩后上传，上传成功后继续处理剩余文件
 */
public abstract class LogUploader {

    private int reserveDays; //文件保留天数
    private String uploadUrl;//上传地址
    protected long messageSize;//消息长度
    private int uploadInterval;//上传间隔时间
    protected long maxBatchBytes;//单批压缩的文件总大小上限
    private List<File> pendingFiles;//待上传文件
    private String zipPath;//压缩文件路径
    private String topic;//上传主题

    /**
     * maxBatchBytes starts at 0 here; with that limit only zero-length files fit a batch.
     */
    public void init(String topic, final String url, final long msgSize, final int uploadSpaceTime, final String dstZipPath, int reserveDays) {
        this.uploadUrl = url;
        this.messageSize = msgSize;
        this.uploadInterval = uploadSpaceTime;
        this.maxBatchBytes = 0;
        this.zipPath = dstZipPath;
        this.reserveDays = reserveDays;
        this.topic = topic;
    }

    /**
     * 获取待上传文件，删除过期文件后压缩上传，
     * 直到没有待上传文件为止
     */
    protected void uploadFiles() {
        try {
            pendingFiles = listFiles();
            // Expiry runs first so files about to be deleted never enter a batch.
            deleteExpiredFiles();
            zipPendingFiles(zipPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传压缩包，上传成功后删除压缩包
     *
     * @param zipPath
     */
    private void uploadZip(String zipPath) {
        // The whole zip is read into memory because HttpUploader takes a byte array.
        int BUFFERLEN = 4096;
        BufferedInputStream bis = null;
        try {
            File zip = new File(zipPath);
            if (zip.exists()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bis = new BufferedInputStream(new FileInputStream(zip));
                byte[] buffer = new byte[BUFFERLEN];
                int len;
                while ((len = bis.read(buffer, 0, BUFFERLEN)) > 0) {
                    baos.write(buffer, 0, len);
                }

                if (baos.size() > 0 && !BitmapPool.isEmpty(uploadUrl)) {
                    HttpUploader uploadChannel = new HttpUploader();
                    int responseCode = uploadChannel.openUrl(topic, uploadUrl, baos.toByteArray());
                    // Any other code, including 0 for a failed request, leaves the zip on disk and
                    // ends the chain for this run.
                    if (responseCode == 200) {
                        if (zip.exists() || zip.length() <= 0) { //上传完成后删除压缩包
                            zip.delete();
                        }
                        if (pendingFiles != null && !pendingFiles.isEmpty()) { //递归上传剩余文件
                            // Sleeps on the calling thread, normally an UploadThread, before the
                            // next batch.
                            Thread.sleep(uploadInterval);
                            zipPendingFiles(zipPath);
                        }
                    }
                }

                baos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected abstract List<File> listFiles();

    /**
     * 压缩待上传的文件，压缩大小不超过指定文件大小
     */
    private void zipPendingFiles(String dst) {
        try {
            int size = (pendingFiles == null ? 0 : pendingFiles.size());
            if (size != 0) {
                List<File> tmps = new ArrayList<File>();
                long totalSize = 0;
                ArrayList<File> deleteFiles = new ArrayList<File>();
                // Files are taken in list order while the running total stays within the limit.
                // With limit 100 and sizes 40, 50, 30, the first two fit (90) and 120 stops the
                // loop. A first file over the limit leaves the batch empty.
                for (int i = 0; i < size; i++) {
                    File file = pendingFiles.get(i);
                    totalSize += file.length();
                    if (totalSize <= maxBatchBytes) {
                        tmps.add(file);
                        deleteFiles.add(file);
                    } else {
                        break;
                    }
                }

                int delSize = deleteFiles.size();
                for (int i = 0; i < delSize; i++) {
                    File toDelete = deleteFiles.get(i);
                    // Batched files leave the list before upload, so a failed upload is not
                    // retried in this run; the files stay on disk.
                    pendingFiles.remove(toDelete);
                }

                if (tmps == null || tmps.size() == 0) {
                    return;
                }

                File zip = new File(dst);
                if (zip.exists()) { //压缩文件已存在,删除
                    zip.delete();
                }
                // Success is judged by the file on disk, not by this call.
                BitmapPool.ZipFiles(tmps, dst);
                zip = new File(dst);
                if (zip.exists() && zip.length() > 0) { //压缩文件存在,且大小大于0
                    uploadZip(dst);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * yyyyMMdd as an int keeps calendar order under integer comparison, as year, month and day
     * hold fixed digit positions.
     */
    private int toDateInt(long mills) {
        Date date = new Date(mills);
        String dateStr = DateFormat.format("yyyyMMdd", date).toString();
        return Integer.parseInt(dateStr);
    }

    private int todayDateInt() {
        Date date = new Date();
        String dateStr = DateFormat.format("yyyyMMdd", date).toString();
        return Integer.parseInt(dateStr);
    }

    private void deleteExpiredFiles() {
        int size = (pendingFiles == null ? 0 : pendingFiles.size());
        // A reserveDays of 0 or less turns expiry off.
        if (reserveDays <= 0 || size == 0) {
            return;
        }
        int todayInt = todayDateInt();
        ArrayList<File> deleteFiles = new ArrayList<File>();

        // With reserveDays 3, a file last modified three days before today expires today and is
        // deleted; one from two days before stays.
        for (int i = 0; i < size; i++) {
            File file = pendingFiles.get(i);
            Calendar expiry = Calendar.getInstance();
            expiry.setTimeInMillis(file.lastModified());
            expiry.add(Calendar.DAY_OF_MONTH, reserveDays);
            // Calendar days are added to the modification day. With reserveDays 1, anything
            // last modified before today expires.
            if (toDateInt(expiry.getTimeInMillis()) <= todayInt) {
                // Only files that still existed come off the list; a missing one stays pending.
                if (file.exists()) {
                    file.delete();
                    deleteFiles.add(file);
                }
            }
        }

        size = deleteFiles.size();
        for (int i = 0; i < size; i++) {
            File file = deleteFiles.get(i);
            pendingFiles.remove(file);
        }
    }
}
