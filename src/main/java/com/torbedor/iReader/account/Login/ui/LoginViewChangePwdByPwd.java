/*
 * Compound view for changing a password by entering the old one. It inflates two password fields
 * and a submit button, and keeps the button enabled only while the input passes isInputValid. When
 * submit is clicked or submit() is called, it hands the old and new text to a
 * ChangePwdWithPhoneListener. Focus on either field marks that field's parent as selected.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.view.DeleteEditText;

public class LoginViewChangePwdByPwd extends LinearLayout {

    private DeleteEditText oldPwdEdit;
    private DeleteEditText newPwdEdit;
    private Button submitButton;
    private ChangePwdWithPhoneListener changeListener;
    /**
     * Attached to both fields and rechecks validity after every edit, so the button state follows
     * whichever field changed.
     */
    private TextWatcher pwdTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            if (isInputValid()) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }
        }
    };

    private OnClickListener submitClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Nothing happens if no listener has been set.
            if (v.equals(submitButton)) {
                if (changeListener != null) {
                    changeListener.onChangePWD(oldPwdEdit.getText().toString(), newPwdEdit.getText().toString());
                }
            }

        }
    };

    private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The parent is selected only while the field is enabled and focused, so a disabled
            // field never highlights its container.
            ViewGroup p = ((ViewGroup) v.getParent());
            p.setSelected(v.isEnabled() && hasFocus);
        }
    };


    public LoginViewChangePwdByPwd(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoginViewChangePwdByPwd(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.account_changepwd_bypwd, this);
        oldPwdEdit = (DeleteEditText) findViewById(R.id.account_block_password_change_oldpwd);
        // Length limits given to DeleteEditText: 20 for the old password, 16 for the new one.
        oldPwdEdit.setMaxLength(20);
        oldPwdEdit.setHint("输入原密码");
        newPwdEdit = (DeleteEditText) findViewById(R.id.account_block_password_change_newpwd);
        newPwdEdit.setMaxLength(16);
        newPwdEdit.setHint("输入新密码");
        submitButton = (Button) findViewById(R.id.account_block_password_change_submit);

        newPwdEdit.addTextChangedListener(pwdTextWatcher);
        oldPwdEdit.addTextChangedListener(pwdTextWatcher);
        submitButton.setOnClickListener(submitClickListener);
        oldPwdEdit.setOnFocusChangeListener(focusChangeListener);
        newPwdEdit.setOnFocusChangeListener(focusChangeListener);

        // The submit background comes from the current theme rather than from the layout.
        submitButton.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.login_submit_selector));
    }

    public void setListener(ChangePwdWithPhoneListener listener) {
        changeListener = listener;
    }

    /**
     * Sends the current text without checking isInputValid; only the button's enabled state
     * follows that check.
     */
    public void submit() {
        if (changeListener != null) {
            changeListener.onChangePWD(oldPwdEdit.getText().toString(), newPwdEdit.getText().toString());
        }
    }

    /**
     * The new password needs at least 8 characters and the old one must be non-empty. Example: old
     * "x" with new "abcdefg" (7 characters) is invalid, while new "abcdefgh" (8) makes it valid.
     * Nothing else is checked.
     */
    private boolean isInputValid() {
        String oldPwd = oldPwdEdit.getText().toString();
        String newPwd = newPwdEdit.getText().toString();

        if (TextUtils.isEmpty(newPwd) || newPwd.length() < 8) {
            return false;
        }

        if (TextUtils.isEmpty(oldPwd)) {
            return false;
        }

        return true;
    }
}
