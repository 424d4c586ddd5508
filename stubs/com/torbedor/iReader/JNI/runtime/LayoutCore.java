// Stand-in for the reader's native layout engine (not rebuilt here): it lays out and draws nothing; TXT books open as plain text.
package com.torbedor.iReader.JNI.runtime;

import android.graphics.Bitmap;
import android.graphics.RectF;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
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
 * The reader's engine. The stand-in draws no page and answers "none" to questions about the page,
 * the selection and the highlights. A TXT book opens as its text: positions are character offsets
 * ("0:offset") and a page is PAGE_CHARS characters. Every other book fails to open with
 * ZLError.NOT_SUPPORTED. The catalog that the reader hands in is kept and answered back.
 */
public class LayoutCore extends core {

    /** Characters to a page of a TXT book, as nothing is laid out. */
    public static final int PAGE_CHARS = 1000;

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

    public LayoutCore(JNIGLRender render) {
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
            readEpubMetadata(file, p);
        }
        return p;
    }

    /** Title and first author from the package file that META-INF/container.xml names. */
    private static void readEpubMetadata(File file, Book_Property p) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(file);
            String container = readEntry(zip, "META-INF/container.xml");
            Matcher m = Pattern.compile("full-path\\s*=\\s*\"([^\"]+)\"").matcher(container == null ? "" : container);
            String opf = m.find() ? readEntry(zip, m.group(1)) : null;
            if (opf != null) {
                String title = tag(opf, "title");
                String author = tag(opf, "creator");
                if (title != null) p.mBookName = title;
                if (author != null) p.mBookAuthor = author;
            }
        } catch (Exception e) {
            // Not a readable EPUB: the file name stays.
        } finally {
            try {
                if (zip != null) zip.close();
            } catch (Exception e) {
            }
        }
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
     * 0 when the book opened (TXT only), else the error code that getOpenError then holds. The
     * reader learns the outcome through the app's handler, with the codes that the readers handle
     * for an open: 400 when it starts, 401 when the book is open, 403 when it isn't supported.
     */
    public int openBook(String path, String password) {
        mOpenError = null;
        APP.sendEmptyMessage(400);
        Book_Property p = getFileBookProperty(path);
        if (p != null && p.mBookType == 1) {
            try {
                mText = readText(readAll(new FileInputStream(path)));
                mOffset = 0;
                mProperty = p;
                mBookInfo = new BookInfo();
                mBookInfo.mBookType = p.mBookType;
                APP.sendEmptyMessage(401);
                return 0;
            } catch (Exception e) {
                // Unreadable: reported below.
            }
        }
        mOpenError = new ZLError();
        mOpenError.code = ZLError.NOT_SUPPORTED;
        mLastError = mOpenError;
        APP.sendEmptyMessage(403);
        return mOpenError.code;
    }

    /** Moves to the saved position; false when no book is open. */
    public boolean openPosition(String position, boolean onlineRead) {
        if (mText == null) {
            return false;
        }
        int[] p = parsePosition(position);
        mOffset = p == null ? 0 : clamp(p[1]);
        return true;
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

    private int clamp(int offset) {
        return Math.max(0, Math.min(offset, mText == null ? 0 : mText.length()));
    }

    private String text(int from, int to) {
        return mText == null ? null : mText.substring(clamp(from), clamp(to));
    }

    public float getPositionPercent() {
        return mText == null || mText.length() == 0 ? 0f : (float) mOffset / mText.length();
    }

    public String getPositionContent() {
        return text(mOffset, mOffset + 100);
    }

    public String getPageContent() {
        return text(mOffset, mOffset + PAGE_CHARS);
    }

    public String getPageMinPosition() {
        return mText == null ? null : createPosition(0, mOffset, false);
    }

    public String getPageMaxPosition() {
        return mText == null ? null : createPosition(0, clamp(mOffset + PAGE_CHARS), false);
    }

    public int getPageMinChapterIndex() {
        return 0;
    }

    public int getPageMaxChapterIndex() {
        return 0;
    }

    public float getPageMinPercentInChapter() {
        return getPositionPercent();
    }

    public float getPageMaxPercentInChapter() {
        return mText == null || mText.length() == 0 ? 0f : (float) clamp(mOffset + PAGE_CHARS) / mText.length();
    }

    public boolean isPositionInCurPage(String position) {
        int[] p = parsePosition(position);
        return mText != null && p != null && p[1] >= mOffset && p[1] < mOffset + PAGE_CHARS;
    }

    public boolean onGotoPosition(String position) {
        return openPosition(position, false);
    }

    public boolean onGotoPercent(float percent) {
        if (mText == null) {
            return false;
        }
        mOffset = clamp((int) (percent * mText.length()));
        return true;
    }

    public boolean onGotoPage(int page) {
        if (mText == null) {
            return false;
        }
        mOffset = clamp(page * PAGE_CHARS);
        return true;
    }

    public boolean onGotoChap(int chapIndex) {
        return chapIndex == 0 && openPosition(createPosition(0, 0, false), false);
    }

    public boolean onNextPage(int y, int height) {
        if (mText == null || mOffset + PAGE_CHARS >= mText.length()) {
            return false;
        }
        mOffset += PAGE_CHARS;
        return true;
    }

    public boolean onPrevPage(int y, int height) {
        if (mText == null || mOffset == 0) {
            return false;
        }
        mOffset = Math.max(0, mOffset - PAGE_CHARS);
        return true;
    }

    public boolean onNextChap() {
        return false;
    }

    public boolean onPrevChap() {
        return false;
    }

    public boolean hasNextChap() {
        return false;
    }

    public boolean hasPrevChap() {
        return false;
    }

    public String getChapterNameByPosition(String position) {
        return null;
    }

    public boolean isMissingChap(int chapIndex) {
        return false;
    }

    // The catalog the reader builds for online books.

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

    // Highlights and selections: nothing is selected on a page that isn't laid out.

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

    /** Marks the searched words on the page; as the stand-in draws no page, nothing is marked. */
    public void enterSearchHighlight(String keywords) {
    }

    public void exitSearchHighlight() {
    }

    /** A position that stands for a chapter not laid out yet; the stand-in's are all real, a malformed one isn't. */
    public boolean isTempChapterPosition(String position) {
        return parsePosition(position) == null;
    }

    // Pages the engine would lay out: covers, recommendations, fees and patches.

    /** A page offering the full book at the end of a trial; nothing is laid out. */
    public void insertEpubDownload(String htmlPath, String url) {
    }

    /** A resource (picture, style) inside the open book; a TXT book has none. */
    public java.io.InputStream createResStream(String path) {
        return null;
    }

    /** Whether the catalog handed in holds the chapter. */
    public boolean hasCatalogChapter(int chapIndex) {
        return chapIndex >= 0 && chapIndex < mCatalog.size();
    }

    /** Up to length characters of a TXT book, from its start or, when fromStart is false, from its end. */
    public String readStringFromTxt(int chapIndex, int length, boolean fromStart) {
        if (mText == null) {
            return null;
        }
        int n = Math.min(length, mText.length());
        return fromStart ? mText.substring(0, n) : mText.substring(mText.length() - n);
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
    }

    public void reloadTurnEffect() {
    }

    public void reloadScrollEffect() {
    }

    /** The part of the HTML that fits above the height; null as nothing is measured. */
    public String extractHtmlContentAbove(JNIHtmlItem item, float height) {
        return null;
    }

    public String[] getUnSupportFonts() {
        return null;
    }

    public void notifyDownLoadChapFinish(boolean success) {
    }

    // Drawing and input: the stand-in draws nothing and takes no gesture.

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
    }

    public void onRefreshInfobar() {
    }

    public void applyConfigChange() {
    }

    public boolean isTwoPage() {
        return false;
    }

    public boolean onKey(int keyCode, int action) {
        return false;
    }

    public boolean onSingleTap(int x, int y) {
        return false;
    }

    public boolean onLongPress(int x, int y) {
        return false;
    }

    public boolean onScroll(int x1, int y1, int x2, int y2, float distanceX, float distanceY) {
        return false;
    }

    public boolean onFliping(int x1, int y1, int x2, int y2, float velocityX, float velocityY) {
        return false;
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
    }

    public void setConfigFontColor(int color) {
    }

    public void setConfigFontSize(int size) {
    }

    public void setConfigDefFontSize(int size) {
    }

    public void setConfigFontFamily(String family) {
    }

    public void setConfigFontEnFamily(String family) {
    }

    public void setConfigLineSpacePer(float per) {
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
    }

    public void setConfigPadding(int left, int top, int right, int bottom) {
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
