/*
 * Draws a 3x3 dot pad and records the dots a finger touches, in order, in mSelected as touch
 * events arrive. On lift it passes the joined indexes to the listener as a string, or "-1" when
 * fewer than four dots were joined. Checking and storing go through the general config, which
 * holds only the MD5 of a pattern string, so verifyPassword hashes its argument and compares the
 * two hashes. error() turns the dots to the error colour and a posted runnable clears it after a
 * delay. Cell geometry is recomputed from the shorter side on each call, so drawing and hit tests
 * always agree.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.MD5;

import java.util.ArrayList;

/**
 * The app lock's pattern pad: nine dots in a 3x3 grid that a finger joins. Lifting the finger
 * hands the pattern on as the dots' indexes (0 to 8, e.g. "0125"), or "-1" when fewer than four
 * dots were joined. The stored pattern is kept, as its MD5, in the general settings.
 */
public class LocusPassWordView extends View {

    public interface OnCompleteListener {
        void onComplete(String password);
    }

    /**
     * Patterns with fewer dots than this are reported as "-1" rather than as their digits.
     */
    private static final int MIN_POINTS = 4;
    /**
     * Milliseconds the error colour stays before mClearError resets it.
     */
    private static final long ERROR_SHOW_TIME = 800;
    private static final int COLOR_NORMAL = Color.WHITE;
    private static final int COLOR_SELECTED = 0xFF4FC3F7;
    private static final int COLOR_ERROR = 0xFFE53935;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot indexes in the order joined; each index appears at most once because onTouchEvent checks
     * contains before adding.
     */
    private final ArrayList<Integer> mSelected = new ArrayList<>();
    private OnCompleteListener mListener;
    private float mTouchX;
    private float mTouchY;
    private boolean mTouching;
    private boolean mError;

    /**
     * Posted by error(); it clears the flag and redraws, so the dots go back to their normal
     * colours.
     */
    private final Runnable mClearError = new Runnable() {
        @Override
        public void run() {
            mError = false;
            invalidate();
        }
    };

    public LocusPassWordView(Context context) {
        super(context);
    }

    public LocusPassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        mListener = listener;
    }

    /**
     * A null or empty stored hash means no lock pattern has been set.
     */
    public boolean isPasswordEmpty() {
        return TextUtils.isEmpty(ConfigMgr.getInstance().getGeneralConfig().mAppLockPassword);
    }

    public boolean verifyPassword(String password) {
        // Returns false when no pattern is stored, so nothing matches an unset lock; otherwise the
        // MD5 of the given string must equal the stored hash.
        return !isPasswordEmpty() && MD5.getMD5(password).equals(ConfigMgr.getInstance().getGeneralConfig().mAppLockPassword);
    }

    /** Stores the pattern as the app lock's password. */
    public void resetPassWord(String password) {
        ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(MD5.getMD5(password));
    }

    public void clearPassword() {
        mSelected.clear();
        mTouching = false;
        invalidate();
    }

    /** Shows the dots in the error colour for a moment. */
    public void error() {
        mError = true;
        // Removing a pending reset first means a repeated error restarts the full delay instead of
        // being cut short by an earlier post.
        removeCallbacks(mClearError);
        postDelayed(mClearError, ERROR_SHOW_TIME);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default size is 280 dp in pixels, e.g. 560 px at density 2.
        int defaultSize = (int) (280 * getResources().getDisplayMetrics().density);
        // Taking the smaller of the two resolved sizes keeps the pad square.
        int size = Math.min(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    private float cellSize() {
        // One third of the shorter side, e.g. 200 px cells on a 600x600 view.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int index) {
        // The column comes from index % 3 and the centre sits half a cell in: index 5 is column 2,
        // so 2.5 cells, or 500 px with 200 px cells.
        return cellSize() * (index % 3 + 0.5f);
    }

    private float centerY(int index) {
        // The row comes from integer division: index 5 is row 1, so 1.5 cells down.
        return cellSize() * (index / 3 + 0.5f);
    }

    /**
     * Returns the first dot whose centre lies within a third of a cell of the point, or -1;
     * centres are a full cell apart, so these hit circles never overlap.
     */
    private int pointAt(float x, float y) {
        float cell = cellSize();
        for (int i = 0; i < 9; i++) {
            if (Math.hypot(x - centerX(i), y - centerY(i)) < cell / 3) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The position is stored for every action so onDraw can draw the trailing line to the
        // finger.
        mTouchX = event.getX();
        mTouchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new press starts a new pattern and drops any error colouring still shown.
                mSelected.clear();
                mError = false;
                mTouching = true;
                // fall through: the first dot may be under the finger
            case MotionEvent.ACTION_MOVE:
                int point = pointAt(mTouchX, mTouchY);
                // Dots already joined are skipped, so passing back over a dot does not repeat its
                // digit.
                if (point >= 0 && !mSelected.contains(point)) {
                    mSelected.add(point);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouching = false;
                // Only a real lift that joined at least one dot reports; a cancel or an empty lift
                // just ends the trace.
                if (event.getAction() == MotionEvent.ACTION_UP && !mSelected.isEmpty() && mListener != null) {
                    // Joining 0, 1, 2, 5 reports "0125"; joining only 0, 1, 2 reports "-1".
                    mListener.onComplete(mSelected.size() < MIN_POINTS ? "-1" : pattern());
                }
                break;
        }
        // Redraws after every event, including moves that add no dot, so the trailing line keeps
        // up with the finger.
        invalidate();
        // Consuming every event keeps the rest of the gesture coming to this view after
        // ACTION_DOWN.
        return true;
    }

    /**
     * Concatenates the indexes; each is one digit because indexes run from 0 to 8.
     */
    private String pattern() {
        StringBuilder sb = new StringBuilder();
        for (int point : mSelected) {
            sb.append(point);
        }
        return sb.toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The drawn dot radius is a sixth of a cell, half the hit radius used in pointAt.
        float radius = cellSize() / 6;
        // In the error state both the lines and the dots use the error colour.
        int selectedColor = mError ? COLOR_ERROR : COLOR_SELECTED;
        mPaint.setStrokeWidth(radius / 3);
        mPaint.setColor(selectedColor);
        // Segments join consecutive selected dots in the order they were joined.
        for (int i = 1; i < mSelected.size(); i++) {
            canvas.drawLine(centerX(mSelected.get(i - 1)), centerY(mSelected.get(i - 1)),
                    centerX(mSelected.get(i)), centerY(mSelected.get(i)), mPaint);
        }
        // While the finger is down, an extra line runs from the last joined dot to the finger.
        if (mTouching && !mSelected.isEmpty()) {
            int last = mSelected.get(mSelected.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), mTouchX, mTouchY, mPaint);
        }
        for (int i = 0; i < 9; i++) {
            // During an error all nine dots take the error colour, not only the joined ones.
            mPaint.setColor(mSelected.contains(i) || mError ? selectedColor : COLOR_NORMAL);
            canvas.drawCircle(centerX(i), centerY(i), radius, mPaint);
        }
    }
}
