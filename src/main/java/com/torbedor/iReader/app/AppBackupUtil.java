/*
 * Writes and reads short strings in numbered slot files as UTF-8, one file per slot. Each
 * operation builds its path through slotFile, so a writer and a reader of the same slot meet at
 * the same file. Failures are swallowed and come back as false or null.
 */
package com.torbedor.iReader.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 外部存储上的备份，卸载重装后仍在：槽 1 账号令牌，槽 2 书架版本。
 * Each slot is one UTF-8 file in {@link PATH#getBackupDir()}.
 */
public class AppBackupUtil {

    private static File slotFile(int slot) {
        // The suffix is appended to the directory path string rather than joined as a child, e.g.
        // slot 2 gives getBackupDir() + ".slot2".
        return new File(PATH.getBackupDir() + ".slot" + slot);
    }

    public static boolean backUpToFile(int slot, String content) {
        if (content == null) {
            return false;
        }
        OutputStream out = null;
        try {
            // FileOutputStream truncates the earlier content, so a write replaces the slot whole.
            out = new FileOutputStream(slotFile(slot));
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(out);
        }
    }

    public static String readBackUpFromFile(int slot) {
        InputStream in = null;
        try {
            in = new FileInputStream(slotFile(slot));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of file, and that ends the loop.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            // A missing slot file and any read or decoding failure both give null.
            return null;
        } finally {
            close(in);
        }
    }

    public static boolean isBackUpFileExist(int slot) {
        return slotFile(slot).isFile();
    }

    public static void deleteBackUpFile(int slot) {
        slotFile(slot).delete();
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
