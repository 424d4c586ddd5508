/*
 * An ImageSpan that puts horizontal margins around its drawable and centres it on the text's
 * vertical midpoint. getSize reports the drawable's right edge plus both margins as the width, and
 * rewrites the line's font metrics around the image height. It also caches the paint's metrics in
 * fontMetrics, which draw reuses to place the image, so the two calls share that state.
 */
package app.danmu.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.text.style.ImageSpan;

public class MarginImageSpan extends ImageSpan {

    protected int maxSize = 0;

    // 左右间距
    protected int marginLeft;
    protected int marginRight;

    /**
     * Filled by getSize and read by draw; draw fills it itself if getSize never received metrics.
     */
    protected Paint.FontMetricsInt fontMetrics;


    public MarginImageSpan(Context context, @DrawableRes int resourceId) {
        super(context, resourceId);
    }

    public MarginImageSpan(Context context, @DrawableRes int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    public MarginImageSpan(Context context, Bitmap buffer) {
        super(context, buffer);
    }

    public MarginImageSpan(Context context, Bitmap bitmap, int verticalAlignment) {
        super(context, bitmap, verticalAlignment);
    }

    public MarginImageSpan(Context context, Uri uri) {
        super(context, uri);
    }

    public MarginImageSpan(Context context, Uri uri, int verticalAlignment) {
        super(context, uri, verticalAlignment);
    }

    public MarginImageSpan(Drawable b) {
        super(b);
    }

    public MarginImageSpan(Drawable b, int verticalAlignment) {
        super(b, verticalAlignment);
    }

    public MarginImageSpan(Drawable d, String source) {
        super(d, source);
    }

    public MarginImageSpan(Drawable d, String source, int verticalAlignment) {
        super(d, source, verticalAlignment);
    }

    public void setMaxSize(int size) {
        maxSize = size;
    }

    /**
     * Both margins add to the reported width; only marginLeft shifts where the image is drawn.
     */
    public void setMargin(int left, int right) {
        marginLeft = left;
        marginRight = right;
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
            int start, int end,
            Paint.FontMetricsInt fontMetricsInt) {


        Rect rect = null;
        Drawable d = getDrawable();
        if (d != null) {
            rect = d.getBounds();
        }

        if (fontMetricsInt != null && rect != null) {
            fontMetrics = paint.getFontMetricsInt();
            int fontHeight = fontMetrics.bottom - fontMetrics.top;
            int drHeight = rect.bottom - rect.top;
            // Example: font top -32, bottom 8 (height 40) and drawable height 60 give top = 30 -
            // 10 = 20 and bottom = 30 + 10 = 40. So ascent and top become -40, descent and bottom
            // become 20, and the line grows to 60 pixels to fit the image.
            int top = drHeight / 2 - fontHeight / 4;
            int bottom = drHeight / 2 + fontHeight / 4;

            fontMetricsInt.ascent = -bottom;
            fontMetricsInt.top = -bottom;
            fontMetricsInt.bottom = top;
            fontMetricsInt.descent = top;
        }

        // Uses rect.right, so a non-zero left bound adds to the width; with no drawable, only the
        // margins count.
        return (rect != null ? rect.right : 0) + marginLeft + marginRight;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
            int start, int end,
            float x, int top, int y, int bottom,
            Paint paint) {
        Drawable d = getDrawable();
        if (d == null) {
            // Nothing to draw: getSize reserved only the margins.
            return;
        } else {
            if (fontMetrics == null) {
                fontMetrics = paint.getFontMetricsInt();
            }
            // 以文字的垂直中线为基准居中放置图片，且不超出行顶部
            int fontHeight = fontMetrics.descent - fontMetrics.ascent;
            // The text midpoint: with ascent -30, descent 10 and baseline y 100, fontHeight is 40
            // and centerY is 90, so a drawable 20 tall gets transY 80.
            int centerY = y + fontMetrics.descent - fontHeight / 2;
            int transY = centerY - d.getBounds().bottom / 2;

            // Keeps the image from starting above the line's top.
            if (transY < top) {
                transY = top;
            }
            if (mVerticalAlignment == ALIGN_BASELINE) {
                // ALIGN_BASELINE raises the image further by the paint's descent.
                transY -= paint.getFontMetricsInt().descent;
            }

            // save and restore keep the translation from affecting later drawing on the canvas.
            canvas.save();

            canvas.translate(marginLeft + x, transY);

            d.draw(canvas);
            canvas.restore();
        }

    }
}
