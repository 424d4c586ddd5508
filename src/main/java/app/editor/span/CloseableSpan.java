/*
 * Draws a fixed-size box in place of text, as a ReplacementSpan that claims mTotalWidth of the
 * line and centers a subclass-sized area in it. Subclasses supply the width, height, close-icon
 * margins and inner drawing. draw translates the canvas, calls drawInner, then paints the close
 * icon at the top right and, when selected, a tinted overlay. draw also records the box in bounds,
 * and the touch methods hit-test against it, so they use the last drawn position. A Callback
 * receives close clicks and redraw requests.
 */
package app.editor.span;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.style.ReplacementSpan;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotDisplayUtil;

public abstract class CloseableSpan extends ReplacementSpan {

    private static final int verticalPadding = Util.dipToPixel2(6);
    private static final int verticalGap = Util.dipToPixel2(4);

    protected static final int marginHorizontal = Util.dipToPixel2(20);
    protected static final int verticalMargin = Util.dipToPixel2(3);
    protected static final int spacing = Util.dipToPixel2(5);

    private Paint.FontMetricsInt fontMetrics;

    private Bitmap closeIcon;
    protected Rect bounds;
    private boolean selected;
    private Paint selectPaint;

    private int horizontalOffset;
    /**
     * Display width less a 20dp margin on each side and one pixel; getSize reports this as the
     * span's width.
     */
    public int mTotalWidth= EmotDisplayUtil.getDisplayWidth()-marginHorizontal*2-1;

    protected Callback callback;

    public CloseableSpan() {
        initMarginHor();
        bounds = new Rect();
        selectPaint = new Paint();
        selectPaint.setColor(APP.getResources().getColor(R.color.color_264a90e2));
        // The icon may be null; draw and isInCloseArea then leave it out.
        closeIcon = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.zyeditor_span_close);
    }

    public void initMarginHor() {
        // Centers the box within mTotalWidth: a total of 1000 and a width of 600 give an offset of
        // 200, and a box at least as wide gets no offset.
        if (mTotalWidth > getWidth()) {
            horizontalOffset = (mTotalWidth - getWidth()) / 2;
        } else {
            horizontalOffset = 0;
        }
    }
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void clickClose(CloseableSpan span);
        void invalidate(CloseableSpan span);
    }

    public void setSelected(boolean selected) {
        // A redraw is requested only when the state actually changes.
        if (this.selected != selected) {
            this.selected = selected;
            if (callback != null) {
                callback.invalidate(this);
            }
        }
    }

    private boolean isInCloseArea(int x, int y) {
        // The hit area is the icon widened by its right margin on both sides and by its top margin
        // on both sides; with right 700, margin 10 and a 40-pixel icon, x must fall strictly
        // between 640 and 700.
        return (closeIcon != null
                && x > bounds.right - getCloseMarginRight() * 2 - closeIcon.getWidth() && x < bounds.right
                && y > bounds.top && y < bounds.top + getCloseMarginTop() * 2 + closeIcon.getHeight());
    }

    public boolean interceptTouchEvent(int x, int y) {
        // Reports a hit without acting on it, and only when a callback is set.
        boolean ret = false;
        if(callback != null) {
            ret = isInCloseArea(x, y);
        }
        return ret;
    }

    public boolean handleTouchEvent(int x, int y) {
        boolean ret = false;
        if (callback != null && isInCloseArea(x, y)) {
            ret = true;
            callback.clickClose(this);
        }
        return ret;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, @IntRange(from = 0) int start, @IntRange(from = 0) int end, @Nullable Paint.FontMetricsInt fm) {
        // Kept for draw, which falls back to the paint's own metrics if getSize never ran.
        fontMetrics = paint.getFontMetricsInt();

        if (fm != null) {
            // Sets the line height around the baseline: with height 100, padding 18 and gap 12,
            // ascent becomes -68 and descent 56.
            int bottom = getHeight() / 2 + verticalPadding;
            int top = getHeight() / 2 + verticalPadding - verticalGap;
            fm.ascent = -bottom;
            fm.top = -bottom;
            fm.bottom = top;
            fm.descent = top;
        }
        return mTotalWidth;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start, @IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        if (fontMetrics == null) {
            fontMetrics = paint.getFontMetricsInt();
        }

        // 根据字体基准线调整
        int bottomY = y + fontMetrics.descent;

        int transY = bottomY - getHeight();

        // 不超过文字上边缘
        if (transY < top) {
            transY = top;
        }

        // Padding is added after clamping, so the box starts at least verticalPadding below the
        // line top.
        transY += verticalPadding;

        canvas.save();
        canvas.translate(horizontalOffset + x, transY);
        // bounds holds the box in the same coordinates as x and top, before the translation.
        bounds.left = (int) (horizontalOffset + x);
        bounds.top = transY;
        bounds.right = bounds.left + getWidth();
        bounds.bottom = bounds.top + getHeight();

        drawInner(canvas, text, start, end, x, top, y, bottom, paint);

        if (closeIcon != null && !closeIcon.isRecycled()) {
            canvas.drawBitmap(closeIcon, getWidth() - getCloseMarginRight() - closeIcon.getWidth(), getCloseMarginTop(), paint);
        }

        // The overlay is drawn after drawInner and the icon, so it tints the whole box.
        if (selected) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), selectPaint);
        }
        canvas.restore();
    }

    abstract public int getHeight();

    abstract public int getWidth();

    abstract public int getCloseMarginRight();

    abstract public int getCloseMarginTop();

    abstract public void drawInner(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start, @IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint);
}
