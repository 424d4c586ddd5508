/*
 * Builds every file path for the album download store from one root, which is the cache SD-card
 * directory followed by iReader/album/. Per-chapter media, temp, token and URL-cache files live
 * under files/<bookId>/ and are named by chapter id. Per-book info files live under info/, named
 * by book id, with different suffixes for the current and legacy formats. Three methods scan these
 * directories and rebuild ids or paths from file names, so the suffixes used here and the suffixes
 * scanned for must stay in step.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class AlbumPathProvider implements DownloadPathProvider {

    /*目录根路径
     * */
    @Override
    public String getBasePath() {
        // Every path below is built by appending to this value, and each one relies on it ending
        // with a slash.
        return StorageUtil.getCacheSDCardDir() + "iReader/album/";
    }

    @Override
    public String getTokenPath(String bookId, int chapterId) {
        return getBasePath() + "files/" + bookId + "/" + chapterId + ".token";
    }

    @Override
    public String getUrlCachePath(String bookId, int chapterId) {
        return getBasePath() + "files/" + bookId + "/" + chapterId + ".online";
    }

    /*历史的书籍播放信息文件的路径
     * */
    @Override
    public String getLegacyPlayTaskPath(int bookId) {
        return getBasePath() + "info/" + bookId + "_playtasker.info";
    }

    @Override
    public String getPlayTaskPath(String bookId) {
        return getBasePath() + "info/" + bookId + "_playtasker.i";
    }

    /*存储资源文件的路径
     * */
    @Override
    public String getResourcePath(String bookId, int chapterId) {
        // A finished chapter is stored as <chapterId>.abk, which is the only suffix
        // getResourceIdList counts as available.
        return getBasePath() + "files/" + bookId + "/" + chapterId + ".abk";
    }

    /*存储下载中资源临时文件的路径
     * */
    @Override
    public String getResourceTempPath(String bookId, int chapterId) {
        // The temp name is the resource name plus .tmp, so a partial file such as 7.abk.tmp does
        // not end with .abk and is never reported as downloaded.
        return getBasePath() + "files/" + bookId + "/" + chapterId + ".abk.tmp";
    }

    /*获取某本书下章节可用的缓存文件章节id列表
     * */
    @Override
    public List<Integer> getResourceIdList(String bookId) {
        // If the book directory is missing, the result is an empty list rather than an error.
        List<Integer> ids = new ArrayList<Integer>();
        String bookDir = getBasePath() + "files/" + bookId;
        File infoDir = new File(bookDir);
        if (infoDir.isDirectory()) {
            File[] files = infoDir.listFiles();
            for (File file : files) {
                if (file.getName().endsWith(".abk")) {
                    // The id is the name up to its last dot, so 12.abk yields 12. A .abk file
                    // whose stem is not a number makes parseInt throw out of this method.
                    String id = file.getName().substring(0, file.getName().lastIndexOf("."));
                    ids.add(Integer.parseInt(id));
                }
            }
        }
        return ids;
    }

    /*文件存放根目录
     * */
    @Override
    public String getFilesPath() {
        return getBasePath() + "files/";
    }

    /*获取书籍信息文件的路径
     * */
    @Override
    public String getBookInfoPath(String bookId) {
        return getBasePath() + "info/" + bookId + "_bk.a";
    }

    /*获取历史的书籍信息文件的路径
     * */
    @Override
    @Deprecated
    public String getLegacyBookInfoPath(int bookId) {
        return getBasePath() + "info/" + bookId + "_book.info";
    }

    @Override
    public List<String> getBookInfoPathList() {
        List<String> paths = new ArrayList<String>();
        String albumInfoPath = getBasePath() + "info/";
        File infoDir = new File(albumInfoPath);
        if (infoDir.isDirectory()) {
            File[] files = infoDir.listFiles();
            for (File file : files) {
                // Only current-format _bk.a files match, and full paths are returned rather than
                // ids. Legacy _book.info files are listed separately by getLegacyBookInfoPathList.
                if (file.getName().endsWith("_bk.a")) {
                    paths.add(file.getPath());
                }
            }
        }
        return paths;
    }

    @Override
    @Deprecated
    public List<String> getLegacyBookInfoPathList() {
        List<String> paths = new ArrayList<String>();
        String albumInfoPath = getBasePath() + "info/";
        File infoDir = new File(albumInfoPath);
        if (infoDir.isDirectory()) {
            File[] files = infoDir.listFiles();
            for (File file : files) {
                if (file.getName().endsWith("_book.info")) {
                    paths.add(file.getPath());
                }
            }
        }
        return paths;
    }

    @Override
    public String getChaptersInfoPath(String bookId) {
        return getBasePath() + "info/" + bookId + "_cp.a";
    }

    /*获取历史的书中章节信息文件的路径
     * */
    @Override
    @Deprecated
    public String getLegacyChaptersInfoPath(int bookId) {
        return getBasePath() + "info/" + bookId + "_chapters.info";
    }

    /*获取历史的下载列表文件的路径
     * */
    @Override
    @Deprecated
    public String getLegacyDownloadListPath() {
        // Unlike the other info files, the legacy download list sits directly under the root, not
        // under info/.
        return getBasePath() + "downlist.info";
    }
}
