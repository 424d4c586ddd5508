package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Base of the app's popups: a subclass finds its views in onCreate, colours them in setTheme, and
 * decides in dismissWindow which touches close it.
 */
public abstract class BasePopupWindow extends PopupWindow implements View.OnClickListener {

    public BasePopupWindow(View contentView) {
        super(contentView);
        init();
    }

    public BasePopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
        init();
    }

    public BasePopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        init();
    }

    private void init() {
        setOutsideTouchable(true);
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissWindow(v, event);
                return false;
            }
        });
    }

    public static View getLayout(Context context, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    public abstract void onCreate(View contentView);

    public abstract void setTheme();

    /** A touch reached the popup; the subclass dismisses it when the touch calls for that. */
    public abstract void dismissWindow(View view, MotionEvent event);

    @Override
    public void onClick(View v) {
    }
}
