/*
 * Static file and stream helpers for the net package.
 */
package com.torbedor.net;

import java.io.Closeable;
import java.io.File;
import java.net.URLConnection;

final class FileHelper {

    private FileHelper() {
    }

    static boolean isEmptyNull(String str) {
        // The literal string "null" also counts as empty.
        return str == null || str.length() == 0 || "null".equals(str);
    }

    static boolean isFileExist(String path) {
        return !isEmptyNull(path) && new File(path).exists();
    }

    static boolean deleteFile(String path) {
        File file = new File(path);
        // False for a directory or a missing path, not only when deletion fails.
        return file.isFile() && file.delete();
    }

    /**
     * 创建文件所在目录
     */
    static boolean createDirWithFile(String path) {
        File dir = new File(path).getParentFile();
        // True when the path has no parent, the directory already exists or mkdirs creates it.
        return dir == null || dir.exists() || dir.mkdirs();
    }

    static String guessMimeType(String path) {
        String type = URLConnection.getFileNameMap().getContentTypeFor(path);
        // Looked up by the file name's extension; unknown ones fall back to the generic binary
        // type.
        return type == null ? "application/octet-stream" : type;
    }

    static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }
}
