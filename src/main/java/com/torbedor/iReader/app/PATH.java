/*
 * Maps each kind of app data to a path, built either under the app folder on external storage or
 * in the app's private storage. Paths are plain string concatenation: directory getters pass
 * through dir, which makes the directory on every call when it is absent and returns the text
 * unchanged, while file getters only build the name and never create the file. Per-book names come
 * from the book's bare file name or its numeric id, so two books with the same file name in
 * different folders share their cover and cache paths. Chapter file names carry the book and
 * chapter ids, and chapNamePart parses them back out.
 */
package com.torbedor.iReader.app;

import android.content.Context;

import com.torbedor.iReader.hotfix.StorageUtil;
import com.torbedor.iReader.read.Book.Book_PDF;

import java.io.File;

import app.build.BuildConfig;

/**
 * 应用目录：外部存储下的 {@link BuildConfig#FOLDER_NAME} 文件夹及其子目录。
 * Every directory getter ends with "/" and creates the directory when it is missing.
 */
public class PATH {

    /**
     * Used both to build chapter names and to match and strip them, so the two stay in step.
     */
    private static final String CHAP_POSTFIX = ".cap";

    private static String dir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            // The result of mkdirs is not checked; if creation fails, the path is still returned
            // and the failure shows only when a caller writes there.
            file.mkdirs();
        }
        return path;
    }

    private static Context context() {
        return APP.getAppContext();
    }

    /** File name of a path, e.g. "/a/b/Tale.epub" gives "Tale.epub". */
    private static String nameOf(String path) {
        if (path == null) {
            return "";
        }
        // Only '/' is treated as a separator; a path without one is returned whole as the name.
        int index = path.lastIndexOf('/');
        return index >= 0 ? path.substring(index + 1) : path;
    }

    private static String nameNoPostfix(String path) {
        String name = nameOf(path);
        int index = name.lastIndexOf('.');
        // index > 0 keeps a leading-dot name such as ".nomedia" whole, and only the last extension
        // goes: "a.b.epub" gives "a.b".
        return index > 0 ? name.substring(0, index) : name;
    }

    // ---------------------------------------------------------------- roots

    public static String getWorkDir() {
        // The storage dir is joined directly to the folder name, so the result depends on it
        // ending with a separator.
        return dir(StorageUtil.getStorageDir() + BuildConfig.FOLDER_NAME + "/");
    }

    public static String getBookDir() {
        // Each call re-checks every parent level, since getWorkDir runs dir too.
        return dir(getWorkDir() + "books/");
    }

    /** A book kept in the app's own storage, which needs no sdcard. */
    public static boolean isInternalBook(String bookPath) {
        String dataDir = context().getApplicationInfo().dataDir;
        // A plain prefix test on the text of the path; a null path gives false.
        return bookPath != null && dataDir != null && bookPath.startsWith(dataDir);
    }

    public static String getBookPath(String fileName) {
        return getBookDir() + fileName;
    }

    public static String getCacheDir() {
        return dir(getWorkDir() + "cache/");
    }

    public static String getCacheDirInternal() {
        // The app's private cache, so no external storage is needed.
        return dir(context().getCacheDir().getAbsolutePath() + "/");
    }

    public static String getSdcardCache() {
        return dir(getCacheDir() + "import/");
    }

    public static String getBackupDir() {
        return dir(getWorkDir() + "backup/");
    }

    public static String getConfigZipFile_Baidu() {
        return getBackupDir() + "config.zip";
    }

    public static String getDataBaseDir() {
        // getDatabasePath names a file inside the databases folder; getParent keeps just that
        // folder, so the name passed in does not matter.
        return dir(context().getDatabasePath(BuildConfig.FOLDER_NAME).getParent() + "/");
    }

    public static String getSharePrefsDir() {
        // Built from dataDir by convention rather than asked of the system.
        return dir(context().getApplicationInfo().dataDir + "/shared_prefs/");
    }

    public static String getDRMDir() {
        return dir(getWorkDir() + "drm/");
    }

    public static String getDownloadAtt() {
        return getCacheDir() + "download.att";
    }

    public static String getEmotDir() {
        return dir(getWorkDir() + "emot/");
    }

    public static String getFontDir() {
        return dir(getWorkDir() + "fonts/");
    }

    public static String getSkinDir() {
        return dir(getWorkDir() + "skins/");
    }

    public static String getGuideFilePath() {
        return getWorkDir() + "guide.json";
    }

    public static String getIdeaDir() {
        return dir(getWorkDir() + "idea/");
    }

    public static String getImageSaveDir() {
        return dir(getWorkDir() + "images/");
    }

    public static String getLogDir() {
        return dir(getWorkDir() + "log/");
    }

    public static String getMonitorLogPath() {
        return dir(getLogDir() + "monitor/");
    }

    public static String getMonitorHttpChannelErrLogPath() {
        return dir(getLogDir() + "httperr/");
    }

    public static String getMarketDir() {
        return dir(getWorkDir() + "market/");
    }

    /** 导出的笔记 */
    public static String getNoteBook() {
        return dir(getWorkDir() + "NoteBook/");
    }

    public static String getEinkNotebook() {
        return dir(getWorkDir() + "EinkNoteBook/");
    }

    public static String getChapterVoteDir() {
        return dir(getWorkDir() + "talrerio/");
    }

    public static String getCloudCachePath() {
        return dir(getCacheDir() + "cloud/");
    }

    public static String getUsrHeadPicPath(String avatar) {
        // The file is named by the address's hashCode, so a null address gives "0", two addresses
        // with the same hash share one file, and a negative hash gives a name starting with "-".
        return dir(getCacheDir() + "head/") + (avatar == null ? 0 : avatar.hashCode());
    }

    // ---------------------------------------------------------------- covers and book caches

    public static String getCoverDir() {
        return dir(getWorkDir() + "covers/");
    }

    public static String getCoverPathName(String bookPath) {
        // Keeps the book's extension: "/a/b/Tale.epub" gives "covers/Tale.epub.jpg".
        return getCoverDir() + nameOf(bookPath) + ".jpg";
    }

    /** Where covers were kept before the name carried the book's extension. */
    public static String getCoverPathByOld(String bookPath) {
        // Drops the extension: "Tale.epub" and "Tale.txt" both give "covers/Tale.jpg".
        return getCoverDir() + nameNoPostfix(bookPath) + ".jpg";
    }

    public static String getBookCoverPath(String bookPath) {
        return getCoverPathName(bookPath);
    }

    public static String getBookCoverPath(Book_PDF book) {
        // The book and its bookItem must not be null.
        return getCoverPathName(book.bookItem.mFile);
    }

    /** Cover of an audio album, by its image address. */
    public static String getCover(String url) {
        // Named by the address's hashCode; a null address gives "0.jpg".
        return getCoverDir() + (url == null ? 0 : url.hashCode()) + ".jpg";
    }

    public static String getBookCachePathName(String bookPath) {
        // Creates cache/books/ but not the file; "/a/Tale.epub" gives ".../cache/books/Tale.epub".
        return dir(getCacheDir() + "books/") + nameOf(bookPath);
    }

    public static String getBookCachePathNamePostfix(String bookPath) {
        // The suffix goes after the full name, e.g. "Tale.epub.cache", as do the ".openfail" and
        // ".hhc" names below.
        return getBookCachePathName(bookPath) + ".cache";
    }

    /** Marker left by a book that failed to open. */
    public static String getBookNameCheckOpenFail(String bookPath) {
        return getBookCachePathName(bookPath) + ".openfail";
    }

    public static String getHHCFilePathName(String bookPath) {
        return getBookCachePathName(bookPath) + ".hhc";
    }

    /** 去掉书名号与引号 */
    public static String getBookNameNoQuotation(String bookName) {
        if (bookName == null) {
            return null;
        }
        // Removes every occurrence, not only those at the ends, and only the straight double
        // quote: "《Tale》" gives "Tale".
        return bookName.replace("《", "").replace("》", "").replace("\"", "");
    }

    // ---------------------------------------------------------------- chapters (ebk3)

    public static String getChapDir() {
        return dir(getWorkDir() + "chap/");
    }

    /** Chapter files are zero-based: chapter 34 of book 12 is "12_34.cap". */
    public static String getChapPathName(int bookId, int chapId) {
        // Ids are joined as plain decimal, with no padding.
        return getChapDir() + bookId + "_" + chapId + CHAP_POSTFIX;
    }

    public static boolean isChapPathName(String path) {
        // Digits, underscore, digits, then ".cap" with its dot escaped; a name with a negative id,
        // such as "12_-1.cap", does not match.
        return path != null && nameOf(path).matches("\\d+_\\d+\\" + CHAP_POSTFIX);
    }

    public static int getBookIDByChapPathName(String path) {
        return chapNamePart(path, 0);
    }

    public static int getChapIDByChapPathName(String path) {
        return chapNamePart(path, 1);
    }

    private static int chapNamePart(String path, int index) {
        if (!isChapPathName(path)) {
            return -1;
        }
        String name = nameOf(path);
        // After the suffix is stripped, the match above guarantees exactly two digit parts; a
        // digit run too large for an int still throws NumberFormatException.
        String[] parts = name.substring(0, name.length() - CHAP_POSTFIX.length()).split("_");
        // For "12_34.cap", index 0 gives 12 and index 1 gives 34; a name that does not match gives
        // -1.
        return Integer.parseInt(parts[index]);
    }

    public static String getPACKPathName(int bookId, int startChapId) {
        // A pack is named by the first chapter it holds.
        return getChapDir() + bookId + "_" + startChapId + ".pack";
    }

    public static String getChapListPathName_New(int bookId) {
        return getChapDir() + bookId + ".lst";
    }

    // ---------------------------------------------------------------- chapter-split epub (type 24)

    public static String getSerialEpubRootDir() {
        // Kept under books/, not under cache/.
        return dir(getBookDir() + "zyepub/");
    }

    public static String getSerialEpubBookDir(int bookId) {
        return dir(getSerialEpubRootDir() + bookId + "/");
    }

    public static String getSerialEpubBookResDir(int bookId) {
        return dir(getSerialEpubBookDir(bookId) + "res/");
    }

    public static String getSerialEpubChapPathName(int bookId, int chapId) {
        // Each chapter is its own file in the book's folder, e.g. "zyepub/12/34.epub".
        return getSerialEpubBookDir(bookId) + chapId + ".epub";
    }

    /** Public resources of a book, by the version read from the file; version 0 while unknown. */
    public static String getSerialEpubResPathName(int bookId, int version) {
        // For book 12 at version 3: "zyepub/12/12_3.res".
        return getSerialEpubBookDir(bookId) + bookId + "_" + version + ".res";
    }

    public static String getSerialEpubPreResPathName(int bookId) {
        return getSerialEpubBookDir(bookId) + bookId + "_pre.zip";
    }

    /** The chapter-split copy of a book: "Tale.epub" gives "Tale.zyepub". */
    public static String getRealSerialEpubBookName(String bookName) {
        if (bookName == null) {
            return null;
        }
        int index = bookName.lastIndexOf('.');
        // Only the last extension is replaced and a name with no dot gets the suffix added:
        // "a.b.epub" gives "a.b.zyepub", "Tale" gives "Tale.zyepub".
        return (index > 0 ? bookName.substring(0, index) : bookName) + ".zyepub";
    }

    // ---------------------------------------------------------------- cartoons

    public static String getCartoonDir(String bookId) {
        // The id text is used as given for the folder name.
        return dir(getWorkDir() + "cartoon/" + bookId + "/");
    }

    /** Prefix of a cartoon's page caches and DRM tokens. */
    public static String getCartoonDirNameStart(String bookId) {
        return bookId + "_";
    }

    public static String getCartoonCacheDir() {
        return dir(getCacheDir() + "cartoon/");
    }

    /** For book "12" and paint "3": cartoon/12/12_3.epub. */
    public static String getPaintPath(String bookId, String paintId) {
        return getCartoonDir(bookId) + bookId + "_" + paintId + ".epub";
    }

    public static String getCartoonPaintHeadPath(String bookId, String paintId) {
        return getCartoonDir(bookId) + bookId + "_" + paintId + ".head";
    }

    public static String getPaintPagePath(String bookId, String paintId, String pageId) {
        // Page caches lie flat in cache/cartoon: book "12", paint "3", page "7" gives "12_3_7", so
        // all pages of a book share the prefix "12_".
        return getCartoonCacheDir() + getCartoonDirNameStart(bookId) + paintId + "_" + pageId;
    }

    public static String getPaintListPath(String bookId) {
        return getCartoonDir(bookId) + bookId + ".list";
    }

    public static String getPaintHeadURLDir() {
        return dir(getCacheDir() + "cartoonhead/");
    }

    // ---------------------------------------------------------------- book recommends

    public static String getBookRecomendPath(String bookPath) {
        // Creates cache/recommend/<name>/; the tmp and del names below are siblings of that folder
        // and create nothing, so cache/recommend/ exists only once something has made it.
        return dir(getCacheDir() + "recommend/" + nameOf(bookPath) + "/");
    }

    public static String getBookRecomendTmpFile(String bookPath) {
        return getCacheDir() + "recommend/" + nameOf(bookPath) + ".tmp";
    }

    public static String getBookRecomendDelSignalFile(String bookPath) {
        return getCacheDir() + "recommend/" + nameOf(bookPath) + ".del";
    }

    public static String getBookRecomendInfoFileName() {
        return "recommend.json";
    }

    public static String getBookRecomendInfoFile(String recomendPath) {
        // The folder passed in should end with "/", as getBookRecomendPath's result does.
        return recomendPath + getBookRecomendInfoFileName();
    }

    public static String getBookRecomendUpdateFile(String recomendPath) {
        return recomendPath + "update";
    }

    // ---------------------------------------------------------------- chapter ads and gifts

    public static String getChapAdvDir() {
        return dir(getCacheDir() + "chapadv/");
    }

    public static String getChapGiftDir() {
        return dir(getCacheDir() + "chapgift/");
    }

    private static String getChapPageAdvDir(int bookId) {
        // One folder per book, e.g. "chapadv/page_12/".
        return dir(getChapAdvDir() + "page_" + bookId + "/");
    }

    public static String getChapPageAdvConfPath(int bookId) {
        return getChapPageAdvDir(bookId) + "conf";
    }

    public static String getChapPageAdvImagePath(int bookId, String imageUrl) {
        // Named by the image address's hashCode; a null address gives "0".
        return getChapPageAdvDir(bookId) + (imageUrl == null ? 0 : imageUrl.hashCode());
    }

    public static String getChapPageAdvTemplatePath(int bookId, int adId) {
        return getChapPageAdvDir(bookId) + "tpl_" + adId;
    }

    // ---------------------------------------------------------------- plugins

    public static String getInsidePluginPath() {
        // The app's private files folder, not external storage.
        return dir(context().getFilesDir().getAbsolutePath() + "/plugins/");
    }

    public static String getInsidePdfModulePath() {
        // Only plugins/ is created; the pdf/ folder is not.
        return getInsidePluginPath() + "pdf/";
    }

    public static String getInsidePdfLibPath() {
        return getInsidePdfModulePath() + "libpdf.so";
    }

    public static String getInsidePdfPluginConfigPath() {
        return getInsidePdfModulePath() + "config.json";
    }

    public static String getPdfBaseDir() {
        // The external counterpart of the private plugin paths above.
        return dir(getWorkDir() + "plugins/pdf/");
    }

    public static String getPdfLibOutsidePath() {
        return getPdfBaseDir() + "libpdf.so";
    }

    public static String getPdfPluginConfigPath() {
        return getPdfBaseDir() + "config.json";
    }

    public static String getPdfDataFilesDir() {
        // The data/ folder is not created.
        return getPdfBaseDir() + "data/";
    }
}
