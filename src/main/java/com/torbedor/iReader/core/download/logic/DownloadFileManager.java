package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.util.List;

/**
 * 主要管理下载数据相关文件
 */
public interface DownloadFileManager {
    /***migrateDataSilently
     * 迁移历史数据
     */
    @Deprecated
    void migrateDataSilently();

    /***isDownloaded
     * 查看是否下载了这个章节
     */
    boolean isDownloaded(int bookId, int chapterId) throws Exception;

    /***checkListDownloaded
     * 批量查看是否下载该章节
     */
    List<Integer> checkListDownloaded(int bookId, List<Integer> chapterIdList);

    /***updateBookTimeStamp
     * 更新书的时间戳
     */
    void updateBookTimeStamp(String bookId, BatchDownloaderManager.BookTimeStampCallback bookTimeStampCallback);

    /***deleteChapter
     * 删除本地已下载的章节
     */
    void deleteChapter(String bookId, int chapterId);

    /***getOrderInfo
     * 获取资产信息
     */
    AlbumAssetBean getOrderInfo(int bookId, int chapterId);


    /***saveOrderInfo
     * 保存资产信息
     */
    void saveOrderInfo(AlbumAssetBean ai);


    /***deleteBook
     * 删除本地已下载的整本书
     */
    void deleteBook(String bookId);


}
