/*
 * Html.fromHtml calls handleTag once when each zy-tag opens and once when it closes. Opening drops
 * a zero-width Mark at the current end of the output. Closing finds that mark, takes the text
 * written since it, and decorates or replaces that text. Emoticons go through handleEmot, which
 * chooses by parser mode and pack type. Book and picture tags get spans only in MODE_FULL with
 * parsed content given, and otherwise keep their placeholder text.
 */
package app.editor.html;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;

import com.torbedor.iReader.ui.view.widget.editor.EmotManager;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotImageSpan;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotTagSpan;

import org.xml.sax.XMLReader;

import java.util.List;

import app.editor.span.BookInsertSpan;
import app.editor.span.ImgInsertSpan;

/**
 * Turns the editor's zy-tags back into spans while {@link HtmlConverter#fromHtml} parses: an
 * emoticon ({@code <zyemot>生气_2_3_40_40</zyemot>}) into a picture span, a name tag, or plain
 * "[生气]" text by the parser mode; a book or picture placeholder ({@code {$书籍1$}}) into the span
 * of that entry of the parsed content. The max image size, when above 0, caps an emoticon's side.
 */
public class HtmlTagHandler implements Html.TagHandler {

    /** The character styles of one run, as written into a span tag's style. */
    public static class SpanStyle {
        public boolean isBold;
        public boolean isItalic;
        public boolean isSetColor;
        public int fontColor;
        public boolean isSetSize;
        public int fontSize;
    }

    /**
     * Zero-width marker for where an open tag began; it carries the tag name so that tags of
     * different names find their own start.
     */
    private static class Mark {
        final String tag;

        Mark(String tag) {
            this.tag = tag;
        }
    }

    private final int mParserMode;
    private final int mMaxImgSize;
    private final ParserResultInfo mContent;

    public HtmlTagHandler(int parserMode, int maxImgSize) {
        this(parserMode, maxImgSize, null);
    }

    public HtmlTagHandler(int parserMode, int maxImgSize, ParserResultInfo content) {
        mParserMode = parserMode;
        mMaxImgSize = maxImgSize;
        mContent = content;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Any other unknown tag is ignored here, and its inner text stays as plain text.
        if (!"zyemot".equalsIgnoreCase(tag) && !"zybook".equalsIgnoreCase(tag) && !"zyimg".equalsIgnoreCase(tag)) {
            return;
        }
        if (opening) {
            int len = output.length();
            // A zero-length SPAN_MARK_MARK span keeps its offset when text is inserted there, so
            // the mark stays at the tag's start while the tag content is appended after it.
            output.setSpan(new Mark(tag), len, len, Spanned.SPAN_MARK_MARK);
            return;
        }
        Mark mark = null;
        Mark[] marks = output.getSpans(0, output.length(), Mark.class);
        for (int i = marks.length - 1; i >= 0; i--) {
            if (marks[i].tag.equalsIgnoreCase(tag)) {
                mark = marks[i];
                break;
            }
        }
        // A close tag with no open mark of its name changes nothing.
        if (mark == null) {
            return;
        }
        int start = output.getSpanStart(mark);
        int end = output.length();
        output.removeSpan(mark);
        // Empty tag content has nothing to decorate; the mark is already removed, so nothing is
        // left behind.
        if (start >= end) {
            return;
        }
        // For example "生气_2_3_40_40" for an emoticon or "{$书籍1$}" for a book.
        String text = output.subSequence(start, end).toString();
        if ("zyemot".equalsIgnoreCase(tag)) {
            handleEmot(output, start, end, text);
        } else if (mParserMode == ZyEditorHelper.MODE_FULL && mContent != null) {
            // Placeholders count from 1: "{$书籍3$}" gives 3 and takes bookList.get(2). A value of
            // 0, -1 or past the list's end leaves the text plain.
            int num = placeholderNumber(text);
            if ("zybook".equalsIgnoreCase(tag) && mContent.bookList != null && num > 0 && num <= mContent.bookList.size()) {
                output.setSpan(new BookInsertSpan(mContent.bookList.get(num - 1)), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if ("zyimg".equalsIgnoreCase(tag) && mContent.picList != null && num > 0 && num <= mContent.picList.size()) {
                output.setSpan(new ImgInsertSpan(mContent.picList.get(num - 1)), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private void handleEmot(Editable output, int start, int end, String text) {
        ZyEditorHelper.EmotSaveFormat format = ZyEditorHelper.getEmotSaveFormat(text);
        // Text that is not in the emoticon save format stays as written.
        if (format == null) {
            return;
        }
        if (mParserMode == ZyEditorHelper.MODE_ONLY_EMOT_CHAR) {
            // This replaces the tag text, so the output's length changes; it is the last step of
            // handleTag, and nothing reads end afterwards.
            output.replace(start, end, ZyEditorHelper.getEmotSimpleFormat(text));
        } else if (mParserMode == ZyEditorHelper.MODE_EMOT_CHAR || isCharPack(format.packId)) {
            output.setSpan(new EmotTagSpan(text), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            int w = format.width;
            int h = format.height;
            // Both sides are scaled by the same factor so the aspect ratio holds, and the results
            // are truncated. For example, with a max of 40 and a 80x60 image, scale is 0.5 and the
            // result is 40x30.
            if (mMaxImgSize > 0 && (w > mMaxImgSize || h > mMaxImgSize)) {
                float scale = (float) mMaxImgSize / Math.max(w, h);
                w = (int) (w * scale);
                h = (int) (h * scale);
            }
            output.setSpan(new EmotImageSpan(text, format.emotId, w, h), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * An unknown pack id, or no loaded pack list, counts as a picture pack.
     */
    private static boolean isCharPack(int packId) {
        List<EmotPackInfo> packs = EmotManager.sEmotPackLst;
        if (packs != null) {
            for (EmotPackInfo pack : packs) {
                if (pack.id == packId) {
                    return pack.type == ZyEditorHelper.PACK_TYPE_CHAR;
                }
            }
        }
        return false;
    }

    /** N of a placeholder such as "{$书籍3$}"; -1 when there is none. */
    private static int placeholderNumber(String text) {
        // Every digit anywhere in the text is joined, so "{$书籍1$}x2" gives 12. Too many digits
        // overflow int, and parseInt then throws, which returns -1.
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        try {
            return digits.length() == 0 ? -1 : Integer.parseInt(digits.toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
