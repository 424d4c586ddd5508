/*
 * Static file helpers for the ad module: closing streams, and deleting, testing, sizing, reading,
 * writing and moving files by path. Most methods catch their own I/O errors and report failure
 * through the return value (false, 0 or null) rather than throwing. The String-path methods treat
 * an empty or null path as failure without touching the disk.
 */
package ad;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Util for I/O
 */
public class FileUtils {

    /*
     * close streams
     */
    public static final void close(Closeable closeable) {
        // A null argument is ignored, and an IOException from close is printed rather than
        // rethrown, so the method can be called from finally blocks.
        if(closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * delete file
     */
    public static boolean delete(String pathname) {
        boolean result = false;
        if (!TextUtils.isEmpty(pathname)) {
            File file = new File(pathname);
            // Only regular files are removed; a directory path returns false.
            if (file.isFile() && file.exists()) {
                result = file.delete();
            }
        }
        return result;
    }

    /*
     * is exist?
     */
    public static boolean isExist(String pathname) {
        boolean result = false;
        if (!TextUtils.isEmpty(pathname)) {
            File file = new File(pathname);
            // True for any existing path that is not a directory, which can include entries that
            // isFile, and so delete and getSize, reject.
            if (!file.isDirectory() && file.exists()) {
                result = true;
            }
        }
        return result;
    }

    /*
     * get files size
     */
    public static long getSize(String pathname) {
        long result = 0;
        if (!TextUtils.isEmpty(pathname)) {
            File file = new File(pathname);
            if (file.isFile()) {
                result = file.length();
            }
        }
        return result;
    }

    /*
     * read file(filename)
     */
    public static String read(String filename) {
        String result = null;
        if (TextUtils.isEmpty(filename)) {
            return result;
        }

        File file = new File(filename);
        result = read(file);
        return result;
    }

    public static String read(File file) {
        String result = null;
        // Returns null, not an empty string, for an empty file, a non-file or any read or decoding
        // error. Bytes are gathered in 4 KB chunks and then decoded as UTF-8.
        if (file.isFile() && file.exists()) {
            ByteArrayOutputStream bos = null;
            BufferedInputStream bis = null;
            try {
                bos = new ByteArrayOutputStream();
                bis = new BufferedInputStream(new FileInputStream(file));
                byte[] buffer = new byte[1024 * 4];
                int charRead = 0;
                while ((charRead = bis.read(buffer, 0, buffer.length)) > 0) {
                    bos.write(buffer, 0, charRead);
                }
                if (bos.size() > 0) {
                    result = new String(bos.toByteArray(), "UTF-8");
                }
            } catch (Exception ex) {

            } finally {
                close(bis);
                close(bos);
            }
        }
        return result;
    }

    public static boolean writeFile(byte[] content, String targetDir) {
        boolean result = true;
        OutputStream out = null;
        try {
            File file = new File(targetDir);
            // An existing file is deleted and FileOutputStream recreates it. A missing file is
            // created first; that throws if the parent directory is absent, and the method then
            // returns false.
            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }
            out = new BufferedOutputStream(new FileOutputStream(targetDir));
            out.write(content);
            out.flush();
        } catch (Exception ex) {
            result = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
        }
        return result;
    }

    public static boolean rename(String sourceFile, String newFileName) {
        boolean result = false;

        if (!TextUtils.isEmpty(sourceFile) && !TextUtils.isEmpty(newFileName)) {
            // Any file at the destination is removed before the move, whether or not renameTo then
            // succeeds. Missing parent directories are created so the renamed file can land there.
            delete(newFileName);
            File oldFile = new File(sourceFile);
            File newFile = new File(newFileName);
            File parentDir = newFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            result = oldFile.renameTo(newFile);
        }

        return result;
    }
}
