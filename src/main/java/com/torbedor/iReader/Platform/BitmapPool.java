package com.torbedor.iReader.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers of the log upload: packing the collected logs into one zip.
 */
public class BitmapPool {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Writes the files into a new zip at dst, each under its own name.
     */
    public static void ZipFiles(List<File> files, String dst) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dst));
        try {
            byte[] buf = new byte[8192];
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        } finally {
            out.close();
        }
    }
}
