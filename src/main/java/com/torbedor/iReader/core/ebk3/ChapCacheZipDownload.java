/*
 * Downloads a zip of chapter files and, when it finishes, extracts each entry to the chapter path
 * derived from that entry's name. It then removes its entry from ChapZipDownloadManager and starts
 * the next task. On error, removal happens at once and the next task is started through the
 * application handler. On finish, both steps run directly on the calling thread after extraction.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ChapCacheZipDownload extends Download {
    public static final int BUF_SIZE = 8192;

    public ChapCacheZipDownload() {
    }

    @Override
    public void init(String downloadURL, String mDestinatePathNameTmp, int fileSize, boolean isTmpName) {
        super.init(downloadURL, mDestinatePathNameTmp, fileSize, isTmpName);
        // Removes any earlier file at the destination so that old data does not remain there.
        FILE.delete(mDestinatePathNameTmp);
    }

    @Override
    protected void onError() {
        super.onError();
        ChapZipDownloadManager.getInstance().remove(mDownloadInfo.filePathName);
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ChapZipDownloadManager.getInstance().startNextTask();
            }
        });
    }

    @Override
    protected void onFinish() {
        super.onFinish();

        // Extraction runs before the task is removed, so the next zip starts only after this one
        // has been unpacked.
        unzip(mDownloadInfo.filePathName, PATH.getChapDir());
        ChapZipDownloadManager.getInstance().remove(mDownloadInfo.filePathName);
        ChapZipDownloadManager.getInstance().startNextTask();
    }

    /** 解压文件
     *
     * @param zipFileString zip 文件名称
     * @param targetDirectory zip文件解压目录
     */
    public boolean unzip(final String zipFileString, String targetDirectory) {
        // Returns true only when no error occurred and at least one entry was handled, so an empty
        // zip yields false. An IOException while writing an entry deletes that partial file and
        // stops the loop. Any other exception, such as a bad entry name, reaches the outer catch.
        boolean ret = true;
        boolean find = false;
        byte buffer[] = new byte[BUF_SIZE];
        try {
            final File file = new File(zipFileString);
            final InputStream in = new FileInputStream(file);
            final ZipInputStream zipIn = new ZipInputStream(in);
            for (ZipEntry entry = null; (entry = zipIn.getNextEntry()) != null;) {

                String zipName = entry.getName();
                if (!targetDirectory.endsWith("/"))
                    targetDirectory += File.separator;
                // Entry names are read as {bookId}_{n}.cap, and the chapter index is n minus one.
                // For example, 1024_7.cap goes to PATH.getChapPathName(1024, 6). A name with no
                // underscore, a non-numeric id or no .cap throws and ends the whole extraction
                // with false.
                String[] temp = zipName.split("_");
                int bookID = Integer.parseInt(temp[0]);
                int chapID = Integer.parseInt(temp[1].substring(0, temp[1].indexOf(".cap"))) - 1;
                final String chapPathTmp = PATH.getChapPathName(bookID, chapID);
                File unzipFile = null;
                try {
                    unzipFile = new File(chapPathTmp);
                    if (entry.isDirectory()) {
                        // 如果指定文件是目录,就根据得到的文件名创建目录
                        // 如果指定目录不存在,就创建目录
                        if (!unzipFile.exists()) {
                            if (!unzipFile.mkdirs()) {
                                LOG.E("LOG", "unzipFile mkDirs Fail");
                            }
                        }
                    } else {
                        // Missing parent directories are created before the file. An existing file
                        // is overwritten by the output stream.
                        if (!unzipFile.exists()) {
                            unzipFile.getParentFile().mkdirs();
                            unzipFile.createNewFile();
                        }
                        final FileOutputStream e = new FileOutputStream(unzipFile);
                        // read returns -1 at the end of the current entry, so only this entry's
                        // bytes are copied.
                        for (int readCount; (readCount = zipIn.read(buffer, 0, BUF_SIZE)) != -1;) {
                            e.write(buffer, 0, readCount);
                        }
                        e.close();
                    }
                    find = true;

                } catch (IOException e) {
                    e.printStackTrace();
                    if (unzipFile != null && unzipFile.exists()) {
                        unzipFile.delete();
                    }
                    ret = false;
                    break;
                }
            }
            zipIn.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret && find;
    }
}
