/*
 * Declares the path layout a download store exposes: a root, per-chapter media, temp, token and
 * URL-cache files, per-book info and chapter-list files, and listings of what is already on disk.
 * Deprecated legacy methods take int book ids while current ones take string ids. The legacy paths
 * are read so their data can be migrated into the current locations.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.reject.VersionCode;

import java.util.List;

public interface DownloadPathProvider {
    /*目录根路径
     * */
    String getBasePath();

    /*获取token文件的路径
     * */
    String getTokenPath(String bookId, int chapterId);

    /*获取URL缓存文件的路径
     * */
    String getUrlCachePath(String bookId, int chapterId);

    /*历史的书籍播放信息文件的路径
     * */
    @Deprecated
    String getLegacyPlayTaskPath(int bookId);

    /*书籍播放信息文件的路径
     * */
    String getPlayTaskPath(String bookId);

    /*存储资源文件的路径
     * */
    String getResourcePath(String bookId, int chapterId);

    /*存储下载中资源临时文件的路径
     * */
    String getResourceTempPath(String bookId, int chapterId);

    /*获取某本书下章节可用的缓存文件章节id列表
     * */
    List<Integer> getResourceIdList(String bookId);

    /*文件存放根目录
     * */
    String getFilesPath();


    /*获取书籍信息文件的路径
     * */
    String getBookInfoPath(String bookId);

    /*获取历史的书籍信息文件的路径
     * */
    @Deprecated
    String getLegacyBookInfoPath(int bookId);

    /**
     * Returns full paths of the current-format book info files found on disk, or an empty list
     * when there are none.
     */
    List<String> getBookInfoPathList();

    @Deprecated
    List<String> getLegacyBookInfoPathList();

    /*获取书中章节信息文件的路径
     * */
    String getChaptersInfoPath(String bookId);

    /*获取历史的书中章节信息文件的路径
     * */
    @Deprecated
    String getLegacyChaptersInfoPath(int bookId);

    /*获取历史的下载列表文件的路径
     * */
    @Deprecated
    @VersionCode(710)
    String getLegacyDownloadListPath();
}
