/*
 * Image view that counts only taps inside an inner area as clicks, ignoring a border
 * CLICK_UNUSE_LEN wide on every side. A press must start and end inside that area, and move less
 * than the enlarged touch slop between down and up. Otherwise the event is reported as unhandled.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.torbedor.iReader.app.APP;

public class CatgImageView extends AppCompatImageView {

    private int touchSlop;
    private int clickUnuseLength;
    private int downX, downY;

    public CatgImageView(Context context) {
        super(context);
        initSizes();
    }

    public CatgImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initSizes();
    }

    public CatgImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSizes();
    }

    private void initSizes() {
        clickUnuseLength = CatgConfig.CLICK_UNUSE_LEN;
        // CLICK_UNUSE_LEN is copied at construction, so CatgConfig.initData must already have run.
        // The system slop is widened by half, e.g. 24 becomes 36.
        touchSlop = ViewConfiguration.get(APP.getAppContext()).getScaledTouchSlop() * 3 / 2;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handle=true;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int)event.getX();
                downY = (int)event.getY();
                if(downX>clickUnuseLength && downX<getWidth()-clickUnuseLength && downY>clickUnuseLength && downY<getHeight()-clickUnuseLength){

                }else{
                    // Returning false on ACTION_DOWN means this view gets no further events from
                    // that gesture, so no click can follow.
                    handle=false;
                }
                break;
            case MotionEvent.ACTION_UP:

                float moveX = event.getX();
                float moveY = event.getY();
                // Compares only against the down position, so a drag that comes back near its
                // start still counts as a tap.
                if (Math.abs(moveX - downX) < touchSlop && Math.abs(moveY - downY) < touchSlop) {

                    if(moveX>clickUnuseLength && moveX<getWidth()-clickUnuseLength && moveY>clickUnuseLength && moveY<getHeight()-clickUnuseLength){
                        performClick();
                    }else{
                        handle=false;
                    }
                }else{
                    handle=false;
                }

                break;
            default:
                // Other actions, such as moves, get the default handling.
                handle = super.onTouchEvent(event);
                break;
        }

        return handle;
    }
}
