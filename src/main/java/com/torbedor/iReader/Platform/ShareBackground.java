/*
 * Paints a share card's background as a Drawable. The owning view sets the style, the band's lower
 * edge and an optional cover bitmap, and each setter invalidates so that the next draw picks up
 * the change. Each draw first fills the canvas, with the cover under a dark veil for style 2 or a
 * plain colour otherwise. It then lays a translucent accent band from the top of the bounds down
 * to that edge.
 */
package com.torbedor.iReader.Platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.vellelor.xincao.midu.R;

/**
 * The background of a share card. Each card style (0 to 3) has its colour, and a band at the top,
 * behind the idea text, in the style's accent; style 2 shows a blurred cover behind everything.
 */
public class ShareBackground extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int[] accents;
    private final Rect topRect = new Rect();
    private final Rect src = new Rect();
    private int type;
    private int topRectBottom;
    private Bitmap bgBitmap;

    public ShareBackground(Context context) {
        accents = new int[]{
                context.getResources().getColor(R.color.share_idea_style0_color),
                context.getResources().getColor(R.color.share_idea_style1_color),
                context.getResources().getColor(R.color.share_idea_style2_color),
                context.getResources().getColor(R.color.share_idea_style3_color)};
    }

    public void setType(int type) {
        this.type = type;
        invalidateSelf();
    }

    /** The top band ends here, just above the excerpt. */
    public void updateTopRectBottom(int bottom) {
        topRectBottom = bottom;
        invalidateSelf();
    }

    public void setBgBitmap(Bitmap bitmap) {
        bgBitmap = bitmap;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The band below leaves the shared paint at 40 or 80 alpha, so alpha is reset here;
        // without the reset, the next cover would be drawn faint.
        paint.setAlpha(255);
        // Style 2 with no bitmap set, or with a recycled one, falls back to the white fill.
        if (type == 2 && bgBitmap != null && !bgBitmap.isRecycled()) {
            src.set(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
            // The whole bitmap is stretched to the bounds, so its aspect ratio is not kept.
            canvas.drawBitmap(bgBitmap, src, bounds, paint);
            canvas.drawColor(0x66000000);
        } else {
            canvas.drawColor(type == 3 ? 0xFF2B2B2B : Color.WHITE);
        }
        // No band is drawn while the edge is at or above the top, as before updateTopRectBottom is
        // first called; an edge past the bottom is cut to the bounds.
        if (topRectBottom > bounds.top) {
            topRect.set(bounds.left, bounds.top, bounds.right, Math.min(topRectBottom, bounds.bottom));
            // The style is clamped into the four accents: style 7 takes style 3's colour and -1
            // takes style 0's.
            paint.setColor(accents[Math.max(0, Math.min(type, accents.length - 1))]);
            paint.setAlpha(type == 3 ? 80 : 40);
            canvas.drawRect(topRect, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
