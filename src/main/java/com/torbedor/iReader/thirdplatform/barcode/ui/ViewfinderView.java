/*
 * Draws the scanning overlay around the frame rectangle that CameraManager gives. It darkens the
 * area outside the frame and marks the frame's corners with green L-shaped brackets. While the
 * surface is ready and the preview runs, it also draws a green line that moves down the frame. The
 * scanning screen drives the animation by calling drawViewfinder, which stores both flags and
 * requests a redraw. Each redraw then moves the line one step.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import qrcode.CameraManager;

/**
 * Darkens the screen around the scanning square and runs a line through it while the preview is
 * on.
 */
public final class ViewfinderView extends View {

    /**
     * An alpha of 0x99 over black is about 60% opaque, so the preview still shows through the
     * mask.
     */
    private static final int MASK_COLOR = 0x99000000;
    private static final int FRAME_COLOR = 0xFF3CB371;
    private static final int LINE_STEP = 6;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mSurfaceReady;
    private boolean mPreviewing;
    /**
     * How far the scan line sits below frame.top, kept from 0 up to the frame height minus one by
     * the modulo in onDraw.
     */
    private int mLineOffset;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Called about every 30 ms by the scanning screen. */
    public void drawViewfinder(boolean surfaceReady, boolean previewing) {
        mSurfaceReady = surfaceReady;
        mPreviewing = previewing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = CameraManager.getInstance().getFrameRect();
        if (frame == null) {
            // With no frame rectangle there is nothing to mask or outline, so nothing is drawn.
            return;
        }
        int width = getWidth();
        int height = getHeight();
        mPaint.setColor(MASK_COLOR);
        // These four rectangles cover the areas above, left of, right of and below the frame
        // without overlapping, so every masked pixel is darkened once.
        canvas.drawRect(0, 0, width, frame.top, mPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
        canvas.drawRect(0, frame.bottom, width, height, mPaint);

        mPaint.setColor(FRAME_COLOR);
        // Each bracket arm is a tenth of the frame width long and 6 px thick; a 500 px wide frame
        // gives 50 px arms.
        int corner = frame.width() / 10;
        int thick = 6;
        canvas.drawRect(frame.left, frame.top, frame.left + corner, frame.top + thick, mPaint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + corner, mPaint);
        canvas.drawRect(frame.right - corner, frame.top, frame.right, frame.top + thick, mPaint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + corner, mPaint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + corner, frame.bottom, mPaint);
        canvas.drawRect(frame.left, frame.bottom - corner, frame.left + thick, frame.bottom, mPaint);
        canvas.drawRect(frame.right - corner, frame.bottom - thick, frame.right, frame.bottom, mPaint);
        canvas.drawRect(frame.right - thick, frame.bottom - corner, frame.right, frame.bottom, mPaint);

        if (mSurfaceReady && mPreviewing) {
            mLineOffset = (mLineOffset + LINE_STEP) % frame.height();
            int y = frame.top + mLineOffset;
            // The line is 3 px tall and is inset by the bracket thickness on both sides.
            canvas.drawRect(frame.left + thick, y, frame.right - thick, y + 3, mPaint);
        }
    }
}
