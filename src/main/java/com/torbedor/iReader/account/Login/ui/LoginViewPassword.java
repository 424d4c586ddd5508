/*
 * Builds a login form in code: an account-name field, a masked password field capped at 20
 * characters, a login button and a right-aligned forgot-password link, stacked vertically. The
 * login button reads both fields and calls the LoginListener with LoginType.TorbedorId. The link
 * calls the ForgetPwdListener. Both listeners are set after construction, and until then their
 * clicks do nothing.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DeleteEditText;

/**
 * Account name (or phone) and password, with the way to a forgotten password.
 */
public class LoginViewPassword extends LinearLayout {

    private DeleteEditText nameEdit;
    private DeleteEditText pwdEdit;
    private LoginListener loginListener;
    private ForgetPwdListener forgetListener;

    public LoginViewPassword(Context context) {
        this(context, null);
    }

    public LoginViewPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 24dp of padding on the left, top and right, and none at the bottom, so whatever follows
        // below sits flush.
        int pad = Util.dipToPixel2(24);
        setPadding(pad, pad, pad, 0);

        nameEdit = new DeleteEditText(context);
        nameEdit.setHint("手机号/用户名");
        addView(nameEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        pwdEdit = new DeleteEditText(context);
        pwdEdit.setHint("输入密码");
        pwdEdit.setMaxLength(20);
        pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(pwdEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Button submit = new Button(context);
        submit.setText("登录");
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, so "  alice " is sent as "alice".
                String name = nameEdit.getText().toString().trim();
                // The password is not trimmed, so leading or trailing spaces stay part of it.
                String pwd = pwdEdit.getText().toString();
                // A click with either field empty, or with no listener, is ignored without any
                // message.
                if (loginListener != null && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(pwd)) {
                    loginListener.onLogin(LoginType.TorbedorId, name, pwd);
                }
            }
        });
        addView(submit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView forget = new TextView(context);
        forget.setText("忘记密码");
        forget.setGravity(Gravity.END);
        forget.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forgetListener != null) {
                    forgetListener.onClickForget();
                }
            }
        });
        addView(forget, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public void setForgetPasswordListener(ForgetPwdListener listener) {
        forgetListener = listener;
    }

    public void setPhoneNum(String phoneNum) {
        // Prefills the name field; the user can still edit it.
        nameEdit.setText(phoneNum);
    }
}
