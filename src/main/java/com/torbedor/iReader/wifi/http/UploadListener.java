package com.torbedor.iReader.wifi.http;

import java.io.OutputStream;

/**
 * Steers a multipart upload while it is read.
 */
public interface UploadListener {

    /** Where a file part's bytes go; null skips the part. */
    OutputStream getOutputStream(FileItem pItem) throws Exception;

    void onProgress(long pBytesRead, long pContentLength, int pItems);

    /** Called with each part's headers before its bytes; true stops the upload. */
    boolean onParseHeader(FileItemHeaders pHeaders);
}
