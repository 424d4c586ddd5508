/*
 * Draws a crop overlay: everything outside a square framing rect is darkened, and the rect's four
 * corners get short light-gray strokes. The framing rect is derived once from the screen size and
 * cached in mFramingRect. onDraw copies it into mBorderRect on the first draw, and getRect exposes
 * the same square to callers.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;


public final class AlbumBorderView extends View {

    /**
     * Vertical corner strokes extend this many pixels past the top and bottom edges of the rect.
     */
    private static final float CORNER_OVERHANG = 3.0f;
    private static final float CORNER_STROKE_WIDTH = 8.0f;

    private Rect mBorderRect;
    private Rect mFramingRect;
    private Paint mPaint;
    /**
     * Static, so the density from the latest constructed view is shared by all instances.
     */
    private static float sDensity;
    private final int mMaskColor;
    private final int mCornerColor;
    private int mCornerLength;

    private boolean mShowBorder = true;
    private Context mContext;

    public AlbumBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        Resources res = getResources();
        mPaint = new Paint();
        sDensity = res.getDisplayMetrics().density;
        // 30 dp in pixels, e.g. 90 px at density 3.
        mCornerLength = (int) (30 * sDensity);
        // Alpha 200 of 255 leaves the area outside the frame mostly dark.
        mMaskColor = Color.argb(200, 0, 0, 0);
        mCornerColor = Color.rgb(193, 193, 193);
    }

    /**
     * On a 1080x1920 screen at density 3, the side is (int)(1080*0.86) = 928, left is (1080-928)/2
     * = 76, and top is (1920-928)/2 - 157 = 339. That gives Rect(76, 339, 1004, 1267). The sizes
     * come from the full screen, not from this view's bounds.
     */
    public Rect getFramingRect() {

        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        if (display == null) {

            // The empty rect is not cached, so a later call can still compute the real one.
            return new Rect();

        }

        Point screenResolution = new Point(display.getWidth(), display.getHeight());

        if (mFramingRect == null) {

            float width = (int) (screenResolution.x * 0.86);

            // Height also derives from the screen width, which keeps the frame square.
            float height = (int) (screenResolution.x * 0.86);

            final float leftOffset = (screenResolution.x - width) / 2;

            // The frame sits 52 dp above the vertical center.
            final float topOffset = (screenResolution.y - height) / 2 - dipToPixel(mContext, 52);

            mFramingRect = new Rect((int)leftOffset, (int)topOffset, (int)(leftOffset + width),
                    (int)(topOffset + height));
        }

        return mFramingRect;
    }

    public static final int dipToPixel(Context context, int dip) {
        // The added 1.0 before truncation rounds up, so 52 dp at density 3 gives 157 rather than
        // 156.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()) + 1.0f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mShowBorder) {
            if (mBorderRect == null) {
                mBorderRect = getFramingRect();
            }

            if (mBorderRect == null) {
                return;
            }
            final int width = canvas.getWidth();
            final int height = canvas.getHeight();
            // Draw the exterior (i.e. outside the framing rect) darkened
            mPaint.setColor(mMaskColor);
            // The four strips tile the area outside the rect without overlap: full-width bands
            // above and below, and side bands only as tall as the rect.
            canvas.drawRect(0, 0, width, mBorderRect.top, mPaint);
            canvas.drawRect(0, mBorderRect.top, mBorderRect.left, mBorderRect.bottom, mPaint);
            canvas.drawRect(mBorderRect.right, mBorderRect.top, width, mBorderRect.bottom, mPaint);
            canvas.drawRect(0, mBorderRect.bottom, width, height, mPaint);

            // Draw the four corner marks of the framing rect
            mPaint.setColor(mCornerColor);
            // Stroke width is in raw pixels and is not scaled by density.
            mPaint.setStrokeWidth(CORNER_STROKE_WIDTH);
            // Each corner gets one horizontal and one vertical line of mCornerLength. The vertical
            // ones are lengthened outward by CORNER_OVERHANG.
            canvas.drawLine(mBorderRect.left, mBorderRect.top, mBorderRect.left + mCornerLength, mBorderRect.top,
                    mPaint);
            canvas.drawLine(mBorderRect.left, mBorderRect.top - CORNER_OVERHANG, mBorderRect.left, mBorderRect.top
                    + mCornerLength, mPaint);
            canvas.drawLine(mBorderRect.right - mCornerLength, mBorderRect.top, mBorderRect.right, mBorderRect.top,
                    mPaint);
            canvas.drawLine(mBorderRect.right, mBorderRect.top - CORNER_OVERHANG, mBorderRect.right, mBorderRect.top
                    + mCornerLength, mPaint);
            canvas.drawLine(mBorderRect.left, mBorderRect.bottom - mCornerLength, mBorderRect.left, mBorderRect.bottom
                    + CORNER_OVERHANG, mPaint);
            canvas.drawLine(mBorderRect.left, mBorderRect.bottom, mBorderRect.left + mCornerLength, mBorderRect.bottom,
                    mPaint);
            canvas.drawLine(mBorderRect.right - mCornerLength, mBorderRect.bottom, mBorderRect.right,
                    mBorderRect.bottom, mPaint);
            canvas.drawLine(mBorderRect.right, mBorderRect.bottom - mCornerLength, mBorderRect.right, mBorderRect.bottom
                    + CORNER_OVERHANG, mPaint);
        }
    }

    public Rect getRect() {
        // Before the first draw this computes the rect without storing it in mBorderRect.
        if (mBorderRect == null) {
            return getFramingRect();
        } else {
            return mBorderRect;
        }
    }
}
