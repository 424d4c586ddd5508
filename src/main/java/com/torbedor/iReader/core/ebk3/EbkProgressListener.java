package com.torbedor.iReader.core.ebk3;

/**
 * Told by Ebk3DownloadManager after each chapter pack of a book is downloaded; finish is true
 * after the last one.
 */
public interface EbkProgressListener {

    void onEventProgress(BookChapterInfo info, boolean finish);
}
