/*
 * Builds a fixed-height editor span that shows an inserted book as a card: a shadow background, a
 * cover image and the title and author beside it. The constructor does all the setup: it sizes the
 * card, loads the cover and shortens the title to the space left of the close margin. drawInner
 * then paints only these prepared values. The cover comes from a synchronous cache lookup first.
 * If that misses, an asynchronous fetch stores the bitmap later and asks the span callback to
 * redraw, and until then a grey placeholder rectangle stands in for it.
 */
package app.editor.span;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotDisplayUtil;

/**
 * 在文字编辑区插入书籍的Span
 */
public class BookInsertSpan extends CloseableSpan {
    private Drawable shadowDrawable;
    private BookInsertInfo bookInfo;

    private RectF coverRect;
    private Bitmap coverBitmap;
    private Paint coverPaint;
    private Paint titlePaint;
    private Paint authorPaint;

    private int height;
    private int coverLeft;
    private int textLeft;

    /**
     * Title as drawn. It is bookName itself, or a character-count prefix of it followed by "..."
     * when the full name is too wide.
     */
    private String displayTitle;

    private static final int coverWidth = Util.dipToPixel2(33);
    private static final int coverHeight = Util.dipToPixel2(44);

    private static final int marginStart = Util.dipToPixel2(12);
    private static final int textGap = Util.dipToPixel2(10);
    private static final int verticalPadding2 = Util.dipToPixel2(10);
    private static final int smallPadding = Util.dipToPixel2(6);
    private static final int titleOffsetY = Util.dipToPixel2(16);
    private static final int authorOffsetY = Util.dipToPixel2(38);

    public BookInsertSpan(BookInsertInfo info)  {
        bookInfo = info;

        coverRect = new RectF();
        // Card height is the cover plus verticalPadding2 and smallPadding on each side: 44 + 10*2
        // + 6*2 = 76 dp.
        height = coverHeight + verticalPadding2 * 2 + smallPadding * 2;

        shadowDrawable = APP.getResources().getDrawable(R.drawable.zyeditor_span_book_shadow);
        // The shadow bounds are set once here, from the width at construction time, and drawInner
        // does not change them.
        shadowDrawable.setBounds(0, 0, getWidth(), getHeight());

        if (bookInfo != null && !StringChecks.isEmptyNull(bookInfo.pic)) {
            final String bookCoverPath = PluginRely.getDownloadFullIconPathHashCode(bookInfo.pic);

            // A synchronous lookup under the local cache path. A hit makes the network fetch below
            // unnecessary.
            coverBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), bookCoverPath,
                    coverWidth, coverHeight);
            if (coverBitmap == null || coverBitmap.isRecycled()) {
                VolleyLoader.getInstance().get(bookInfo.pic, bookCoverPath, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley arg0) {
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean arg1) {
                        // The cache-key check ignores replies that are not for this cover's path.
                        // An error reply does nothing, so the placeholder stays.
                        if (response.mBitmap != null && !response.mBitmap.isRecycled() &&
                                response.mCacheKey.equalsIgnoreCase(bookCoverPath)) {
                            coverBitmap = response.mBitmap;
                            if (callback != null) {
                                // The cover arrives after construction, so the card has to be
                                // redrawn to replace the placeholder.
                                callback.invalidate(null);
                            }
                        }
                    }
                }, coverWidth, coverHeight);
            }
        }

        coverPaint = new Paint();
        coverPaint.setColor(APP.getResources().getColor(R.color.color_fff5f5f5));
        coverPaint.setAntiAlias(true);

        titlePaint = new Paint();
        titlePaint.setColor(APP.getResources().getColor(R.color.color_222222));
        titlePaint.setTextSize(Util.dipToPixel2(14));
        titlePaint.setFakeBoldText(true);
        titlePaint.setAntiAlias(true);

        authorPaint = new Paint();
        authorPaint.setColor(APP.getResources().getColor(R.color.color_59222222));
        authorPaint.setTextSize(Util.dipToPixel2(10));
        authorPaint.setAntiAlias(true);

        // The cover starts after marginStart plus smallPadding, and the text column starts textGap
        // to the right of the cover.
        coverLeft = marginStart + smallPadding;
        textLeft = coverLeft + coverWidth + textGap;

        if (bookInfo != null && bookInfo.bookName != null) {
            displayTitle = bookInfo.bookName;
            int widthBookName = (int)titlePaint.measureText(bookInfo.bookName);
            // The room for the title is what is left right of textLeft after three close margins.
            int widthMaxBookName = getWidth() - textLeft - getCloseMarginRight() * 3;
            if (widthBookName > widthMaxBookName) {
                int widthOneWord = (int)titlePaint.measureText("\u9605");
                // The name is cut by character count, using the width of one sample glyph. For
                // example, 500 px of room and a 40 px glyph give 12 characters, then "..." is
                // appended. The name is only cut when it is longer than that count.
                int wordCount = widthMaxBookName / widthOneWord;
                if (bookInfo.bookName.length() > wordCount) {
                    displayTitle = bookInfo.bookName.substring(0, wordCount) + "...";
                }
            }
        }
    }

    public BookInsertInfo getSource() {
        return bookInfo;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        // Width follows the current display width, less marginHorizontal and spacing on both
        // sides.
        return EmotDisplayUtil.getDisplayWidth() - (marginHorizontal + spacing) * 2;
    }

    @Override
    public int getCloseMarginTop() {
        // The close button is inset by smallPadding on top of verticalMargin, which keeps it
        // inside the shadow's padding. The same value is used for the right inset.
        return verticalMargin + smallPadding;
    }

    @Override
    public int getCloseMarginRight() {
        return verticalMargin + smallPadding;
    }

    @Override
    public void drawInner(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0L) int start, @IntRange(from = 0L) int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        shadowDrawable.draw(canvas);
        // The cover's top is verticalPadding2 + smallPadding = 16 dp, matching the vertical space
        // reserved in height.
        int coverTop = verticalPadding2 + smallPadding;
        coverRect.set(coverLeft, coverTop, coverLeft + coverWidth, coverTop + coverHeight);
        // The grey coverPaint rectangle is drawn while the cover is not loaded, or if its bitmap
        // has been recycled.
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            canvas.drawBitmap(coverBitmap, null, coverRect, paint);
        } else {
            canvas.drawRect(
                    coverLeft, coverTop,
                    coverLeft + coverWidth, coverTop + coverHeight,
                    coverPaint);
        }

        if (bookInfo != null) {
            if (displayTitle != null) {
                // Title and author baselines sit 16 dp and 38 dp below the cover top, so both
                // lines fall within the 44 dp cover height.
                canvas.drawText(
                        displayTitle,
                        textLeft, coverTop + titleOffsetY,
                        titlePaint);
            }
            if (bookInfo.author != null) {
                canvas.drawText(
                        bookInfo.author,
                        textLeft, coverTop + authorOffsetY,
                        authorPaint);
            }

        }
    }
}
