/*
 * A DownloadFileManager that stores nothing: its queries return null or false, and every other
 * method does nothing.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.DownloadFileManager;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.util.List;

public class NullDownloadStore implements DownloadFileManager {
    @Override
    public AlbumAssetBean getOrderInfo(int bookID, int albumID) {
        // No order info is ever known.
        return null;
    }

    @Override
    public void updateBookTimeStamp(final String comicId, BatchDownloaderManager.BookTimeStampCallback listener) {

    }

    @Override
    public void migrateDataSilently() {

    }

    @Override
    public boolean isDownloaded(int bookID, int albumID) throws Exception {
        // Reports every album as not downloaded and does not throw.
        return false;
    }

    @Override
    public List<Integer> checkListDownloaded(int bookID, List<Integer> all_albumID) {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    @Override
    public void deleteBook(String bookID) {

    }

    @Override
    public void deleteChapter(String bookID, int assetID) {

    }

    @Override
    public void saveOrderInfo(AlbumAssetBean assetBean) {

    }
}
