// Stand-in for the native comic page decoder (not rebuilt here): it reads comics in a plain form of its own.
package com.torbedor.iReader.JNI.runtime;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One comic chapter file. The plain form that this stand-in reads, as the backend stand-in serves it:
 * a chapter's header is its JSON text (bookID, bookName, chapID, chapName, epubURL, readType,
 * openType and pageList, as CartoonUtil.parseHeader reads it); a downloaded chapter is a zip of
 * that header ("head.json") and its page images, each under its page index ("1", "2", ...); an
 * online page is its image file as it is. Nothing is encrypted, so no DRM token is asked for.
 */
public class cartcore {

    /** What openBook and decodeOnlinePage answer: no page could be decoded. */
    public static final int DECODE_FAILED = -1;
    static final String HEAD_ENTRY = "head.json";

    private final String mPath;
    private boolean mTokenStatus;

    public cartcore(String path) {
        mPath = path;
    }

    /** The header of a downloaded chapter file, or null when it holds none. */
    public static String getEpubHeader(String epubPath) {
        byte[] head = entry(epubPath, HEAD_ENTRY);
        return head == null ? null : new String(head, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The header that a header file holds, or null when it can't be read. */
    public static String decodeHeader(String headPath) {
        try {
            return new String(Files.readAllBytes(new File(headPath).toPath()), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public void setToken(String tokenPath) {
    }

    public boolean isTokenStatus() {
        return mTokenStatus;
    }

    public void setTokenStatus(boolean accepted) {
        mTokenStatus = accepted;
    }

    /** 0 when the chapter file holds its header, else DECODE_FAILED. */
    public int openBook() {
        return getEpubHeader(mPath) == null ? DECODE_FAILED : 0;
    }

    /** Copies the page's image into buf (as much as fits) and answers its size; 0 when there is no such page. */
    public int getImageData(int pageIndex, int size, byte[] buf) {
        byte[] image = entry(mPath, String.valueOf(pageIndex));
        if (image == null) {
            return 0;
        }
        int length = Math.min(Math.min(size, buf.length), image.length);
        System.arraycopy(image, 0, buf, 0, length);
        return length;
    }

    /** An online page is a plain image: 0 when data is one (PNG, JPEG, GIF or WebP), else DECODE_FAILED. */
    public int decodeOnlinePage(int cartoonId, int paintId, byte[] data) {
        boolean image = data != null && data.length > 12
                && ((data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
                || (data[0] == (byte) 0xFF && data[1] == (byte) 0xD8)
                || (data[0] == 'G' && data[1] == 'I' && data[2] == 'F')
                || (data[0] == 'R' && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P'));
        return image ? 0 : DECODE_FAILED;
    }

    public void closeCart() {
        mTokenStatus = false;
    }

    private static byte[] entry(String zipPath, String name) {
        if (zipPath == null || !new File(zipPath).isFile()) {
            return null;
        }
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry entry = zip.getEntry(name);
            if (entry == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return in.readAllBytes();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
