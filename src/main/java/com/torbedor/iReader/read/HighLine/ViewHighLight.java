package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.Util;

/**
 * The handles at both ends of a text selection, over the page. A touch that starts on a handle
 * drags it: the touches go to the engine, which moves the selection and tells the new ends back
 * ({@link #setPoints}).
 */
public class ViewHighLight extends View {

    private final LayoutCore mCore;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mRadius = Util.dipToPixel2(8);
    private TwoPointF mPoints;
    private int mLineHeight;
    private boolean mDragging;

    public ViewHighLight(Context context, Handler handler, HighLighter highLighter, LayoutCore core, boolean show,
                         int width, int height) {
        super(context);
        mCore = core;
        mPaint.setColor(0xFF1E90FF);
        setVisibility(show ? VISIBLE : INVISIBLE);
    }

    /** The selection's ends and the height of its lines. */
    public void setPoints(TwoPointF points, int lineHeight) {
        mPoints = points;
        mLineHeight = lineHeight;
        invalidate();
    }

    /** Whether the touches should come here: while a handle is dragged, or when one is touched. */
    public boolean needHandlerTouchEvent() {
        return mPoints != null;
    }

    private boolean onHandle(float x, float y) {
        float slop = mRadius * 3;
        return Math.hypot(x - mPoints.mPoint1.x, y - mPoints.mPoint1.y) < slop
                || Math.hypot(x - mPoints.mPoint2.x, y - (mPoints.mPoint2.y + mLineHeight)) < slop;
    }

    /** The reader hands the touches in itself (onTouchEvent); the view tree's own pass skips it. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mPoints == null) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mDragging = onHandle(ev.getX(), ev.getY());
        }
        if (!mDragging) {
            return false;
        }
        mCore.onTouchEventBeforeGST((int) ev.getX(), (int) ev.getY(), (int) ev.getRawX(), (int) ev.getRawY(), action);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mCore.onTouchEventAfterGST((int) ev.getX(), (int) ev.getY(), (int) ev.getRawX(), (int) ev.getRawY(), action);
            mDragging = false;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPoints == null) {
            return;
        }
        canvas.drawCircle(mPoints.mPoint1.x, mPoints.mPoint1.y - mRadius, mRadius, mPaint);
        canvas.drawCircle(mPoints.mPoint2.x, mPoints.mPoint2.y + mLineHeight + mRadius, mRadius, mPaint);
    }
}
