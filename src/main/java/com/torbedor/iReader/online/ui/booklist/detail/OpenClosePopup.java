/*
 * A popup with two text views, one to open and one to close a switch. Clicks on either are passed
 * to one listener that the caller sets, and a press outside the popup's bounds dismisses it. Each
 * constructor runs the base constructor and then onCreate on the same content view, so both views
 * and their click wiring exist before any setter or getter is used.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.ui.view.widget.base.BasePopupWindow;

public class OpenClosePopup extends BasePopupWindow {

    private TextView openTv, closeTv;

    public TextView getOpenTv() {
        return openTv;
    }

    public TextView getCloseTv() {
        return closeTv;
    }

    public OpenClosePopup(View contentView) {
        super(contentView);
        onCreate(contentView);
    }

    public OpenClosePopup(View contentView, int width, int height) {
        super(contentView, width, height);
        onCreate(contentView);
    }

    public OpenClosePopup(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        onCreate(contentView);
    }

    @Override
    public void onCreate(View view) {
        // The content view must contain both ids, because a missing view comes back null and the
        // setOnClickListener calls below would then throw.
        openTv = (TextView) view.findViewById(R.id.switch_open_tv);
        closeTv = (TextView) view.findViewById(R.id.switch_close_tv);
        // Both views share one internal listener, so the outer listener can only tell them apart
        // through the View it receives, for example by its id.
        openTv.setOnClickListener(internalClickListener);
        closeTv.setOnClickListener(internalClickListener);
    }

    public void setOpenText(String text) {
        openTv.setText(text);
    }

    public void setCloseText(String text) {
        closeTv.setText(text);
    }

    /**
     * Popup被 Dismiss事件，基础弹出框用于作出相应处理
     */
    @Override
    public void dismissWindow(View view, MotionEvent event) {
        // Only ACTION_DOWN events are checked, and only while the popup is showing, so move and up
        // events never dismiss it.
        if (isShowing() && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isTouchOutside((int) event.getX(), (int) event.getY())) {
                dismiss();
            }
        }
    }

    public boolean isTouchOutside(int x, int y) {
        // The edges count as inside. With a width of 300, x = 300 is inside, while x = 301 or x =
        // -1 is outside.
        return y < 0 || x < 0 || y > getHeight() || x > getWidth();
    }

    @Override
    public void setTheme() {

    }

    interface OnSwitchClickListener {
        void onClick(View v);
    }

    /**
     * Stays null until setIOnClickListener is called, and clicks before that are dropped by the
     * null check in internalClickListener.
     */
    private OnSwitchClickListener switchClickListener;

    public void setIOnClickListener(OnSwitchClickListener listener) {
        switchClickListener = listener;
    }

    private View.OnClickListener internalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (switchClickListener != null) {
                switchClickListener.onClick(v);
            }
        }
    };
}
