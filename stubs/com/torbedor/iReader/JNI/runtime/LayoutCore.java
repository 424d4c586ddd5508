// Stand-in for the reader's native layout engine (not rebuilt here): TXT and EPUB books as plain text, in pages that Android's own text layout measures.
package com.torbedor.iReader.JNI.runtime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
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
import com.torbedor.iReader.read.Config.ConfigMgr;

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

/**
 * The reader's engine. The stand-in opens TXT books, in chapters from their heading lines, and
 * EPUB books, a chapter for each XHTML file of the spine, as plain text. A chapter is laid out by
 * a StaticLayout as wide as the page, in the font size, line spacing, margins and colours of the
 * config, and cut into pages of the lines that fit the page's height; the page read now is drawn
 * on a bitmap that the reader's view shows over itself. Taps at the sides, flings and the volume
 * keys turn the pages, a tap in the middle asks for the menu; each turn posts the messages that
 * the reader waits for. Every other book type fails to open with ZLError.NOT_SUPPORTED. It
 * answers "none" to questions about the selection and the highlights. The catalog that the reader
 * hands in for an online book is kept and answered back.
 */
public class LayoutCore extends core {

    /** The reader's messages: a page turn starts and ends, the page changed, the book's first or last page, the menu. */
    static final int MSG_TURN_START = 90001, MSG_TURN_END = 90002, MSG_FIRST_PAGE = 90003, MSG_LAST_PAGE = 90005,
            MSG_PAGE_CHANGED = 90037, MSG_MENU = 90049;
    /** A chapter heading of a TXT book: a short line such as 第12章 or Chapter 12. */
    private static final Pattern HEADING = Pattern.compile(
            "(?m)^[ \\t\u3000]*((第[0-9零〇一二两三四五六七八九十百千万]+[章回节卷部篇集]|(Chapter|CHAPTER) +[0-9IVXLC]+)[^\n]{0,30})$");

    /** Book types by file extension, as the shelf's file list numbers them. */
    private static final String[] EXTS = {"txt", "umd", "chm", "htm", "html", "epub", "ebk2", "ebk3", "pdf", "doc",
            "docx", "wps", "xls", "xlsx", "ppt", "pptx", "opub", "zyepub", "mobi", "hwn"};
    private static final int[] TYPES = {1, 2, 3, 4, 4, 5, 8, 10, 12, 14, 15, 16, 17, 18, 20, 21, 23, 24, 25, 29};

    public boolean mIsAutoScrolling;

    private Book_Property mProperty;
    private ZLError mOpenError;
    private ZLError mLastError;
    private final ArrayList<ChapterItem> mCatalog = new ArrayList<ChapterItem>();
    private int mLanguageMode;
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

    private final Runnable mDraw = new Runnable() {
        @Override
        public void run() {
            draw();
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
        return p;
    }

    /**
     * Title and first author from the package file that META-INF/container.xml names, and, when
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
            if (title != null) p.mBookName = title;
            if (author != null) p.mBookAuthor = author;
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
            mOffset = 0;
            mLayout = null;
            mProperty = p;
            mBookInfo = new BookInfo();
            mBookInfo.mBookType = p.mBookType;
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

    /** Chapters of online books are laid out by the engine alone: the stand-in can't append them. */
    public boolean appendChap(String path, int bookType, ZLError error) {
        if (error != null) {
            error.code = ZLError.NOT_SUPPORTED;
        }
        return false;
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

    /** Lays the chapter out unless it is already, for the page's size and the config. */
    private void layout(int chap) {
        int width = Math.max(1, pageWidth());
        int height = Math.max(1, pageHeight());
        if (mLayout != null && mLayoutChap == chap && mLayoutWidth == width && mLayoutHeight == height) {
            return;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(mFontSize);
        // The line break that ends the chapter makes no line of its own.
        mLayout = StaticLayout.Builder.obtain(mText, mChapStarts[chap], chapterEnd(chap) - 1, paint, width)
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

    /** Shows the page that holds the offset and tells the reader; arg1 is 1 on the book's last page. */
    private boolean moveTo(int offset) {
        mOffset = Math.max(0, Math.min(offset, mText.length()));
        requestDraw();
        APP.sendMessage(MSG_PAGE_CHANGED, atLastPage() ? 1 : 0, 0);
        return true;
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
        if (!(next ? onNextPage(0, 0) : onPrevPage(0, 0))) {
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

    public String getPageContent() {
        return mText == null ? null : mText.substring(curPageStart(), curPageEnd());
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
        return mText != null && chapIndex >= 0 && chapIndex < mChapStarts.length && moveTo(mChapStarts[chapIndex]);
    }

    public boolean onNextPage(int y, int height) {
        if (mText == null || atLastPage()) {
            return false;
        }
        return moveTo(curPageEnd());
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

    public boolean isMissingChap(int chapIndex) {
        return false;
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

    // Highlights and selections: the stand-in makes no selection on the page.

    public void addHighlightItem(long id, int type, String positionStart, String positionEnd) {
    }

    public void deleteHighlightItem(long id, int type) {
    }

    public void editHighlightItem(long id, int oldType, int newType) {
    }

    public void clearHighlightItems() {
    }

    /** Leaves the result unmerged: there is no selection to mark. */
    public void createHighlight(long id, int type, int mode, int[] mergeTypes, MarkResult result) {
    }

    public long[] deleteHighlightOverlap(int type) {
        return new long[0];
    }

    public boolean isHighlightOverlap(int type) {
        return false;
    }

    public String getHighlightContent(int id, int type) {
        return null;
    }

    public String getHighlightPosition(boolean start) {
        return null;
    }

    public int getHighlightParagraphChapterIndex() {
        return -1;
    }

    public int getHighlightParagraphID() {
        return -1;
    }

    public int getHighlightParagraphSrcOff() {
        return 0;
    }

    public void highlightParagraph(int paragraphId) {
    }

    public void exitHighlight() {
    }

    /** Marks the searched words on the page; the stand-in marks none. */
    public void enterSearchHighlight(String keywords) {
    }

    public void exitSearchHighlight() {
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

    public boolean isCurtPageSupportWriteIdea() {
        return false;
    }

    public boolean reloadFeeHtml(int[] chapters) {
        return false;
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

    public void notifyDownLoadChapFinish(boolean success) {
    }

    // Drawing and input.

    /** Draws the page on the main thread, once for any number of calls before it runs. */
    private void requestDraw() {
        if (mView != null) {
            mView.removeCallbacks(mDraw);
            mView.post(mDraw);
        }
    }

    /** The page read now, on the config's background, shown over the reader's view. */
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
        canvas.translate(mMargin[0] + mPadding[0], mMargin[1] + mPadding[1] - mLayout.getLineTop(first));
        canvas.clipRect(0, mLayout.getLineTop(first), mLayoutWidth, mLayout.getLineBottom(last));
        mLayout.getPaint().setColor(mFontColor);
        mLayout.draw(canvas);
        mView.invalidate();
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

    /** A tap on the left third turns back, on the right third on, in the middle asks for the menu. */
    public boolean onSingleTap(int x, int y) {
        int width = mView != null && mView.getWidth() > 0 ? mView.getWidth() : APP.getResources().getDisplayMetrics().widthPixels;
        if (x > width / 3 && x < width * 2 / 3) {
            APP.sendEmptyMessage(MSG_MENU);
            return true;
        }
        return turn(x >= width * 2 / 3);
    }

    public boolean onLongPress(int x, int y) {
        return false;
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

    public void onTryStartAutoScroll() {
        mIsAutoScrolling = mText != null;
    }

    public void onStopAutoScroll() {
        mIsAutoScrolling = false;
    }

    public void onSuspendAutoScroll() {
    }

    public void onResumeAutoScroll() {
    }

    // Callbacks and settings.

    public void setEventCallback(JNIEventCallback callback) {
    }

    public void setTokenLoader(JNITokenLoader loader) {
    }

    public void setChapterPatchLoadCallback(JNIChapterPatchLoadCallback callback) {
    }

    public void setCoreDrawCallback(HighLighter highLighter) {
    }

    public void setConfigLanguage(int mode) {
        mLanguageMode = mode;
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
    }

    public void setConfigBg(int color, String imagePath, boolean useImage) {
        mBgColor = color;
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

    public void setConfigFontFamily(String family) {
    }

    public void setConfigFontEnFamily(String family) {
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
    }

    public void setIsMainTextUseSystemFont(boolean system) {
    }

    public void setFineBook(boolean fine) {
    }

    public void setEnableSerialFullProgress(boolean enable) {
    }

    public void setForceFullscreenBgContainLayout(boolean force) {
    }

    public void setInformationIdeaRectParam(RectF rect) {
    }

    public void setInformationPowerParam(float power) {
    }

    public void setInformationTimeParam(String time) {
    }
}
