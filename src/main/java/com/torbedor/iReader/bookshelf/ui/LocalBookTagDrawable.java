/*
 * Draws a "local book" tag: a half-transparent rectangle covering the bounds except a bottom strip
 * of height marginB, the label centered horizontally inside it, and a small right triangle hanging
 * below the rectangle's right edge. setPara sets the triangle size and margin, picks the text size
 * and measures the label. onBoundsChange then builds the triangle path and the text position from
 * those values. So setPara has to run before the bounds are set; until then textBounds is empty
 * and both sizes are 0.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import app.color.ThemeColorHelper;

public class LocalBookTagDrawable extends BitmapDrawable {
    public static final int HEIGHT = Util.dipToPixel2(APP.getAppContext(), 25 - 5);
    public static final int MARGIN_B = Util.dipToPixel2(APP.getAppContext(), 5);
    public static final int TRIANGLE_H = Util.dipToPixel2(APP.getAppContext(), 3);

    private Path trianglePath;
    private Paint fillPaint;
    private String label;
    private TextPaint textPaint;
    private int textY;
    private int textX;
    private Rect textBounds;
    private int triangleH;
    private int marginB;

    public LocalBookTagDrawable() {
        init();
    }

    public void init() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        // The fill is colorContent at half alpha, shared by the rectangle and the triangle.
        fillPaint.setColor(ThemeColorHelper.getAlphaColor(APP.getAppContext().getResources().getColor(R.color.colorContent), 0.5f));

        trianglePath = new Path();

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_fffcfcfc));
        textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 9));
        textBounds = new Rect();
        label = APP.getAppContext().getString(R.string.bookshelf_edit_mode_local_book);
    }

    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        trianglePath.reset();
        // The points use height() rather than top, so bounds are expected to start at y = 0. With
        // height 60, marginB 10, triangleH 6 and right 100, the triangle is (100,56), (100,50),
        // (94,50): it sits just under the rectangle's bottom edge at y = 50.
        trianglePath.moveTo(getBounds().right, getBounds().height() - marginB + triangleH);
        trianglePath.lineTo(getBounds().right, getBounds().height() - marginB);
        trianglePath.lineTo(getBounds().right - triangleH, getBounds().height() - marginB);
        trianglePath.close();

        // With width 100 and a label 40 px wide, textX = 30.
        textX = (getBounds().width() - (textBounds.right - textBounds.left)) / 2;
        // textY is the top of the text box, vertically centered in the rectangle. With the numbers
        // above and a 12 px text height, it is (60 - 10 - 12) / 2 = 19.
        textY = (getBounds().height() - marginB - (int) (textPaint.descent() - textPaint.ascent())) / 2;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom - marginB, fillPaint);
        // ascent is negative, so subtracting it moves from the box top down to the baseline.
        canvas.drawText(label, textX, textY - textPaint.ascent(), textPaint);
        canvas.drawPath(trianglePath, fillPaint);
    }

    public void setPara(boolean isFolderBook, int triangleH, int marginB) {
        this.triangleH = triangleH;
        this.marginB = marginB;
        // Folder books get 5sp text and other books 9sp. The label is re-measured either way,
        // because textX depends on its width.
        if (isFolderBook) {
            textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 5));
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
        } else {
            textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 9));
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
        }
    }

}
