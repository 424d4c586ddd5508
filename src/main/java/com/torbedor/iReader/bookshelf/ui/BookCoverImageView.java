/*
 * ImageView that dims its picture while pressed. A touch-down sets the pressed state, which
 * applies a colour filter built once in the constructor, and a touch-up clears it. Each event is
 * still passed to ImageView.onTouchEvent.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class BookCoverImageView extends ImageView {
    private ColorMatrixColorFilter colorFilter;

    public BookCoverImageView(Context context) {
        this(context, null);
    }

    public BookCoverImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookCoverImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDimFilter();
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Only DOWN and UP change the pressed state here; other actions go straight to the
        // superclass.
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                break;
        }
        return super.onTouchEvent(me);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            setColorFilter(colorFilter);
        } else {
            clearColorFilter();
        }
    }

    private final void initDimFilter() {
        ColorMatrix colorMatrix = new ColorMatrix();
        // A 4x5 ColorMatrix: red, green and blue are each multiplied by 0.8 and then 0.7 is added,
        // while alpha is kept, so a channel of 200 becomes 160.7.
        colorMatrix.set(new float[] { 0.8f, 0, 0, 0, 0.7f, 0, 0.8f, 0, 0, 0.7f, 0, 0, 0.8f, 0, 0.7f, 0, 0, 0, 1, 0 });
        colorFilter = new ColorMatrixColorFilter(colorMatrix);
    }

}
