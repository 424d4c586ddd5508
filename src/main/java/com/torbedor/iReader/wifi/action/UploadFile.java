/*
 * Receives multipart uploads from the WiFi client and stores each file in the book directory.
 * doAction streams each file part into a fresh .tmp file chosen to avoid name clashes. The
 * listener checks the declared size against free external storage and tracks whether all bytes
 * arrived. After parsing, a background thread gives each .tmp file its final name, or unpacks
 * .zyepubzip archives, and announces each result on the main thread. The HTTP response carries the
 * code and message set during header parsing.
 */
package com.torbedor.iReader.wifi.action;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.iReader.wifi.http.FileItemHeaders;
import com.torbedor.iReader.wifi.http.FileItem;
import com.torbedor.iReader.wifi.http.UploadListener;
import com.torbedor.iReader.wifi.liteserver.ActionResponse;
import com.torbedor.iReader.wifi.liteserver.RequestContext;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * 文件上传
 * 
 */

public class UploadFile extends AbsAction {
    /**
     * Suffix for files still being written; the final extension is applied only after the transfer
     * completes.
     */
    public static final String TMP = ".tmp";

    private static final String LOG_TAG = "UploadFile";

    /**
     * Code and message used when the declared content length exceeds usable external storage.
     */
    public static int CODE_NO_SPACE = 100;

    public static String MSG_NO_SPACE = "接收设备内存不足，导致传书失败";

    /**
     * Written only by onParseHeader. If that never stores them, the response carries 0 and null or
     * the values from an earlier request on this instance.
     */
    private int resultCode;

    private String resultMsg;

    /**
     * Written by the upload listener and read by the processing thread. It is true only when the
     * latest progress report had bytes read equal to the content length.
     */
    private boolean transferDone;

    public UploadFile() {
    }

    @Override
    public ActionResponse doAction(String pAction, RequestContext pContext) throws Exception {
        List<FileItem> files = pContext.body().files(new UploadListener() {
            @Override
            public OutputStream getOutputStream(FileItem pItem) throws Exception {
                // Form fields get null instead of a stream; only file parts are written to disk.
                if (!pItem.isFormField()) {
                    // Keeps the text after the last separator, dropping any client-side path. A
                    // name with no dot makes lastIndexOf return -1, and substring then throws.
                    String name = pItem.getName().substring(pItem.getName().lastIndexOf(File.separator) + 1);
                    String prefix = name.substring(0, name.lastIndexOf("."));
                    pItem.mExtName = name.substring(name.lastIndexOf("."));
                    File dir = new File(PATH.getBookDir());
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // Tries name.ext, then name(1).ext, name(2).ext and so on, and takes the first
                    // index where neither the final file nor its .tmp twin exists. For example,
                    // with book.epub and book.tmp both present, index 1 writes to book(1).tmp.
                    int index = 0;
                    while (true) {
                        String newName = (index == 0) ? dir.getAbsolutePath() + File.separator + name : dir.getAbsolutePath()
                                + File.separator + prefix + "(" + index + ")" + pItem.mExtName;
                        if (!new File(newName).exists()
                                && !(new File(newName.substring(0, newName.lastIndexOf(".")) + TMP)).exists()) {
                            // Recording the temp path lets processFiles later rename or delete it.
                            pItem.mOutputFile = new File(newName.substring(0, newName.lastIndexOf(".")) + TMP);
                            return new FileOutputStream(pItem.mOutputFile);
                        }
                        index++;
                    }
                }
                return null;
            }

            @Override
            public void onProgress(long pBytesRead, long pContentLength, int pItems) {
                // Each report overwrites the flag, so only the last progress callback decides it.
                transferDone = (pBytesRead == pContentLength);
            }

            @Override
            public boolean onParseHeader(FileItemHeaders pHeaders) {
                boolean ret = false;
                if (null != pHeaders) {
                    // A missing or non-numeric Content-length makes parseLong throw. The exception
                    // is printed, ret stays false and the result fields are left unchanged.
                    String objSize = pHeaders.getHeader("Content-length");
                    try {
                        long objsize = Long.parseLong(objSize);
                        File sdCarcd = Environment.getExternalStorageDirectory();
                        long objAvail = sdCarcd.getUsableSpace();
                        // For example, a 50 MB upload with 20 MB usable makes ret true and sets
                        // the no-space code. Otherwise the base success code and message are used.
                        if (objsize > objAvail) {
                            ret = true;
                            resultCode = CODE_NO_SPACE;
                            resultMsg = MSG_NO_SPACE;
                        } else {
                            resultCode = code;
                            resultMsg = statusMsg;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return ret;
            }
        });
        // InetAddress.toString gives hostname/address, with an empty host part when no name is
        // known.
        String device = pContext.getUnderlySocket().getInetAddress().toString();
        // processFiles only starts a thread, so this response is sent before renaming or unzipping
        // finishes.
        processFiles(files, device);
        ActionResponse response = new ActionResponse();
        response.code = resultCode;
        response.msg = resultMsg;
        return response;
    }

    /**
     * @param pFiles 上传的文件
     */
    private void processFiles(final List<FileItem> pFiles, final String pDevice) {
        if (pFiles != null && !pFiles.isEmpty()) {
            new Thread() {
                @Override
                public void run() {
                    // temm is taken once, so each log line shows the time since the thread
                    // started, not the time per file.
                    long temm = SystemClock.uptimeMillis();
                    for (FileItem item : pFiles) {
                        File file = item.mOutputFile;
                        if (file == null) {
                            continue;
                        }
                        // One transferDone value applies to every item. When it is false, each
                        // temp file is deleted instead of kept.
                        if (transferDone) {
                            String name = "";
                            // epub zip包 特殊处理
                            if (!item.isFormField() && item.mExtName
                                    .equals(".zyepubzip")) {
                                // Archives unpack into the zyepub folder under the book directory.
                                // The folder they fill is named after the client file without its
                                // extension.
                                String targetPath = PATH.getBookDir() + File.separator
                                        + "zyepub";
                                String clientName = item.getName().substring(
                                        item.getName().lastIndexOf(File.separator) + 1);
                                String originDirName = clientName.substring(0,
                                        clientName.lastIndexOf("."));
                                File originFile = new File(
                                        targetPath + File.separator + originDirName);
                                // The earlier unpacked directory is deleted first, but only when
                                // its canonical path lies under targetPath, so a name that
                                // resolves elsewhere is left alone.
                                if (isInsideDir(new File(targetPath), originFile) && originFile.exists()) {
                                    FILE.deleteDirectory(originFile);
                                }
                                ZipUtil.unZipFile(item.mOutputFile, targetPath);
                                if (null != item.mOutputFile) {
                                    // 删除zip包
                                    item.mOutputFile.delete();
                                }
                                // The first .zyepub file in the unpacked directory becomes the
                                // file to announce, and its own name replaces the client name.
                                File[] files = originFile.listFiles(new FileFilter() {
                                    @Override
                                    public boolean accept(File pathname) {
                                        return pathname.getAbsolutePath()
                                                .endsWith(".zyepub");
                                    }
                                });
                                if (files != null && files.length > 0) {
                                    file = files[0];

                                    name = file.getName();
                                }
                            }
                            else if (file.getAbsolutePath().endsWith(TMP)) {
                                // Plain uploads are renamed into the book directory with the saved
                                // extension; for example, book(1).tmp becomes book(1).epub. The
                                // client's original name is what gets announced.
                                String srcFullName = file.getAbsolutePath();
                                String destFullName = PATH.getBookDir() + File.separator
                                        + FILE.getNameNoPostfix(item.mOutputFile.getAbsolutePath())
                                        + item.mExtName;
                                FILE.rename(srcFullName, destFullName);
                                file = new File(destFullName);
                                name = item.getName();
                            }

                            if (file != null) {
                                String fileName = FILE.getNameNoPostfix(file.getAbsolutePath());
                                broadcastReceived(pDevice, name, file.getAbsolutePath(), fileName);
                            }
                        } else {
                            // Removes the partial file left by an incomplete transfer.
                            FILE.delete(file.getAbsolutePath());
                        }
                        LOG.I(LOG_TAG, "processsFile " + (SystemClock.uptimeMillis() - temm));
                    }
                }
            }.start();
        }
    }

    /**
     * Compares canonical paths, which resolve . and .. segments. Appending a separator keeps
     * /a/zyepub2 from counting as inside /a/zyepub. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File pBase, File pFile) {
        try {
            String base = pBase.getCanonicalPath();
            String path = pFile.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 广播文件接收完成
     * 
     * @param pDevice
     * @param clientFileName 客户端文件名
     * @param pFilePath
     * @param pFileName
     */
    private void broadcastReceived(final String pDevice, final String clientFileName, final String pFilePath, final String pFileName) {
        // Posted to the main looper so the analytics event and the broadcast run on the UI thread,
        // not on the worker thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventMapData data = new EventMapData();
                data.page_type = "transfer_wifi";
                data.page_name = "wifi传书";
                data.cli_res_type = "send_success";
                ArrayMap<String, String> arrayMap = new ArrayMap<>();
                arrayMap.put("source", "1");
                data.ext = arrayMap;
                Util.clickEvent(data);

                // Receivers get the sender address, stored path, name without extension and the
                // client's file name as string extras.
                Intent intent = new Intent("ACTION_WIFI_RECEIVE_FILE");
                intent.putExtra("device", pDevice);
                intent.putExtra("file", pFilePath);
                intent.putExtra("fileName", pFileName);
                intent.putExtra("clientFileName", clientFileName);
                ActionManager.sendBroadcast(intent);
            }
        });
    }
}
