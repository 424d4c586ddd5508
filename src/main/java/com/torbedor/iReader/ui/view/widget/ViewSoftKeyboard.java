/*
 * Watches the root view's layout passes to judge whether the soft keyboard is up, and clears the
 * edit text's focus when it goes down. onResume or handleBeforeShowSoftInput attach the listener,
 * onPause removes it and hides the keyboard.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 跟踪软键盘的输入框助手：键盘被收起时让输入框失去焦点，页面暂停时收起键盘。
 * 分屏时窗口可见区域不能说明键盘状态，不做跟踪。
 */
public class ViewSoftKeyboard extends View {

    private EditText editText;
    private boolean keyboardShown;
    private boolean inMultiWindow;
    /**
     * Keeps the layout listener from being added or removed twice.
     */
    private boolean listening;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (inMultiWindow) {
                return;
            }
            View root = getRootView();
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            // The keyboard counts as shown when more than a fifth of the root lies below the
            // visible frame: a 2000 px root with the frame ending at 1200 gives 800 > 400, so
            // shown.
            boolean shown = root.getHeight() - visible.bottom > root.getHeight() / 5;
            // Focus is cleared only on the change from shown to hidden.
            if (keyboardShown && !shown && editText != null) {
                editText.clearFocus();
            }
            keyboardShown = shown;
        }
    };

    public ViewSoftKeyboard(Context context) {
        super(context);
    }

    public ViewSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    /** 键盘将要弹出：开始跟踪 */
    public void handleBeforeShowSoftInput() {
        if (!listening) {
            onResume();
        }
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        inMultiWindow = isInMultiWindowMode;
    }

    public void onResume() {
        if (!listening) {
            getRootView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            listening = true;
        }
    }

    public void onPause() {
        if (listening) {
            getRootView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            listening = false;
        }
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        // Reset so the first layout pass after a resume is not read as the keyboard closing.
        keyboardShown = false;
    }
}
