/*
 * Converts between HTML-like markup and Android Spanned text for the editor. The fromHtml
 * overloads wrap the input in one zybody element, turn &quot; into a quote, and parse it with
 * Html.fromHtml and an HtmlTagHandler built from the caller's arguments. toHtml walks the Spanned
 * in three nested passes: paragraph-style ranges, then lines, then character-style runs. Every
 * pass writes into the same ParserResultInfo contentBuilder, which is copied into content at the
 * end. Styled runs become span tags with inline CSS, emoticon, book and image spans become custom
 * tags, and newlines become br tags.
 */
package app.editor.html;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StyleSpan;

import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotTagSpan;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotImageSpan;
import app.editor.span.BookInsertSpan;
import app.editor.span.ImgInsertSpan;

public class HtmlConverter {

    public HtmlConverter() {
    }

    /**
     * The tag handler gets type and inParaTagMaxIndex unchanged; null content parses as an empty
     * zybody element.
     */
    public static Spanned fromHtml(String content, int type, int inParaTagMaxIndex) {
        String text = wrapBody(content);
        Spanned spanned = Html.fromHtml(text, null, new HtmlTagHandler(type, inParaTagMaxIndex));
        return spanned;
    }

    /**
     * A null info parses as an empty document, and that null info is still handed to the tag
     * handler.
     */
    public static Spanned fromHtml(ParserResultInfo content, int type, int inParaTagMaxIndex) {
        String cc = content != null ? content.content : "";
        cc = wrapBody(cc);
        Spanned spanned = Html.fromHtml(cc, null, new HtmlTagHandler(type, inParaTagMaxIndex, content));
        return spanned;
    }

    /**
     * Every input ends up inside the single zybody element; null becomes empty, leaving only the
     * opening and closing tags.
     */
    private static String wrapBody(String content) {
        if (content == null) {
            content = "";
        }

        // Turns &quot; into a literal quote before parsing.
        content = content.replaceAll("&quot;", "\"");

        StringBuilder sb = new StringBuilder();
        sb.append("<zybody>");
        sb.append(content);
        sb.append("</zybody>");
        return sb.toString();
    }

    /**
     * Starts from a new result, so empty text yields content built from an empty builder.
     */
    public static ParserResultInfo toHtml(Spanned text) {
        ParserResultInfo info = new ParserResultInfo();
        appendParagraphs(info, text);
        info.content = info.contentBuilder.toString();
        return info;
    }

    private static void appendParagraphs(ParserResultInfo info, Spanned text) {
        int next;
        for (int i = 0; i < text.length(); i = next) {
            // nextSpanTransition returns the next start or end of a ParagraphStyle span, or
            // text.length() when there is none, so text without paragraph spans is handled as one
            // range.
            next = text.nextSpanTransition(i, text.length(), ParagraphStyle.class);
            appendLines(info, text, i, next);
        }
    }

    private static void appendLines(ParserResultInfo info, Spanned text, int start, int end) {
        int next;
        for (int i = start; i < end; i = next) {
            next = TextUtils.indexOf(text, '\n', i, end);
            // With no newline left, the line runs to the end of the range.
            if (next < 0) {
                next = end;
            }

            // Counts the newline run that ends this line, so its text is sent once and the
            // newlines become that many br tags; for "ab\n\ncd" the first pass sends "ab" with nl
            // 2 and the second sends "cd" with nl 0.
            int nl = 0;
            while (next < end && text.charAt(next) == '\n') {
                next++;
                nl++;
            }
            appendSpans(info, text, i, next - nl, nl);
        }
    }

    private static void appendSpans(ParserResultInfo info, Spanned text, int start, int end, int nl) {
        int i;
        for (i = start; i < end; ) {
            // Each pass handles one run over which the set of CharacterStyle spans stays the same.
            int next = text.nextSpanTransition(i, end, CharacterStyle.class);
            CharacterStyle[] spans = text.getSpans(i, next, CharacterStyle.class);

            HtmlTagHandler.SpanStyle ss = new HtmlTagHandler.SpanStyle();
            boolean appendSpan = false;
            boolean specialSpan = false;

            // Bold and italic bits accumulate across StyleSpans, while a later color or size span
            // overwrites an earlier value.
            for (int j = 0; j < spans.length; j++) {
                if (spans[j] instanceof StyleSpan) {
                    int style = ((StyleSpan) spans[j]).getStyle();

                    if ((style & Typeface.BOLD) != 0) {
                        appendSpan = true;
                        ss.isBold = true;
                    }

                    if ((style & Typeface.ITALIC) != 0) {
                        appendSpan = true;
                        ss.isItalic = true;
                    }
                } else if (spans[j] instanceof ForegroundColorSpan) {
                    appendSpan = true;
                    ss.isSetColor = true;
                    ss.fontColor = ((ForegroundColorSpan) spans[j]).getForegroundColor();
                } else if (spans[j] instanceof AbsoluteSizeSpan) {
                    appendSpan = true;
                    ss.isSetSize = true;
                    ss.fontSize = ((AbsoluteSizeSpan) spans[j]).getSize();
                } else if (spans[j] instanceof EmotImageSpan) {
                    specialSpan = true;
                    info.contentBuilder.append("<zyemot>");
                    info.contentBuilder.append(((EmotImageSpan) spans[j]).getSource());
                    info.contentBuilder.append("</zyemot>");
                } else if (spans[j] instanceof EmotTagSpan) {
                    specialSpan = true;
                    info.contentBuilder.append("<zyemot>");
                    info.contentBuilder.append(((EmotTagSpan) spans[j]).getSource());
                    info.contentBuilder.append("</zyemot>");
                } else if (spans[j] instanceof BookInsertSpan) {
                    specialSpan = true;
                    int bookNum = info.addBook((BookInsertSpan) spans[j]);
                    // The tag is written only when addBook returns a positive number; images below
                    // follow the same rule.
                    if (bookNum > 0) {
                        info.contentBuilder.append("<zybook>");
                        info.contentBuilder.append("{$书籍").append(bookNum).append("$}");
                        info.contentBuilder.append("</zybook>");
                    }
                } else if (spans[j] instanceof ImgInsertSpan) {
                    specialSpan = true;
                    int imgNum = info.addImg((ImgInsertSpan) spans[j]);
                    if (imgNum > 0) {
                        info.contentBuilder.append("<zyimg>");
                        info.contentBuilder.append("{$图片").append(imgNum).append("$}");
                        info.contentBuilder.append("</zyimg>");
                    }
                }
            }

            // A run under any special span emits neither its text nor a style tag.
            if (!specialSpan) {
                if (appendSpan) {
                    info.contentBuilder.append("<span style=\"");
                    StringBuilder stylePro = new StringBuilder();
                    if (ss.isBold) {
                        stylePro.append("font-weight").append(":").append("bold").append(";");
                    }

                    if (ss.isItalic) {
                        stylePro.append("font-style").append(":").append("italic").append(";");
                    }

                    if (ss.isSetColor) {
                        // 颜色值转成十六进制字符串，不足6位时前面补0
                        String hex = Integer.toHexString(ss.fontColor + 0x01000000);
                        // For an opaque color the added 0x01000000 carries the alpha byte to zero:
                        // 0xFF0000FF becomes 0x000000FF, printed as "ff" and padded here to
                        // "0000ff".
                        while (hex.length() < 6) {
                            hex = "0" + hex;
                        }
                        stylePro.append("color").append(":#").append(hex).append(";");
                    }

                    if (ss.isSetSize) {
                        String hex = Integer.toHexString(ss.fontColor + 0x01000000);
                        while (hex.length() < 6) {
                            hex = "0" + hex;
                        }

                        stylePro.append("font-size").append(":").append(ss.fontSize).append("px;");
                    }
                    String pro = stylePro.toString();
                    // Drops the trailing semicolon, so bold plus red gives
                    // style="font-weight:bold;color:#ff0000"; appendSpan guarantees at least one
                    // property, so pro is never empty.
                    info.contentBuilder.append(pro.substring(0, pro.length() - 1));
                    info.contentBuilder.append("\">");
                }

                // Escapes '<', '>' and '&'; a run of spaces is kept as no-break spaces before its last.
                appendEscaped(info.contentBuilder, text, i, next);

                if (appendSpan) {
                    info.contentBuilder.append("</span>");
                }
            }
            i = next;
        }

        // The br tags follow all runs of the line, one for each newline counted by appendLines.
        for (i = 0; i < nl; i++) {
            info.contentBuilder.append("<br>");
        }
    }

    /**
     * Copies each char in [start, end) with escaping; for "a   b" the output is a, two no-break
     * spaces, one plain space, then b.
     */
    private static void appendEscaped(StringBuilder out, CharSequence text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c == ' ' && i + 1 < end && text.charAt(i + 1) == ' ') {
                // Html.fromHtml folds a run of spaces into one.
                out.append('\u00A0');
            } else {
                out.append(c);
            }
        }
    }
}
