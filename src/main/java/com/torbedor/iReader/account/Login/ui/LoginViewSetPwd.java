/*
 * Builds a form for a new password: a masked field capped at 16 characters and a submit button.
 * The button starts disabled, and a TextWatcher enables it once the field holds at least 6
 * characters. A click passes the untrimmed text to the SubmitPwdListener set through
 * setOnClickSubmitPwdListener.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DeleteEditText;

/**
 * A new password, 6 to 16 letters and digits, submitted after a verified code.
 */
public class LoginViewSetPwd extends LinearLayout {

    private final DeleteEditText pwdEdit;
    private final Button submitButton;
    private SubmitPwdListener submitListener;

    public LoginViewSetPwd(Context context) {
        this(context, null);
    }

    public LoginViewSetPwd(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = Util.dipToPixel2(24);
        setPadding(pad, pad, pad, 0);
        pwdEdit = new DeleteEditText(context);
        pwdEdit.setHint("输入新密码（6-16位字母数字）");
        // 16 is the upper bound of the 6-to-16 range in the hint; the lower bound is enforced by
        // the watcher below.
        pwdEdit.setMaxLength(16);
        pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(pwdEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        submitButton = new Button(context);
        submitButton.setText("提交");
        // Disabled until the watcher first sees 6 or more characters.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length is the only check made before the text is handed over; spaces are kept.
                if (submitListener != null) {
                    submitListener.onClickSubmitPwd(pwdEdit.getText().toString());
                }
            }
        });
        addView(submitButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit. With 5 characters the button is disabled, and with 6 it
                // is enabled; deleting back to 5 disables it again.
                submitButton.setEnabled(s.length() >= 6);
            }
        });
    }

    public void setOnClickSubmitPwdListener(SubmitPwdListener listener) {
        submitListener = listener;
    }

    /**
     * Receives the typed password when the enabled submit button is clicked.
     */
    public interface SubmitPwdListener {
        void onClickSubmitPwd(String password);
    }
}
