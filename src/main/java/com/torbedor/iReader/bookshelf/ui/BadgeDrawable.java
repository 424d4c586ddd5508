/*
 * Draws a badge: a theme-tinted background image with one line of bold white text centered on top,
 * such as a count. The constructor fetches the background from ThemeManager and tints it with a
 * theme color. setDrawText stores the text and, in wrap-content mode, resizes the bounds to fit
 * it. draw paints nothing until the text is non-empty.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;

public class BadgeDrawable extends Drawable {
    private final Paint textPaint;
    private final Drawable bgDrawable;
    private final Context context;
    private final boolean wrapContent;
    private final int textOffset;

    private String text = "";

    public BadgeDrawable(Context context, boolean wrapContent, int resId, int textSize) {
        this.context = context;
        this.wrapContent = wrapContent;

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(textSize);
        bgDrawable = ThemeManager.getInstance().getDrawable(resId);
        // SRC_ATOP paints the theme color only over the background's opaque pixels, so the badge
        // shape keeps its outline.
        bgDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2), PorterDuff.Mode.SRC_ATOP);

        // 文字偏移
        textOffset = Util.dipToPixel2(context, 1);
    }

    public BadgeDrawable(Context context, boolean wrapContent) {
        // Defaults to the bookshelf edit-count background and 10dp text.
        this(context, wrapContent, R.drawable.bookshelf_edit_num, Util.dipToPixel(context, 10));
    }

    public void setDrawText(String text) {
        this.text = text;

        // 自适应高度
        if (wrapContent) {
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            // The side is the larger text dimension plus 8dp of padding on each side. For example,
            // text bounds of 12x14 px at density 2 give 14 + 16*2 = 46, so the bounds become a
            // 46x46 square.
            int d = Math.max(bounds.width(), bounds.height()) + Util.dipToPixel(APP.getAppContext(), 8) * 2;
            this.setBounds(new Rect(0, 0, d, d));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The background is only drawn when there is text, so an empty string hides the whole
        // badge.
        if (bgDrawable == null || TextUtils.isEmpty(text)) {
            return;
        }

        Rect rect = getBounds();
        // The background is stretched to the current bounds on every draw, so later setBounds
        // calls take effect without extra work.
        bgDrawable.setBounds(rect);
        bgDrawable.draw(canvas);

        // 绘制单行文字, 有偏移
        UiUtil.drawTextLine(canvas, text,
                new RectF(rect), Gravity.CENTER, textPaint, -textOffset);
    }

    /**
     * Alpha and color filter requests are ignored. The tint set in the constructor stays in force.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
