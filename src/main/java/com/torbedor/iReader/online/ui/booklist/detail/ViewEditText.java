/*
 * Forwards each text change to the listener, passing itself along so that one listener can tell
 * apart many fields.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 编辑书籍推荐语的输入框，文字每次变化都交给 setListener 设置的监听（null 时不通知）
 */
public class ViewEditText extends EditText {

    private BookListDetailAdapter.TextChangeListener listener;

    public ViewEditText(Context context) {
        super(context);
        init();
    }

    public ViewEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This fires on every change, including changes made through setText.
                if (listener != null) {
                    listener.callTextChange(ViewEditText.this, s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setListener(BookListDetailAdapter.TextChangeListener listener) {
        this.listener = listener;
    }
}
