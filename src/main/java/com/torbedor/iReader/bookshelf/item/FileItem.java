package com.torbedor.iReader.bookshelf.item;

import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

/**
 * A file or folder in the local file lists, or a heading row of such a list ({@link #isLabel()}).
 * The book type comes from the file's extension.
 */
public class FileItem implements BookFileItem {

    /** {@link #mUIType} of a heading row. */
    public static final int UI_TYPE_LABEL = 1;

    public File mFile;
    /** File name without its extension. */
    public String mFileName;
    /** Pinyin of the file name, for sorting and grouping by letter. */
    public String mPY;
    public long mFileSize;
    /** Heading of the group the item is in, or the heading row's text. */
    public String mTitle;
    public int mUIType;
    /** Already on the bookshelf. */
    public boolean mImport;
    public boolean mSelected;
    /** A storage volume at the top of the folder tree. */
    public boolean mIsRoot;

    private int mBookType;

    public FileItem() {
    }

    public FileItem(File file) {
        setFile(file, null);
    }

    /**
     * Points the item at a file; without a given pinyin it is worked out from the file name.
     */
    public void setFile(File file, String pinyin) {
        mFile = file;
        if (file == null) {
            return;
        }
        mFileName = FILE.getNameNoPostfix(file.getAbsolutePath());
        mFileSize = file.isFile() ? file.length() : 0;
        mBookType = file.isDirectory() ? 0 : getInitBookType(file.getName());
        mPY = pinyin != null ? pinyin : SearchLocalBookUtil.getPinYin(mFileName);
    }

    /** Book type of a file extension; 0 when the app can't open it. */
    public static int getBookType(String ext) {
        if (ext == null) {
            return 0;
        }
        switch (ext.toLowerCase(Locale.US)) {
            case "txt":
                return 1;
            case "umd":
                return 2;
            case "chm":
                return 3;
            case "htm":
            case "html":
                return 4;
            case "epub":
                return 5;
            case "ebk2":
                return 8;
            case "ebk3":
                return 10;
            case "pdf":
                return 12;
            case "doc":
                return 14;
            case "docx":
                return 15;
            case "wps":
                return 16;
            case "xls":
                return 17;
            case "xlsx":
                return 18;
            case "ppt":
                return 20;
            case "pptx":
                return 21;
            case "opub":
                return 23;
            case "zyepub":
                return 24;
            case "mobi":
                return 25;
            case "hwn":
                return 29;
            default:
                return 0;
        }
    }

    /** Book type of a file from its name or path. */
    public static int getInitBookType(String fileName) {
        return fileName == null ? 0 : getBookType(FILE.getExt(fileName));
    }

    /** Types 14 to 22 are office documents. */
    public static boolean isOffice(int bookType) {
        return bookType >= 14 && bookType <= 22;
    }

    @Override
    public String getFullPath() {
        return mFile == null ? "" : mFile.getAbsolutePath();
    }

    @Override
    public String getAbsolutePath() {
        return getFullPath();
    }

    /** The folder the file is in, with a trailing slash. */
    public String getDirName() {
        String path = getFullPath();
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /** The name shown for renaming: the file name without its extension. */
    public String getName() {
        return mFileName == null ? "" : mFileName;
    }

    @Override
    public int getBookType() {
        return mBookType;
    }

    public boolean isLabel() {
        return mUIType == UI_TYPE_LABEL;
    }

    public boolean isDirectory() {
        return !isLabel() && mFile != null && mFile.isDirectory();
    }

    public boolean isFile() {
        return !isLabel() && mFile != null && mFile.isFile();
    }

    /** A file that a list's filter took (a book, or a picture where pictures are picked), not a folder. */
    public boolean canImport() {
        return isFile();
    }

    public boolean isTxt() {
        return mBookType == 1;
    }

    @Override
    public boolean isCHM() {
        return isCHM(mBookType);
    }

    /** Whether a book of this type (a book's mType) is a CHM file; likewise isHTML and isPDF. */
    public static boolean isCHM(int bookType) {
        return bookType == 3;
    }

    public static boolean isHTML(int bookType) {
        return bookType == 4;
    }

    public static boolean isPDF(int bookType) {
        return bookType == 12;
    }

    @Override
    public boolean isHTML() {
        return isHTML(mBookType);
    }

    public boolean isEpub() {
        return mBookType == 5;
    }

    @Override
    public boolean isPDF() {
        return isPDF(mBookType);
    }

    public boolean isMobi() {
        return mBookType == 25;
    }

    @Override
    public boolean isHWN() {
        return mBookType == 29;
    }

    @Override
    public boolean isOffice() {
        return isOffice(mBookType);
    }

    /** Folders first, then by the pinyin of the name. */
    public static class NameComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem lhs, FileItem rhs) {
            int dirs = compareDirectories(lhs, rhs);
            if (dirs != 0) {
                return dirs;
            }
            String l = lhs.mPY == null ? "" : lhs.mPY;
            String r = rhs.mPY == null ? "" : rhs.mPY;
            return l.compareToIgnoreCase(r);
        }
    }

    /** Folders first, then newest first. */
    public static class TimeComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem lhs, FileItem rhs) {
            int dirs = compareDirectories(lhs, rhs);
            if (dirs != 0) {
                return dirs;
            }
            long l = lhs.mFile == null ? 0 : lhs.mFile.lastModified();
            long r = rhs.mFile == null ? 0 : rhs.mFile.lastModified();
            return l > r ? -1 : (l < r ? 1 : 0);
        }
    }

    /** Folders first, then by book type, and by name within a type. */
    public static class TypeComparator implements Comparator<FileItem> {
        private final NameComparator mByName = new NameComparator();

        @Override
        public int compare(FileItem lhs, FileItem rhs) {
            int dirs = compareDirectories(lhs, rhs);
            if (dirs != 0) {
                return dirs;
            }
            if (lhs.mBookType != rhs.mBookType) {
                return lhs.mBookType < rhs.mBookType ? -1 : 1;
            }
            return mByName.compare(lhs, rhs);
        }
    }

    /** Sort type 1: by name. */
    public static class ComparatorType1 extends NameComparator {
    }

    /** Sort type 2: by type. */
    public static class ComparatorType2 extends TypeComparator {
    }

    /** Sort type 3: by time. */
    public static class ComparatorType3 extends TimeComparator {
    }

    private static int compareDirectories(FileItem lhs, FileItem rhs) {
        boolean l = lhs.isDirectory();
        boolean r = rhs.isDirectory();
        return l == r ? 0 : (l ? -1 : 1);
    }
}
