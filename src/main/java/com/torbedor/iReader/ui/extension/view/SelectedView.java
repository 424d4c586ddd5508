/*
 * Draws a cover in a fixed order: an optional grey fill, the source bitmap stretched over the
 * view, then the name as centred text. On screen, onDraw adds the themed border when the view is
 * selected. drawCover serves both onDraw and getDrawBitmap, so the exported image matches the
 * screen. Each setter stores its value and calls invalidate, so the next draw shows it.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.tools.Util;

/**
 * 可选中的封面：底色、封面图、封面上的书名；选中时加一圈边框。getDrawBitmap 给出不带边框的封面成图
 */
public class SelectedView extends View {

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint fontPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by every drawCover call instead of allocating a rect per draw.
     */
    private final RectF rect = new RectF();
    private Bitmap srcBitmap;
    private String font;
    private boolean drawDefaultBG = true;
    private boolean selectedStatus;

    public SelectedView(Context context) {
        super(context);
        init();
    }

    public SelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        bgPaint.setColor(getResources().getColor(R.color.color_fff0f0f0));
        borderPaint.setStyle(Paint.Style.STROKE);
        // The border's stroke width; onDraw insets the border by half of it.
        borderPaint.setStrokeWidth(Util.dipToPixel2(getContext(), 2));
        borderPaint.setColor(getResources().getColor(R.color.theme_color));
        fontPaint.setTextSize(Util.dipToPixel2(getContext(), 13));
    }

    public void enableDrawDefaultBG() {
        drawDefaultBG = true;
        invalidate();
    }

    public void disableDrawDefaultBG() {
        drawDefaultBG = false;
        invalidate();
    }

    /** The book name drawn on the cover, in the given ARGB colour; empty draws none. */
    public void setFont(String name, int color) {
        font = name;
        fontPaint.setColor(color);
        invalidate();
    }

    public void changeSelectedStatus(boolean selected) {
        selectedStatus = selected;
        invalidate();
    }

    public void setSrcBitmap(Bitmap bitmap) {
        srcBitmap = bitmap;
        invalidate();
    }

    /** The cover as shown (background, image and name), without the selection border. */
    public Bitmap getDrawBitmap() {
        // Before layout the view's size is 0, so the bitmap's size is used, then 1, because
        // createBitmap needs positive dimensions.
        int width = getWidth() > 0 ? getWidth() : (srcBitmap != null ? srcBitmap.getWidth() : 1);
        int height = getHeight() > 0 ? getHeight() : (srcBitmap != null ? srcBitmap.getHeight() : 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawCover(new Canvas(bitmap), width, height);
        return bitmap;
    }

    private void drawCover(Canvas canvas, int width, int height) {
        rect.set(0, 0, width, height);
        if (drawDefaultBG) {
            canvas.drawRect(rect, bgPaint);
        }
        // Drawing a recycled bitmap throws, so one is skipped and the background shows instead.
        if (srcBitmap != null && !srcBitmap.isRecycled()) {
            // A null source rect takes the whole bitmap and stretches it to the view, without
            // keeping its aspect ratio.
            canvas.drawBitmap(srcBitmap, null, rect, bitmapPaint);
        }
        if (!TextUtils.isEmpty(font)) {
            // An eighth of the width on each side: a 240 px wide cover gets padding 30 and a 180
            // px text width.
            int padding = width / 8;
            // max(1, …) keeps the layout width positive when the view is very narrow or has no
            // size.
            StaticLayout layout = new StaticLayout(font, fontPaint, Math.max(1, width - padding * 2),
                    Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            // save and restore undo the translation, so the border in onDraw is drawn in view
            // coordinates.
            canvas.save();
            // The text starts a fifth of the way down: at a height of 320 that is y 64.
            canvas.translate(padding, height / 5f);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /** Covers are 3:4, so the height follows the width. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer maths: a width of 240 asks for a height of 320, which resolveSize then limits by
        // the height spec.
        setMeasuredDimension(width, resolveSize(width * 4 / 3, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawCover(canvas, getWidth(), getHeight());
        if (selectedStatus) {
            // The stroke is centred on its path, so insetting by half keeps the whole border
            // inside the view.
            float half = borderPaint.getStrokeWidth() / 2;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
        }
    }
}
