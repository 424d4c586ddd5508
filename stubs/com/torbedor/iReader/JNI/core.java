// Stand-in for the reader's native layout engine (not rebuilt here): text utilities and the opened book's state.
package com.torbedor.iReader.JNI;

import android.icu.text.Transliterator;

import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.engine.ZLError;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * The engine's static helpers and the part of an opened book that the reader, the TTS and the
 * chapter ads read: its text, the offsets where its chapters start, and the offset read now.
 * Positions are written as "chapter:offset", the offset in characters from the chapter's start.
 */
public class core {

    /** What the engine knows of the opened book. */
    public static class BookInfo {
        public int mBookType;
        public boolean mIsFromEBK3Book;
    }

    /** The book's text when it could be read as plain text, else null. */
    protected String mText;
    /** Where each chapter starts in mText, in order; the first at 0. */
    protected int[] mChapStarts = {0};
    protected int mOffset;
    protected BookInfo mBookInfo;

    public static String createPosition(int chapIndex, int offset, boolean tail) {
        return chapIndex + ":" + offset;
    }

    /** Below 0 when position a comes before b, 0 when they are the same place, above 0 after. */
    public static int comparePosition(String a, String b) {
        int[] pa = parsePosition(a);
        int[] pb = parsePosition(b);
        if (pa == null || pb == null) {
            return pa == pb ? 0 : (pa == null ? -1 : 1);
        }
        return pa[0] != pb[0] ? Integer.compare(pa[0], pb[0]) : Integer.compare(pa[1], pb[1]);
    }

    /** Chapter index of a position, -1 when it isn't one. */
    public static int getPositionChapIndex(String position) {
        int[] p = parsePosition(position);
        return p == null ? -1 : p[0];
    }

    /** The chapter that holds the offset in mText. */
    protected int chapterOf(int offset) {
        int chap = 0;
        while (chap + 1 < mChapStarts.length && mChapStarts[chap + 1] <= offset) {
            chap++;
        }
        return chap;
    }

    protected int chapterEnd(int chap) {
        return chap + 1 < mChapStarts.length ? mChapStarts[chap + 1] : mText.length();
    }

    /** The position of an offset in mText. */
    protected String position(int offset) {
        int chap = chapterOf(offset);
        return createPosition(chap, offset - mChapStarts[chap], false);
    }

    /** The offset in mText of a position inside the book, -1 for none. */
    protected int offsetOf(String position) {
        int[] p = parsePosition(position);
        if (mText == null || p == null || p[0] < 0 || p[0] >= mChapStarts.length) {
            return -1;
        }
        return Math.max(mChapStarts[p[0]], Math.min(mChapStarts[p[0]] + p[1], chapterEnd(p[0])));
    }

    protected static int[] parsePosition(String position) {
        if (position == null) {
            return null;
        }
        int i = position.indexOf(':');
        try {
            return new int[]{Integer.parseInt(position.substring(0, i)), Integer.parseInt(position.substring(i + 1))};
        } catch (Exception e) {
            return null;
        }
    }

    /** Mode 1 turns simplified Chinese into traditional, any other mode the reverse. */
    public static String convertStrFanJian(String str, int mode) {
        return transliterate(mode == 1 ? "Hans-Hant" : "Hant-Hans", str, str);
    }

    /** Upper-case pinyin of the Chinese characters, other letters kept, spaces dropped. */
    public static String getPinYinStr(String str) {
        String latin = transliterate("Han-Latin; Latin-ASCII", str, str);
        return latin == null ? null : latin.replace(" ", "").toUpperCase();
    }

    private static String transliterate(String id, String str, String fallback) {
        if (str == null || str.length() == 0) {
            return str;
        }
        try {
            return Transliterator.getInstance(id).transliterate(str);
        } catch (Throwable e) {
            return fallback;
        }
    }

    /** MD5 of the file's bytes in lower-case hex, null when it can't be read. */
    public static String getFileMD5(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
    }

    /** The engine's chapter files can't be checked here: a file counts when it has content. */
    public static boolean checkEbk3ChapCRC(String path) {
        File f = path == null ? null : new File(path);
        return f != null && f.isFile() && f.length() > 0;
    }

    /**
     * An online book (ebk3) as the store serves it: a header line (JSON: bookId, name, author and
     * its chapters' names; a whole book's bookType, 9), then a line for each chapter appended (JSON: index from 0, name, text).
     * The header first, then each chapter at 1 + its index, null while it is missing; null when
     * the file is no such book.
     */
    public static JSONObject[] readEbk3(String bookPath) {
        try {
            String[] lines = new String(Files.readAllBytes(new File(bookPath).toPath()), "UTF-8").split("\n");
            JSONObject header = new JSONObject(lines[0]);
            JSONObject[] book = new JSONObject[1 + header.getJSONArray("chapters").length()];
            book[0] = header;
            for (int i = 1; i < lines.length; i++) {
                JSONObject chapter = new JSONObject(lines[i]);
                book[1 + chapter.getInt("index")] = chapter;
            }
            return book;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasChap(String bookPath, int chapIndex) {
        JSONObject[] book = readEbk3(bookPath);
        return book != null && chapIndex >= 0 && chapIndex + 1 < book.length && book[chapIndex + 1] != null;
    }

    /** Adds a downloaded chapter file to the online book of that id; ZLError.CHAP_EXISTS when the book holds it already. */
    public static boolean appendChapFile(String bookPath, String chapPath, int bookId, ZLError error) {
        ZLError e = error == null ? new ZLError() : error;
        JSONObject[] book = readEbk3(bookPath);
        try {
            String chapter = new String(Files.readAllBytes(new File(chapPath).toPath()), "UTF-8").trim();
            int index = new JSONObject(chapter).getInt("index");
            if (book == null || book[0].getInt("bookId") != bookId || index < 0 || index + 1 >= book.length) {
                e.code = ZLError.NOT_SUPPORTED;
            } else if (book[index + 1] != null) {
                e.code = ZLError.CHAP_EXISTS;
            } else {
                Files.write(new File(bookPath).toPath(), (chapter + "\n").getBytes("UTF-8"), StandardOpenOption.APPEND);
                return true;
            }
        } catch (Exception x) {
            e.code = ZLError.NO_TEXT;
        }
        return false;
    }

    public static boolean appendEpubFile(String bookPath, String chapPath) {
        return false;
    }

    public static boolean extractCover(String bookPath, String coverPath) {
        return false;
    }

    /** A serial EPUB's public resources are a zip whose "version" entry holds their version; 0 when it can't be read. */
    public static int getSerialEpubPubResVersion(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            return Integer.parseInt(new String(zip.getInputStream(zip.getEntry("version")).readAllBytes(), "UTF-8").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static void setDictPath(String path) {
    }

    public static void setMinMoveDistance(int distance) {
    }

    public static void setInformationTimeStatic(String time) {
    }

    public static void setInformationPowerStatic(float power) {
    }

    /** Takes the server's time in seconds for DRM checks (none here); 0 when accepted, -1 when it isn't a number. */
    public static int setMemTime(String seconds) {
        try {
            Long.parseLong(seconds.trim());
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static int setPhoneCurtTime(long seconds) {
        return 0;
    }

    public BookInfo getBookInfo() {
        return mBookInfo;
    }

    public String getPosition() {
        return mText == null ? null : position(mOffset);
    }

    public int getChapIndexCur() {
        return mText == null ? 0 : chapterOf(mOffset);
    }

    public int getChapterCatalogIndex(int chapIndex) {
        return chapIndex;
    }

    public String getChapterNameCur() {
        return null;
    }

    public Object getCatalogItemCur() {
        return null;
    }

    /** Index of the page's last character inside the range, -1 when the range ends on the page. */
    public int getPageTailCharIndexInPosition(String start, String end) {
        return -1;
    }

    /** Up to count pieces of text from the position on, one a line; none past the end. It reads forward whatever the direction. */
    public JNIPositionContent[] getTTSContent(String position, int direction, int count) {
        int from = offsetOf(position);
        if (from < 0 || from >= mText.length()) {
            return null;
        }
        JNIPositionContent[] contents = new JNIPositionContent[count];
        for (int i = 0; i < count && from < mText.length(); i++) {
            int to = mText.indexOf('\n', from);
            to = to < 0 ? mText.length() : to + 1;
            JNIPositionContent c = new JNIPositionContent();
            c.content = mText.substring(from, to).trim();
            c.posStart = position(from);
            c.posEnd = position(to);
            contents[i] = c;
            from = to;
        }
        return contents;
    }

    public void addTTSMark(String start, String end, boolean acrossPage) {
    }

    public void clrTTSMark() {
    }

    public void startTTS() {
    }

    public void stopTTS() {
    }
}
