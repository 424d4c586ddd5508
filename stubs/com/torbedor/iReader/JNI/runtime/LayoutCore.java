// Stand-in for the reader's native layout engine (not rebuilt here): TXT and EPUB books as plain text, in pages that Android's own text layout measures.
package com.torbedor.iReader.JNI.runtime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIGLRender;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Core.Class.TwoPointF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * The reader's engine. The stand-in opens TXT books, in chapters from their heading lines, and
 * EPUB books, a chapter for each XHTML file of the spine, as plain text. A chapter is laid out by
 * a StaticLayout as wide as the page, in the font size, line spacing, margins and colours of the
 * config, and cut into pages of the lines that fit the page's height; the page read now is drawn
 * on a bitmap that the reader's view shows over itself. Taps at the sides, flings and the volume
 * keys turn the pages, a tap in the middle asks for the menu; each turn posts the messages that
 * the reader waits for. A book read online (ebk3, core.readEbk3) holds the chapters downloaded so
 * far; a move into a missing one asks the reader for it (MSG_NEED_CHAP) and waits until it is
 * appended; a whole book from the store is such a file with all its chapters, whose header gives
 * its type, 9. Every other book type fails to open with ZLError.NOT_SUPPORTED. A long
 * press selects the line under the finger; the book's highlights, the searched words and the
 * sentence read aloud are marked on the page, the count of the page's ideas at its bottom. Auto-scroll turns the pages on a timer. The catalog
 * that the reader hands in for an online book is kept and answered back.
 */
public class LayoutCore extends core {

    /** The reader's messages: a page turn starts and ends, the page changed, the book's first or last page, the menu. */
    static final int MSG_TURN_START = 90001, MSG_TURN_END = 90002, MSG_FIRST_PAGE = 90003, MSG_LAST_PAGE = 90005,
            MSG_PAGE_CHANGED = 90037, MSG_MENU = 90049;
    /** A selection was made (its points), its handles' view is wanted, where the handles stand; auto-scroll ended. */
    static final int MSG_SELECTED = 2000, MSG_SELECT_POINTS = 7007, MSG_SELECT_VIEW = 8000, MSG_AUTO_SCROLL_END = 90018;
    /** The ideas of the page are asked for. */
    static final int MSG_IDEAS = 90066;
    /** An online book's chapter that isn't downloaded yet is needed: arg1 the book's id, arg2 the chapter. */
    static final int MSG_NEED_CHAP = 90009;
    /** A serial EPUB's chapter is there but its DRM token isn't: arg1 the book's id, arg2 the chapter. */
    static final int MSG_NEED_TOKEN = 90056;
    /** A chapter heading of a TXT book: a short line such as 第12章 or Chapter 12. */
    private static final Pattern HEADING = Pattern.compile(
            "(?m)^[ \\t\u3000]*((第[0-9零〇一二两三四五六七八九十百千万]+[章回节卷部篇集]|(Chapter|CHAPTER) +[0-9IVXLC]+)[^\n]{0,30})$");

    /** Book types by file extension, as the shelf's file list numbers them. */
    private static final String[] EXTS = {"txt", "umd", "chm", "htm", "html", "epub", "ebk2", "ebk3", "pdf", "doc",
            "docx", "wps", "xls", "xlsx", "ppt", "pptx", "opub", "zyepub", "mobi", "hwn"};
    private static final int[] TYPES = {1, 2, 3, 4, 4, 5, 8, 10, 12, 14, 15, 16, 17, 18, 20, 21, 23, 24, 25, 29};

    public boolean mIsAutoScrolling;

    private Book_Property mProperty;
    /** The file of the book open now, and the online book's chapter that the reader was asked for (-1 none). */
    private String mPath;
    private int mNeededChap = -1;
    /** A serial EPUB's chapter files, in order, and where the reader keeps their DRM tokens. */
    private ArrayList<File> mSerialFiles;
    private JNITokenLoader mTokenLoader;
    private ZLError mOpenError;
    private ZLError mLastError;
    private final ArrayList<ChapterItem> mCatalog = new ArrayList<ChapterItem>();
    private int mLanguageMode;
    private boolean mVertical;
    private int mEffectMode;

    /** The view that the pages show on: the render the reader hands in. */
    private final View mView;
    private Bitmap mPage;
    private float mFontSize = 24;
    private int mFontColor = Color.BLACK;
    private int mBgColor = Color.WHITE;
    private float mLineSpace;
    private final int[] mMargin = new int[4];
    private final int[] mPadding = new int[4];
    /** The chapter laid out, for the page's width and height, and the first line of each of its pages. */
    private StaticLayout mLayout;
    private int mLayoutChap = -1, mLayoutWidth, mLayoutHeight;
    private final ArrayList<Integer> mPageLines = new ArrayList<Integer>();
    private Typeface mTypeface, mEnTypeface;

    private HighLighter mHighLighter;
    /** The selection, as offsets in mText; -1 without one. */
    private int mSelStart = -1, mSelEnd = -1;
    /** The book's highlights: id, type, and start and end offsets in mText. */
    private final ArrayList<long[]> mMarks = new ArrayList<long[]>();
    private String mSearchWords;
    /** Milliseconds a page stays while auto-scrolling, and whether a window holds it still. */
    private int mScrollSpeed = 50;
    private boolean mScrollSuspended;
    /** The sentence read aloud, as offsets in mText; -1 without one. */
    private int mTTSStart = -1, mTTSEnd;
    private Bitmap mBgImage;
    private RectF mIdeaRect;
    static final int SELECT_COLOR = 0xFF1E90FF;

    private final Runnable mDraw = new Runnable() {
        @Override
        public void run() {
            draw();
        }
    };

    /** One step of auto-scroll: the next page, or at the book's end the scroll stops and says so. */
    private final Runnable mScroll = new Runnable() {
        @Override
        public void run() {
            if (!mIsAutoScrolling || mScrollSuspended) {
                return;
            }
            if (onNextPage(0, 0)) {
                pageChanged();
                scheduleScroll();
            } else {
                mIsAutoScrolling = false;
                APP.sendEmptyMessage(MSG_AUTO_SCROLL_END);
            }
        }
    };

    public LayoutCore(JNIGLRender render) {
        mView = render instanceof View ? (View) render : null;
        if (mView != null) {
            mView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    requestDraw();
                }
            });
        }
    }

    /** The file's properties: its type from the extension, an EPUB's title and author, else the file name. */
    public static Book_Property getFileBookProperty(String path) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            return null;
        }
        Book_Property p = new Book_Property();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        p.mBookName = dot < 0 ? name : name.substring(0, dot);
        p.mBookAuthor = "";
        p.mBookMagazineName = "";
        for (int i = 0; i < EXTS.length; i++) {
            if (EXTS[i].equals(ext)) {
                p.mBookType = TYPES[i];
            }
        }
        if (p.mBookType == 5) {
            readEpub(file, p, null);
        }
        if (p.mBookType == 24) {
            serialChapters(file, p);
        }
        JSONObject[] ebk3 = p.mBookType == 10 ? readEbk3(path) : null;
        if (ebk3 != null) {
            p.mBookId = ebk3[0].optInt("bookId");
            p.mBookName = ebk3[0].optString("name");
            p.mBookAuthor = ebk3[0].optString("author");
            // A whole book from the store says its type (9); one read online keeps 10.
            p.mBookType = ebk3[0].optInt("bookType", p.mBookType);
        }
        return p;
    }

    /**
     * Title, first author and (a number) the store's id from the package file that
     * META-INF/container.xml names, and, when
     * chapters is given, the text of each XHTML file of the spine that has any, with its name.
     * False when the file is no EPUB.
     */
    private static boolean readEpub(File file, Book_Property p, ArrayList<String[]> chapters) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(file);
            String container = readEntry(zip, "META-INF/container.xml");
            Matcher m = Pattern.compile("full-path\\s*=\\s*\"([^\"]+)\"").matcher(container == null ? "" : container);
            String opfPath = m.find() ? m.group(1) : null;
            String opf = opfPath == null ? null : readEntry(zip, opfPath);
            if (opf == null) {
                return false;
            }
            String title = tag(opf, "title");
            String author = tag(opf, "creator");
            String id = tag(opf, "identifier");
            if (title != null) p.mBookName = title;
            if (author != null) p.mBookAuthor = author;
            // A store book names its id in the store as its identifier.
            if (id != null && id.matches("[0-9]{1,9}")) p.mBookId = Integer.parseInt(id);
            Matcher ref = Pattern.compile("<itemref\\b[^>]*\\bidref\\s*=\\s*\"([^\"]+)\"").matcher(chapters == null ? "" : opf);
            while (ref.find()) {
                Matcher item = Pattern.compile("<item\\b[^>]*\\bid\\s*=\\s*\"" + Pattern.quote(ref.group(1)) + "\"[^>]*>").matcher(opf);
                Matcher href = Pattern.compile("\\bhref\\s*=\\s*\"([^\"]+)\"").matcher(item.find() ? item.group() : "");
                String html = href.find() ? readEntry(zip, new URI(null, opfPath, null).resolve(new URI(href.group(1))).getPath()) : null;
                String text = html == null ? "" : xhtmlText(html);
                if (text.length() > 0) {
                    Matcher h = Pattern.compile("(?is)<h[1-3][^>]*>(.*?)</h[1-3]>").matcher(html);
                    String name = h.find() ? xhtmlText(h.group(1)) : "";
                    chapters.add(new String[]{name.length() > 0 ? name : text.split("\n", 2)[0], text});
                }
            }
            return true;
        } catch (Exception e) {
            // Not a readable EPUB: the file name stays.
            return false;
        } finally {
            try {
                if (zip != null) zip.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A serial EPUB's head (zyepub): an EPUB package whose identifier is the book's id and whose
     * spine names the chapter files beside it, each an EPUB of its own. Its title, author and id go
     * into p; the chapter files in order, null when the file is no such head.
     */
    private static ArrayList<File> serialChapters(File head, Book_Property p) {
        ArrayList<File> files = new ArrayList<File>();
        try (ZipFile zip = new ZipFile(head)) {
            Matcher m = Pattern.compile("full-path\\s*=\\s*\"([^\"]+)\"").matcher(String.valueOf(readEntry(zip, "META-INF/container.xml")));
            String opf = m.find() ? readEntry(zip, m.group(1)) : null;
            p.mBookName = tag(opf, "title");
            p.mBookAuthor = tag(opf, "creator");
            p.mBookId = Integer.parseInt(tag(opf, "identifier"));
            Matcher ref = Pattern.compile("<itemref\\b[^>]*\\bidref\\s*=\\s*\"([^\"]+)\"").matcher(opf);
            while (ref.find()) {
                Matcher item = Pattern.compile("<item\\b[^>]*\\bid\\s*=\\s*\"" + Pattern.quote(ref.group(1)) + "\"[^>]*\\bhref\\s*=\\s*\"([^\"]+)\"").matcher(opf);
                files.add(item.find() ? new File(head.getParentFile(), item.group(1)) : null);
            }
            return files;
        } catch (Exception e) {
            return null;
        }
    }

    /** The text of XHTML without its tags: a line for each paragraph, heading or break. */
    static String xhtmlText(String html) {
        String text = html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1\\s*>", "")
                .replaceAll("(?i)<br\\b[^>]*>|</(p|div|h[1-6]|li|tr|blockquote)\\s*>", "\n")
                .replaceAll("<[^>]*>", "");
        Matcher m = Pattern.compile("&(#[0-9]+|#x[0-9a-fA-F]+|[a-z]+);").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String c = e.startsWith("#x") ? String.valueOf((char) Integer.parseInt(e.substring(2), 16))
                    : e.startsWith("#") ? String.valueOf((char) Integer.parseInt(e.substring(1)))
                    : "amp".equals(e) ? "&" : "lt".equals(e) ? "<" : "gt".equals(e) ? ">" : "quot".equals(e) ? "\""
                    : "apos".equals(e) ? "'" : "nbsp".equals(e) ? " " : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        m.appendTail(sb);
        return sb.toString().replaceAll("[ \t\r]*\n[\\s]*", "\n").trim();
    }

    private static String readEntry(ZipFile zip, String name) throws Exception {
        ZipEntry e = zip.getEntry(name);
        return e == null ? null : new String(readAll(zip.getInputStream(e)), "UTF-8");
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<dc:" + name + "[^>]*>([^<]*)</dc:" + name + ">").matcher(xml);
        return m.find() && m.group(1).trim().length() > 0 ? m.group(1).trim() : null;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Text of a TXT file: by its byte-order mark, else UTF-8 when it decodes, else GBK. */
    static String readText(byte[] b) {
        if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
            return new String(b, 3, b.length - 3, Charset.forName("UTF-8"));
        }
        if (b.length >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe) {
            return new String(b, 2, b.length - 2, Charset.forName("UTF-16LE"));
        }
        if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) {
            return new String(b, 2, b.length - 2, Charset.forName("UTF-16BE"));
        }
        try {
            return Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (Exception e) {
            return new String(b, Charset.forName("GBK"));
        }
    }

    /**
     * 0 when the book opened, else the error code that getOpenError then holds. The reader learns
     * the outcome through the app's handler, with the codes that the readers handle for an open:
     * 400 when it starts, 401 when the book is open, 402 when the file is no book or holds no
     * text, 403 when its type isn't supported.
     */
    public int openBook(String path, String password) {
        mOpenError = null;
        APP.sendEmptyMessage(400);
        Book_Property p = getFileBookProperty(path);
        ArrayList<String[]> chapters = new ArrayList<String[]>();
        if (p != null && p.mBookType == 1) {
            try {
                txtChapters(readText(readAll(new FileInputStream(path))), p.mBookName, chapters);
            } catch (Exception e) {
                // Unreadable: reported below.
            }
        } else if (p != null && p.mBookType == 5) {
            readEpub(new File(path), p, chapters);
        } else if (p != null && p.mBookType == 24 && (mSerialFiles = serialChapters(new File(path), p)) != null) {
            // A serial EPUB: its chapters stay empty until their files and tokens are there.
            for (int i = 0; i < mSerialFiles.size(); i++) {
                chapters.add(new String[]{"", ""});
            }
        } else if (p != null && (p.mBookType == 9 || p.mBookType == 10)) {
            // An online book: a chapter not downloaded yet has no text until it is appended.
            JSONObject[] ebk3 = readEbk3(path);
            for (int i = 1; ebk3 != null && i < ebk3.length; i++) {
                chapters.add(new String[]{ebk3[0].optJSONArray("chapters").optString(i - 1), ebk3[i] == null ? "" : ebk3[i].optString("text")});
            }
        }
        if (!chapters.isEmpty()) {
            StringBuilder text = new StringBuilder();
            mChapStarts = new int[chapters.size()];
            mCatalog.clear();
            for (int i = 0; i < chapters.size(); i++) {
                mChapStarts[i] = text.length();
                mCatalog.add(new ChapterItem(chapters.get(i)[0], i));
                text.append(chapters.get(i)[1].replaceAll("\\s+$", "")).append('\n');
            }
            mText = text.toString();
            mPath = path;
            mOffset = 0;
            mLayout = null;
            mProperty = p;
            mBookInfo = new BookInfo();
            mBookInfo.mBookType = p.mBookType;
            for (int i = 0; p.mBookType == 24 && i < mSerialFiles.size(); i++) {
                takeSerialChap(i, false);
            }
            APP.sendEmptyMessage(401);
            return 0;
        }
        boolean supported = p != null && (p.mBookType == 1 || p.mBookType == 5);
        mOpenError = new ZLError();
        mOpenError.code = supported ? ZLError.NO_TEXT : ZLError.NOT_SUPPORTED;
        mLastError = mOpenError;
        APP.sendEmptyMessage(supported ? 402 : 403);
        return mOpenError.code;
    }

    /** The chapters of a TXT book from its heading lines; one, under the book's name, without any. None when it holds no text. */
    static void txtChapters(String text, String bookName, ArrayList<String[]> chapters) {
        Matcher m = HEADING.matcher(text);
        int start = 0;
        String name = bookName;
        while (m.find()) {
            if (text.substring(start, m.start()).trim().length() > 0) {
                chapters.add(new String[]{name, text.substring(start, m.start())});
            }
            start = m.start();
            name = m.group(1).trim();
        }
        if (text.substring(start).trim().length() > 0) {
            chapters.add(new String[]{name, text.substring(start)});
        }
    }

    /** Moves to the saved position; false when no book is open. */
    public boolean openPosition(String position, boolean onlineRead) {
        return mText != null && moveTo(Math.max(0, offsetOf(position)));
    }

    public boolean isBookOpened() {
        return mText != null;
    }

    public void cancelOpen() {
    }

    public void close() {
        mText = null;
        mProperty = null;
        mBookInfo = null;
        mCatalog.clear();
        mLayout = null;
    }

    public Book_Property getBookProperty() {
        return mProperty;
    }

    public ZLError getOpenError() {
        return mOpenError;
    }

    public ZLError getLastError() {
        return mLastError;
    }

    /** A downloaded chapter of the online book open now goes into its file and takes its place in the text. */
    public boolean appendChap(String path, int bookType, ZLError error) {
        ZLError e = error == null ? new ZLError() : error;
        if (mProperty == null || mProperty.mBookType != 10) {
            e.code = ZLError.NOT_SUPPORTED;
            return false;
        }
        if (!appendChapFile(mPath, path, mProperty.mBookId, e)) {
            return false;
        }
        JSONObject[] ebk3 = readEbk3(mPath);
        for (int chap = 0; chap < mChapStarts.length; chap++) {
            if (isMissingChap(chap) && ebk3[chap + 1] != null) {
                fill(chap, ebk3[chap + 1].optString("text"));
            }
        }
        return true;
    }

    /** A missing chapter's text takes its place. */
    private void fill(int chap, String chapterText) {
        String text = chapterText.replaceAll("\\s+$", "");
        mText = mText.substring(0, mChapStarts[chap]) + text + mText.substring(mChapStarts[chap]);
        for (int later = chap + 1; later < mChapStarts.length; later++) {
            mChapStarts[later] += text.length();
        }
        mOffset += mOffset > mChapStarts[chap] ? text.length() : 0;
        relayout();
    }

    /**
     * A serial EPUB's missing chapter whose file is there: with the token that the reader keeps for
     * it (the server's, naming this book and chapter) its text is taken in; without one, when ask,
     * the reader is asked for the token. False when the chapter stays missing.
     */
    private boolean takeSerialChap(int chap, boolean ask) {
        File file = mSerialFiles.get(chap);
        if (!isMissingChap(chap) || file == null || !file.isFile()) {
            return false;
        }
        byte[] token = mTokenLoader == null ? null : mTokenLoader.loadToken(mProperty.mBookId, chap + 1);
        if (token == null || !new String(token, Charset.forName("UTF-8")).startsWith(mProperty.mBookId + ":" + (chap + 1) + ":")) {
            if (ask) {
                mNeededChap = chap;
                APP.sendMessage(MSG_NEED_TOKEN, mProperty.mBookId, chap);
            }
            return false;
        }
        ArrayList<String[]> parts = new ArrayList<String[]>();
        readEpub(file, new Book_Property(), parts);
        StringBuilder text = new StringBuilder();
        for (String[] part : parts) {
            text.append(part[1]).append('\n');
        }
        fill(chap, text.toString());
        return true;
    }

    // Pages: the chapter read now, laid out in the page's width and cut where the page's height is full.

    private int pageWidth() {
        int width = mView != null && mView.getWidth() > 0 ? mView.getWidth() : APP.getResources().getDisplayMetrics().widthPixels;
        return width - mMargin[0] - mMargin[2] - mPadding[0] - mPadding[2];
    }

    private int pageHeight() {
        int height = mView != null && mView.getHeight() > 0 ? mView.getHeight() : APP.getResources().getDisplayMetrics().heightPixels;
        return height - mMargin[1] - mMargin[3] - mPadding[1] - mPadding[3];
    }

    /**
     * Lays the chapter out unless it is already, for the page's size and the config. A vertical
     * page is laid out in lines as long as the page is high, which stand as columns from the right.
     */
    private void layout(int chap) {
        int width = Math.max(1, mVertical ? pageHeight() : pageWidth());
        int height = Math.max(1, mVertical ? pageWidth() : pageHeight());
        if (mLayout != null && mLayoutChap == chap && mLayoutWidth == width && mLayoutHeight == height) {
            return;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(mFontSize);
        paint.setTypeface(mTypeface != null ? mTypeface : mEnTypeface);
        // The chapter in traditional characters when the language says so and each keeps its place.
        String text = mText;
        if (mLanguageMode == 1) {
            String chapter = mText.substring(mChapStarts[chap], chapterEnd(chap));
            String shown = convertStrFanJian(chapter, 1);
            if (shown != null && shown.length() == chapter.length()) {
                text = mText.substring(0, mChapStarts[chap]) + shown + mText.substring(chapterEnd(chap));
            }
        }
        // The line break that ends the chapter makes no line of its own.
        mLayout = StaticLayout.Builder.obtain(text, mChapStarts[chap], chapterEnd(chap) - 1, paint, width)
                .setLineSpacing(0, 1 + Math.max(0, mLineSpace)).build();
        mLayoutChap = chap;
        mLayoutWidth = width;
        mLayoutHeight = height;
        mPageLines.clear();
        mPageLines.add(0);
        for (int line = 1; line < mLayout.getLineCount(); line++) {
            if (mLayout.getLineBottom(line) - mLayout.getLineTop(mPageLines.get(mPageLines.size() - 1)) > height) {
                mPageLines.add(line);
            }
        }
    }

    /** The index of the page that holds the offset in its chapter, which is laid out. */
    private int pageOf(int offset) {
        layout(chapterOf(offset));
        int page = 0;
        while (page + 1 < mPageLines.size() && pageStart(page + 1) <= offset) {
            page++;
        }
        return page;
    }

    /** Where a page of the chapter laid out starts, and where it ends. */
    private int pageStart(int page) {
        return mLayout.getLineStart(mPageLines.get(page));
    }

    private int pageEnd(int page) {
        return page + 1 < mPageLines.size() ? pageStart(page + 1) : chapterEnd(mLayoutChap);
    }

    private int curPageStart() {
        return pageStart(pageOf(mOffset));
    }

    private int curPageEnd() {
        return pageEnd(pageOf(mOffset));
    }

    /** Shows the page that holds the offset. */
    private boolean moveTo(int offset) {
        mOffset = Math.max(0, Math.min(offset, mText.length()));
        requestDraw();
        return true;
    }

    /** Tells the reader that a turn brought another page; arg1 is 1 on the book's last page. A jump the reader asks for isn't told. */
    private void pageChanged() {
        APP.sendMessage(MSG_PAGE_CHANGED, atLastPage() ? 1 : 0, 0);
    }

    private boolean atLastPage() {
        return curPageEnd() >= mText.length();
    }

    /** A page turn as the reader sees it: the turn starts, the page moves (or the book's edge is told), the turn ends. */
    private boolean turn(boolean next) {
        if (mText == null) {
            return false;
        }
        APP.sendEmptyMessage(MSG_TURN_START);
        if (next ? onNextPage(0, 0) : onPrevPage(0, 0)) {
            pageChanged();
        } else {
            APP.sendEmptyMessage(next ? MSG_LAST_PAGE : MSG_FIRST_PAGE);
        }
        APP.sendEmptyMessage(MSG_TURN_END);
        return true;
    }

    public float getPositionPercent() {
        return mText == null || mText.length() == 0 ? 0f : (float) mOffset / mText.length();
    }

    public String getPositionContent() {
        return mText == null ? null : mText.substring(mOffset, Math.min(mText.length(), mOffset + 100));
    }

    /** The page's text as it is shown. */
    public String getPageContent() {
        if (mText == null) {
            return null;
        }
        int start = curPageStart();
        return mLayout.getText().subSequence(start, curPageEnd()).toString();
    }

    public String getPageMinPosition() {
        return mText == null ? null : position(curPageStart());
    }

    public String getPageMaxPosition() {
        return mText == null ? null : position(curPageEnd());
    }

    public int getPageMinChapterIndex() {
        return getChapIndexCur();
    }

    public int getPageMaxChapterIndex() {
        return getChapIndexCur();
    }

    private float percentInChapter(int offset) {
        int chap = chapterOf(mOffset);
        return (float) (offset - mChapStarts[chap]) / Math.max(1, chapterEnd(chap) - mChapStarts[chap]);
    }

    public float getPageMinPercentInChapter() {
        return mText == null ? 0f : percentInChapter(curPageStart());
    }

    public float getPageMaxPercentInChapter() {
        return mText == null ? 0f : percentInChapter(curPageEnd());
    }

    public boolean isPositionInCurPage(String position) {
        int offset = offsetOf(position);
        return offset >= 0 && offset >= curPageStart() && offset < curPageEnd();
    }

    public boolean onGotoPosition(String position) {
        return openPosition(position, false);
    }

    public boolean onGotoPercent(float percent) {
        return mText != null && moveTo((int) (percent * mText.length()));
    }

    /** A page of the chapter read now. */
    public boolean onGotoPage(int page) {
        if (mText == null) {
            return false;
        }
        layout(chapterOf(mOffset));
        return moveTo(pageStart(Math.max(0, Math.min(page, mPageLines.size() - 1))));
    }

    public boolean onGotoChap(int chapIndex) {
        return mText != null && chapIndex >= 0 && chapIndex < mChapStarts.length
                && (isMissingChap(chapIndex) ? needChap(chapIndex) : moveTo(mChapStarts[chapIndex]));
    }

    /** Asks the reader for a chapter of the online book that isn't downloaded; the page moves there once it is appended. */
    private boolean needChap(int chap) {
        mNeededChap = chap;
        APP.sendMessage(MSG_NEED_CHAP, mProperty.mBookId, chap);
        return true;
    }

    public boolean onNextPage(int y, int height) {
        if (mText == null || atLastPage()) {
            return false;
        }
        return isMissingChap(chapterOf(curPageEnd())) ? needChap(chapterOf(curPageEnd())) : moveTo(curPageEnd());
    }

    public boolean onPrevPage(int y, int height) {
        if (mText == null) {
            return false;
        }
        int page = pageOf(mOffset);
        int chap = chapterOf(mOffset);
        if (page > 0) {
            return moveTo(pageStart(page - 1));
        } else if (chap == 0) {
            return false;
        } else if (isMissingChap(chap - 1)) {
            return needChap(chap - 1);
        }
        pageOf(mChapStarts[chap] - 1);
        return moveTo(pageStart(mPageLines.size() - 1));
    }

    public boolean onNextChap() {
        return hasNextChap() && onGotoChap(getChapIndexCur() + 1);
    }

    public boolean onPrevChap() {
        return hasPrevChap() && onGotoChap(getChapIndexCur() - 1);
    }

    public boolean hasNextChap() {
        return mText != null && getChapIndexCur() + 1 < mChapStarts.length;
    }

    public boolean hasPrevChap() {
        return mText != null && getChapIndexCur() > 0;
    }

    public String getChapterNameByPosition(String position) {
        int chap = offsetOf(position) < 0 ? -1 : getPositionChapIndex(position);
        return chap < 0 || chap >= mCatalog.size() ? null : mCatalog.get(chap).getName();
    }

    /** A chapter of the online book open now that isn't downloaded yet: it holds no text. */
    public boolean isMissingChap(int chapIndex) {
        return mText != null && mProperty != null && (mProperty.mBookType == 10 || mProperty.mBookType == 24) && chapIndex >= 0
                && chapIndex < mChapStarts.length && chapterEnd(chapIndex) - mChapStarts[chapIndex] <= 1;
    }

    // The catalog: the chapters of a book that opened, or those the reader hands in for an online book.

    public void clearCatalogList() {
        mCatalog.clear();
    }

    public void addCatalogStart(int chapterVs, int chapterPvs) {
    }

    public void addCatalogItem(String name, int wordCount, int chapIndex, int editVersion, boolean deleted) {
        SerialEpubChapterItem item = new SerialEpubChapterItem(name, chapIndex, editVersion, deleted);
        item.mWordCount = wordCount;
        item.mLevel = 1;
        mCatalog.add(item);
    }

    /** The files of an added chapter, with their word counts and sizes (null when unknown). */
    public void addCatalogData(int chapIndex, int level, String[] files, int[] words, int[] sizes) {
        for (ChapterItem c : mCatalog) {
            if (c.getId() == chapIndex) {
                SerialEpubChapterItem item = (SerialEpubChapterItem) c;
                item.mLevel = level;
                item.mChapFiles = join(files);
                item.mChapWords = join(words);
                item.mChapSizes = join(sizes);
            }
        }
    }

    private static String join(String[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ";").append(values[i]);
        }
        return sb.toString();
    }

    private static String join(int[] values) {
        if (values == null) {
            return null;
        }
        String[] s = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            s[i] = String.valueOf(values[i]);
        }
        return join(s);
    }

    public void addCatalogOver() {
    }

    public int getCatalogCount() {
        return mCatalog.size();
    }

    /** The catalog's entry for the current chapter, null when it has none. */
    @Override
    public Object getCatalogItemCur() {
        for (ChapterItem c : mCatalog) {
            if (c.getId() == getChapIndexCur()) {
                return c;
            }
        }
        return null;
    }

    @Override
    public String getChapterNameCur() {
        Object item = getCatalogItemCur();
        return item == null ? null : ((ChapterItem) item).getName();
    }

    public ChapterItem getCatalogItemByPositon(int index) {
        return index >= 0 && index < mCatalog.size() ? mCatalog.get(index) : null;
    }

    public void setCatalogStatus(boolean completed) {
    }

    public void setCatalogUpdated() {
    }

    public void setNetMaxChapterIndex(int index) {
    }

    public int convertEBK3ChapIndexToSerialEpub(int chapIndex) {
        return chapIndex;
    }

    public String convertEBK3PosToSerialEpub(String position) {
        return position;
    }

    // Highlights and selections: a long press selects a line; highlights are kept by id as offsets in the text.

    public void addHighlightItem(long id, int type, String positionStart, String positionEnd) {
        int start = offsetOf(positionStart), end = offsetOf(positionEnd);
        if (start >= 0 && end > start) {
            mMarks.add(new long[]{id, type, start, end});
            requestDraw();
        }
    }

    public void deleteHighlightItem(long id, int type) {
        for (int i = mMarks.size() - 1; i >= 0; i--) {
            if (mMarks.get(i)[0] == id) {
                mMarks.remove(i);
            }
        }
        requestDraw();
    }

    public void editHighlightItem(long id, int oldType, int newType) {
        for (long[] mark : mMarks) {
            if (mark[0] == id) {
                mark[1] = newType;
            }
        }
        requestDraw();
    }

    public void clearHighlightItems() {
        mMarks.clear();
        requestDraw();
    }

    /**
     * Keeps the selection as the highlight id. Highlights of the merge types that it overlaps
     * become part of it: the result names them and the ends of the whole.
     */
    public void createHighlight(long id, int type, int mode, int[] mergeTypes, MarkResult result) {
        if (mSelStart < 0) {
            return;
        }
        int start = mSelStart, end = mSelEnd;
        ArrayList<Long> merged = new ArrayList<Long>();
        for (int i = mMarks.size() - 1; i >= 0; i--) {
            long[] mark = mMarks.get(i);
            boolean mergeType = false;
            for (int t : mergeTypes == null ? new int[0] : mergeTypes) {
                mergeType |= t == mark[1];
            }
            if (mergeType && mark[2] < mSelEnd && mark[3] > mSelStart) {
                start = Math.min(start, (int) mark[2]);
                end = Math.max(end, (int) mark[3]);
                merged.add(mark[0]);
                mMarks.remove(i);
            }
        }
        mMarks.add(new long[]{id, type, start, end});
        result.merged = !merged.isEmpty();
        result.delItems = new long[merged.size()];
        for (int i = 0; i < merged.size(); i++) {
            result.delItems[i] = merged.get(i);
        }
        result.markPosS = position(start);
        result.markPosE = position(end);
        requestDraw();
    }

    /** The highlights of the type under the selection: they are taken away, their ids answered. */
    public long[] deleteHighlightOverlap(int type) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (int i = mMarks.size() - 1; i >= 0; i--) {
            long[] mark = mMarks.get(i);
            if (mark[1] == type && mark[2] < mSelEnd && mark[3] > mSelStart) {
                ids.add(mark[0]);
                mMarks.remove(i);
            }
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        requestDraw();
        return result;
    }

    public boolean isHighlightOverlap(int type) {
        for (long[] mark : mMarks) {
            if (mark[1] == type && mark[2] < mSelEnd && mark[3] > mSelStart) {
                return true;
            }
        }
        return false;
    }

    /** The selection's text for id -1, else the highlight's. */
    public String getHighlightContent(int id, int type) {
        if (id == -1) {
            return mSelStart < 0 ? null : mText.substring(mSelStart, mSelEnd);
        }
        for (long[] mark : mMarks) {
            if (mark[0] == id) {
                return mText.substring((int) mark[2], (int) mark[3]);
            }
        }
        return null;
    }

    public String getHighlightPosition(boolean start) {
        return mSelStart < 0 ? null : position(start ? mSelStart : mSelEnd);
    }

    public int getHighlightParagraphChapterIndex() {
        return mSelStart < 0 ? -1 : chapterOf(mSelStart);
    }

    /** The selection's paragraph: the lines of its chapter before it. */
    public int getHighlightParagraphID() {
        if (mSelStart < 0) {
            return -1;
        }
        int id = 0;
        for (int i = mChapStarts[chapterOf(mSelStart)]; i < mSelStart; i++) {
            id += mText.charAt(i) == '\n' ? 1 : 0;
        }
        return id;
    }

    public int getHighlightParagraphSrcOff() {
        return mSelStart < 0 ? 0 : mSelStart - (mText.lastIndexOf('\n', mSelStart - 1) + 1);
    }

    public void highlightParagraph(int paragraphId) {
    }

    public void exitHighlight() {
        mSelStart = mSelEnd = -1;
        requestDraw();
    }

    /** Marks the searched words on the page, also where they run on over a line's end. */
    public void enterSearchHighlight(String keywords) {
        mSearchWords = keywords == null || keywords.length() == 0 ? null : keywords;
        requestDraw();
    }

    public void exitSearchHighlight() {
        mSearchWords = null;
        requestDraw();
    }

    /** Marks the sentence read aloud; the page follows it when it starts on another page. */
    @Override
    public void addTTSMark(String start, String end, boolean acrossPage) {
        mTTSStart = offsetOf(start);
        mTTSEnd = offsetOf(end);
        if (mTTSStart >= 0 && !isPositionInCurPage(start)) {
            moveTo(mTTSStart);
        }
        requestDraw();
    }

    @Override
    public void clrTTSMark() {
        mTTSStart = -1;
        requestDraw();
    }

    /** A position that stands for a chapter not laid out yet; the stand-in's are all real, a malformed one isn't. */
    public boolean isTempChapterPosition(String position) {
        return parsePosition(position) == null;
    }

    // Pages the engine would lay out: covers, recommendations, fees and patches.

    /** A page offering the full book at the end of a trial; the stand-in lays out no such page. */
    public void insertEpubDownload(String htmlPath, String url) {
    }

    /** A resource (picture, style) inside the open book; the stand-in reads the text alone. */
    public java.io.InputStream createResStream(String path) {
        return null;
    }

    /** Whether the catalog handed in holds the chapter. */
    public boolean hasCatalogChapter(int chapIndex) {
        return chapIndex >= 0 && chapIndex < mCatalog.size();
    }

    /** Up to length characters of a chapter, from its start or, when fromStart is false, from its end. */
    public String readStringFromTxt(int chapIndex, int length, boolean fromStart) {
        if (mText == null || chapIndex < 0 || chapIndex >= mChapStarts.length) {
            return null;
        }
        int start = mChapStarts[chapIndex], end = chapterEnd(chapIndex);
        int n = Math.min(length, end - start);
        return fromStart ? mText.substring(start, start + n) : mText.substring(end - n, end);
    }

    public void insertCover(int index, String htmlPath) {
    }

    public void insertRecomend(String htmlPath, int chapIndex, int id) {
    }

    public boolean isHtmlFeePageCur() {
        return false;
    }

    public boolean isPatchPageCur() {
        return false;
    }

    /** Any page of the text takes an idea. */
    public boolean isCurtPageSupportWriteIdea() {
        return mText != null;
    }

    /** A serial EPUB's chapters (null: all) whose files came are taken in; true when any was. */
    public boolean reloadFeeHtml(int[] chapters) {
        boolean taken = false;
        for (int i = 0; mSerialFiles != null && mProperty != null && mProperty.mBookType == 24 && i < (chapters == null ? mSerialFiles.size() : chapters.length); i++) {
            int chap = chapters == null ? i : chapters[i];
            taken |= chap >= 0 && chap < mSerialFiles.size() && takeSerialChap(chap, false);
        }
        return taken;
    }

    public void reloadChapterPatchItem(boolean all) {
    }

    public void reloadPage() {
        requestDraw();
    }

    public void reloadTurnEffect() {
    }

    public void reloadScrollEffect() {
    }

    /** The part of the HTML that fits above the height; null, as the stand-in measures no HTML. */
    public String extractHtmlContentAbove(JNIHtmlItem item, float height) {
        return null;
    }

    public String[] getUnSupportFonts() {
        return null;
    }

    /** The chapter asked for came (or failed): the page moves to its start once it holds text. */
    public void notifyDownLoadChapFinish(boolean success) {
        int chap = mNeededChap;
        mNeededChap = -1;
        if (success && chap >= 0 && mProperty.mBookType == 24) {
            takeSerialChap(chap, true);
        }
        if (success && chap >= 0 && !isMissingChap(chap)) {
            moveTo(mChapStarts[chap]);
        }
    }

    // Drawing and input.

    /** Draws the page on the main thread, once for any number of calls before it runs. */
    private void requestDraw() {
        if (mView != null) {
            mView.removeCallbacks(mDraw);
            mView.post(mDraw);
        }
    }

    /**
     * The page read now, on the config's background, shown over the reader's view: under the text
     * the highlights (a line under those with a note), the searched words, the sentence read aloud
     * and the selection.
     */
    private void draw() {
        int width = mView.getWidth(), height = mView.getHeight();
        if (mText == null || width <= 0 || height <= 0) {
            return;
        }
        if (mPage == null || mPage.getWidth() != width || mPage.getHeight() != height) {
            mPage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mView.setForeground(new BitmapDrawable(mView.getResources(), mPage));
        }
        int page = pageOf(mOffset);
        int first = mPageLines.get(page);
        int last = mLayout.getLineForOffset(Math.max(pageStart(page), pageEnd(page) - 1));
        Canvas canvas = new Canvas(mPage);
        canvas.drawColor(mBgColor);
        if (mBgImage != null) {
            canvas.drawBitmap(mBgImage, null, new Rect(0, 0, width, height), null);
        }
        for (long[] mark : mMarks) {
            mark(canvas, (int) mark[2], (int) mark[3], mHighLighter == null ? SELECT_COLOR : mHighLighter.colorOf(mark[0]), mark[1] == 1);
        }
        for (int start = pageStart(page); mSearchWords != null && (start = find(mSearchWords, start, pageEnd(page))) >= 0; start++) {
            mark(canvas, start, find(mSearchWords, start, -1), Color.YELLOW, false);
        }
        if (mTTSStart >= 0) {
            mark(canvas, mTTSStart, mTTSEnd, Color.GREEN, true);
        }
        if (mSelStart >= 0) {
            mark(canvas, mSelStart, mSelEnd, mHighLighter == null ? SELECT_COLOR : mHighLighter.getSelectColor(), false);
        }
        int ideas = pageIdeas();
        if (ideas > 0 && mIdeaRect != null) {
            Paint bubble = new Paint(Paint.ANTI_ALIAS_FLAG);
            bubble.setColor(SELECT_COLOR);
            canvas.drawRoundRect(mIdeaRect, mIdeaRect.height() / 2, mIdeaRect.height() / 2, bubble);
            bubble.setColor(Color.WHITE);
            bubble.setTextSize(mIdeaRect.height() * 0.6f);
            bubble.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(String.valueOf(ideas), mIdeaRect.centerX(), mIdeaRect.centerY() + bubble.getTextSize() / 3, bubble);
        }
        TextPaint paint = mLayout.getPaint();
        paint.setColor(mFontColor);
        if (mVertical) {
            // Upright characters down each column, the columns from the right.
            int firstTop = mLayout.getLineTop(first);
            for (int line = first; line <= last; line++) {
                for (int i = mLayout.getLineStart(line); i < mLayout.getLineEnd(line); i++) {
                    String c = mLayout.getText().subSequence(i, i + 1).toString();
                    float a = mLayout.getPrimaryHorizontal(i);
                    RectF box = box(a, a + paint.measureText(c), mLayout.getLineTop(line) - firstTop, mLayout.getLineBottom(line) - firstTop);
                    canvas.drawText(c, box.centerX() - paint.measureText(c) / 2, box.top + paint.getTextSize(), paint);
                }
            }
        } else {
            canvas.translate(mMargin[0] + mPadding[0], mMargin[1] + mPadding[1] - mLayout.getLineTop(first));
            canvas.clipRect(0, mLayout.getLineTop(first), mLayoutWidth, mLayout.getLineBottom(last));
            mLayout.draw(canvas);
        }
        mView.invalidate();
    }

    /** Where the words stand first from the offset on, lines' ends inside them passed over, before the limit (-1: where they end). */
    private int find(String words, int from, int limit) {
        for (int start = from; start < mText.length() && (limit < 0 ? start == from : start < limit); start++) {
            int i = start, k = 0;
            while (k < words.length() && i < mText.length()) {
                if (mText.charAt(i) == words.charAt(k)) {
                    k++;
                } else if (mText.charAt(i) != '\n' || i == start) {
                    break;
                }
                i++;
            }
            if (k == words.length()) {
                return limit < 0 ? i : start;
            }
        }
        return -1;
    }

    /** Colours the boxes of the text from start to end, lighter than the colour; underlines them when asked. */
    private void mark(Canvas canvas, int start, int end, int color, boolean underline) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(2);
        for (RectF box : boxes(start, end)) {
            paint.setAlpha(0x66);
            canvas.drawRect(box, paint);
            paint.setAlpha(0xff);
            if (underline) {
                canvas.drawLine(box.left, mVertical ? box.top : box.bottom, mVertical ? box.left : box.right, box.bottom, paint);
            }
        }
    }

    /** The boxes that the text from start to end takes on the page shown, in the view's coordinates. */
    private ArrayList<RectF> boxes(int start, int end) {
        ArrayList<RectF> boxes = new ArrayList<RectF>();
        int page = pageOf(mOffset);
        int firstTop = mLayout.getLineTop(mPageLines.get(page));
        for (int from = Math.max(start, pageStart(page)), to = Math.min(end, pageEnd(page)); from < to; ) {
            int line = mLayout.getLineForOffset(from);
            int lineEnd = Math.min(to, mLayout.getLineEnd(line));
            if (lineEnd <= from) {
                break; // the chapter's closing line break, which no line holds
            }
            float b = lineEnd == mLayout.getLineEnd(line) ? mLayout.getLineRight(line) : mLayout.getPrimaryHorizontal(lineEnd);
            boxes.add(box(mLayout.getPrimaryHorizontal(from), b, mLayout.getLineTop(line) - firstTop, mLayout.getLineBottom(line) - firstTop));
            from = lineEnd;
        }
        return boxes;
    }

    /** A box of the page's text, from a to b along its line and from c0 to c1 across the lines, in the view. */
    private RectF box(float a, float b, float c0, float c1) {
        float left = mMargin[0] + mPadding[0], top = mMargin[1] + mPadding[1];
        return mVertical ? new RectF(left + mLayoutHeight - c1, top + a, left + mLayoutHeight - c0, top + b)
                : new RectF(left + a, top + c0, left + b, top + c1);
    }

    /** The config changed: the chapter is laid out again before the page is drawn. */
    private void relayout() {
        mLayout = null;
        requestDraw();
    }

    public void onSurfaceCreate() {
    }

    public void onSurfaceChange(int width, int height) {
    }

    public void onSurfaceDrawFrame() {
    }

    public Bitmap getBgBitmap() {
        return null;
    }

    public Bitmap getFontBitmap() {
        return null;
    }

    public void onRefreshPage(boolean relayout) {
        requestDraw();
    }

    public void onRefreshInfobar() {
    }

    public void applyConfigChange() {
        relayout();
    }

    public boolean isTwoPage() {
        return false;
    }

    /** The volume keys turn pages when the reader's setting says so: down on, up back. */
    public boolean onKey(int keyCode, int action) {
        if ((keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP)
                || mText == null || !ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey) {
            return false;
        }
        return action != KeyEvent.ACTION_DOWN || turn(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
    }

    /**
     * A tap on the page's idea count asks for its ideas; elsewhere, on the left third it turns
     * back, on the right third on, in the middle it asks for the menu.
     */
    public boolean onSingleTap(int x, int y) {
        if (mIdeaRect != null && mIdeaRect.contains(x, y) && pageIdeas() > 0) {
            APP.sendEmptyMessage(MSG_IDEAS);
            return true;
        }
        int width = mView != null && mView.getWidth() > 0 ? mView.getWidth() : APP.getResources().getDisplayMetrics().widthPixels;
        if (x > width / 3 && x < width * 2 / 3) {
            APP.sendEmptyMessage(MSG_MENU);
            return true;
        }
        return turn(x >= width * 2 / 3);
    }

    /**
     * Selects the line under the finger (the column on a vertical page) and tells the reader: the
     * handles' view is wanted, where they stand (with the line's height), and the selection's points.
     */
    public boolean onLongPress(int x, int y) {
        if (mText == null) {
            return false;
        }
        int page = pageOf(mOffset);
        int across = mVertical ? mMargin[0] + mPadding[0] + mLayoutHeight - x : y - mMargin[1] - mPadding[1];
        int line = mLayout.getLineForVertical(across + mLayout.getLineTop(mPageLines.get(page)));
        int start = Math.max(mLayout.getLineStart(line), pageStart(page));
        int end = Math.min(mLayout.getLineEnd(line), pageEnd(page));
        while (end > start && Character.isWhitespace(mText.charAt(end - 1))) {
            end--;
        }
        if (end <= start) {
            return false;
        }
        mSelStart = start;
        mSelEnd = end;
        requestDraw();
        ArrayList<RectF> boxes = boxes(start, end);
        RectF head = boxes.get(0), tail = boxes.get(boxes.size() - 1);
        TwoPointF points = new TwoPointF();
        points.mPoint1.set(head.left, head.top);
        points.mPoint2.set(tail.right, tail.top);
        APP.sendEmptyMessage(MSG_SELECT_VIEW);
        Message handles = Message.obtain();
        handles.what = MSG_SELECT_POINTS;
        handles.obj = points;
        handles.arg1 = (int) tail.height();
        APP.sendMessage(handles);
        APP.sendMessage(MSG_SELECTED, points);
        return true;
    }

    public boolean onScroll(int x1, int y1, int x2, int y2, float distanceX, float distanceY) {
        return false;
    }

    /** A fling to the left turns on, to the right back. */
    public boolean onFliping(int x1, int y1, int x2, int y2, float velocityX, float velocityY) {
        return Math.abs(x2 - x1) > Math.abs(y2 - y1) && turn(x2 < x1);
    }

    public boolean onTwoFingerPress(int x1, int y1, int x2, int y2) {
        return false;
    }

    public boolean onTouchEventBeforeGST(int x, int y, int absX, int absY, int action) {
        return false;
    }

    public void onTouchEventAfterGST(int x, int y, int absX, int absY, int action) {
    }

    /** Auto-scroll: a page on, each time the speed's tenths of a second have passed. */
    public void onTryStartAutoScroll() {
        mIsAutoScrolling = mText != null;
        mScrollSuspended = false;
        scheduleScroll();
    }

    public void onStopAutoScroll() {
        mIsAutoScrolling = false;
        scheduleScroll();
    }

    public void onSuspendAutoScroll() {
        mScrollSuspended = true;
        scheduleScroll();
    }

    public void onResumeAutoScroll() {
        mScrollSuspended = false;
        scheduleScroll();
    }

    private void scheduleScroll() {
        if (mView != null) {
            mView.removeCallbacks(mScroll);
            if (mIsAutoScrolling && !mScrollSuspended) {
                mView.postDelayed(mScroll, mScrollSpeed * 100L);
            }
        }
    }

    // Callbacks and settings.

    public void setEventCallback(JNIEventCallback callback) {
    }

    public void setTokenLoader(JNITokenLoader loader) {
        mTokenLoader = loader;
    }

    public void setChapterPatchLoadCallback(JNIChapterPatchLoadCallback callback) {
    }

    public void setCoreDrawCallback(HighLighter highLighter) {
        mHighLighter = highLighter;
    }

    public void setConfigLanguage(int mode) {
        mLanguageMode = mode;
        relayout();
    }

    /** 1 when the text is shown in traditional characters. */
    public int getLanguageMode() {
        return mLanguageMode;
    }

    public void setConfigEffectMode(int mode) {
        mEffectMode = mode;
    }

    public int getcurrentEffectMode() {
        return mEffectMode;
    }

    public void setConfigEnableFlag(int flag) {
        mVertical = (flag & Config_Read.FLAG_VERTICAL_LAYOUT) != 0;
        relayout();
    }

    public void setConfigBg(int color, String imagePath, boolean useImage) {
        mBgColor = color;
        mBgImage = useImage && imagePath != null ? BitmapFactory.decodeFile(imagePath) : null;
        requestDraw();
    }

    public void setConfigFontColor(int color) {
        mFontColor = color;
        requestDraw();
    }

    public void setConfigFontSize(int size) {
        mFontSize = size;
        relayout();
    }

    public void setConfigDefFontSize(int size) {
    }

    /** The font file of that name when one was downloaded, else the system's; a Chinese font goes before a Western one. */
    public void setConfigFontFamily(String family) {
        mTypeface = typeface(family);
        relayout();
    }

    public void setConfigFontEnFamily(String family) {
        mEnTypeface = typeface(family);
        relayout();
    }

    private static Typeface typeface(String family) {
        File file = new File(FileDownloadConfig.getFontUnzipDstPath(family));
        return file.isFile() ? Typeface.createFromFile(file) : null;
    }

    public void setConfigLineSpacePer(float per) {
        mLineSpace = per;
        relayout();
    }

    public void setConfigLineSpaceInnerPer(float per) {
    }

    public void setConfigSectSpacePer(float per) {
    }

    public void setConfigSectSpaceInnerPer(float per) {
    }

    public void setConfigScrollMode(int mode) {
    }

    public void setConfigScrollSpeed(int speed) {
        mScrollSpeed = Math.max(1, speed);
        scheduleScroll();
    }

    public void setConfigInfobarFontSize(float size) {
    }

    public void setConfigInfobarH(int height) {
    }

    public void setConfigInfobarH(int height, int bottomHeight) {
    }

    public void setConfigActiveImageBorder(float border) {
    }

    public void setConfigMargin(int left, int top, int right, int bottom) {
        setEdges(mMargin, left, top, right, bottom);
    }

    public void setConfigPadding(int left, int top, int right, int bottom) {
        setEdges(mPadding, left, top, right, bottom);
    }

    private void setEdges(int[] edges, int left, int top, int right, int bottom) {
        edges[0] = left;
        edges[1] = top;
        edges[2] = right;
        edges[3] = bottom;
        relayout();
    }

    public void setConfigMiddleRidge(int width) {
    }

    public void setConfigLowMemory(boolean low) {
    }

    public void setConfigIsVerticalLayout(boolean vertical) {
        mVertical = vertical;
        relayout();
    }

    public void setIsMainTextUseSystemFont(boolean system) {
    }

    public void setFineBook(boolean fine) {
    }

    public void setEnableSerialFullProgress(boolean enable) {
    }

    public void setForceFullscreenBgContainLayout(boolean force) {
    }

    /** Where the page's idea count shows, at the bottom of the page; a tap there asks for the ideas (90066). */
    public void setInformationIdeaRectParam(RectF rect) {
        mIdeaRect = rect;
        requestDraw();
    }

    /** The ideas on the page, as the reader's IdeaManager counts them. */
    private int pageIdeas() {
        return mHighLighter == null || mText == null ? 0
                : mHighLighter.ideaCount(getChapIndexCur() + 1, getPageMinPercentInChapter(), getPageMaxPercentInChapter());
    }

    public void setInformationPowerParam(float power) {
    }

    public void setInformationTimeParam(String time) {
    }
}
