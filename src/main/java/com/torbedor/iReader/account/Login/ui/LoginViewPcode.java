/*
 * Builds a phone-and-code login form in code: a phone field, a code field with a get-code button
 * beside it, a hidden voice-code link, a login button and an agreement line. Get-code and
 * voice-code clicks pass the trimmed phone number to the PcodeListener with SEND_TYPE_SMS or
 * SEND_TYPE_PHONE. The caller reports the result back through setGetCode, which starts or clears
 * the button's countdown kept in countDown. submitLogin sends the phone number and trimmed code to
 * the LoginListener as LoginType.Phone. The listeners and presenter are set after construction;
 * any left null makes its click do nothing.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.SmsCodeRequest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.LoginPresenter;
import com.torbedor.iReader.ui.view.DeleteEditText;
import com.vellelor.xincao.midu.R;

/**
 * Phone number and verification code: asks for a code, then submits both as a phone login.
 */
public class LoginViewPcode extends LinearLayout {

    private DeleteEditText phoneEdit;
    private DeleteEditText codeEdit;
    private Button getCodeButton;
    private Button submitButton;
    private TextView codeFailView;
    private TextView agreementView;
    private LoginListener loginListener;
    private PcodeListener pcodeListener;
    private LoginPresenter presenter;
    /**
     * The running resend countdown, if any; setGetCode cancels it before starting another so that
     * two timers never write the button label.
     */
    private CountDownTimer countDown;

    public LoginViewPcode(Context context) {
        this(context, null);
    }

    public LoginViewPcode(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = Util.dipToPixel2(24);
        setPadding(pad, pad, pad, 0);

        phoneEdit = new DeleteEditText(context);
        phoneEdit.setHint("输入手机号");
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        // Capped at 11 characters.
        phoneEdit.setMaxLength(11);
        addView(phoneEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout codeRow = new LinearLayout(context);
        codeEdit = new DeleteEditText(context);
        codeEdit.setHint("输入验证码");
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Capped at 6 characters.
        codeEdit.setMaxLength(6);
        // Width 0 with weight 1 gives the code field all the row width the button leaves over.
        codeRow.addView(codeEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        getCodeButton = new Button(context);
        getCodeButton.setText("获取验证码");
        getCodeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // hasPhoneNum toasts when the phone field is empty, but only when a listener is
                // set, because the null check comes first.
                if (pcodeListener != null && hasPhoneNum()) {
                    pcodeListener.onGetPcode(getPhoneNum(), SmsCodeRequest.SEND_TYPE_SMS);
                }
            }
        });
        codeRow.addView(getCodeButton);
        addView(codeRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        codeFailView = new TextView(context);
        codeFailView.setText("收不到验证码？试试语音验证码");
        codeFailView.setTextColor(0xFFE8554D);
        // Stays hidden until a caller shows it through setCodeFailVisible.
        codeFailView.setVisibility(GONE);
        codeFailView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the get-code button, an empty phone number here is ignored without a
                // toast.
                if (pcodeListener != null && !TextUtils.isEmpty(getPhoneNum())) {
                    pcodeListener.onGetPcode(getPhoneNum(), SmsCodeRequest.SEND_TYPE_PHONE);
                }
            }
        });
        addView(codeFailView);

        submitButton = new Button(context);
        submitButton.setText("登录");
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });
        addView(submitButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        agreementView = new TextView(context);
        agreementView.setGravity(Gravity.CENTER);
        agreementView.setText("登录即同意《使用协议》和《隐私政策》");
        agreementView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens if no presenter was set.
                if (presenter != null) {
                    presenter.onClickUseAgreement();
                }
            }
        });
        addView(agreementView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setPresenter(LoginPresenter presenter) {
        this.presenter = presenter;
    }

    public void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public void setPcodeListener(PcodeListener listener) {
        pcodeListener = listener;
    }

    public String getPhoneNum() {
        return phoneEdit.getText().toString().trim();
    }

    public void setPhoneNum(String phoneNum) {
        phoneEdit.setText(phoneNum);
    }

    public void disableNameEdit() {
        // Same as setNameEditable(false); the phone field greys out and takes no input.
        setNameEditable(false);
    }

    public void setNameEditable(boolean editable) {
        // A disabled field still keeps its text, so getPhoneNum keeps returning it.
        phoneEdit.setEnabled(editable);
    }

    public void setSubmitName(String name) {
        // Changes only the label; the click still goes through submitLogin.
        submitButton.setText(name);
    }

    public void setSMSCode(String code) {
        // Fills the code field; the user still has to press login or the caller has to call
        // submitLogin.
        codeEdit.setText(code);
    }

    /** Whether a phone number is typed; tells the user to type one when not. */
    private boolean hasPhoneNum() {
        // Checks the trimmed text, so a field holding only spaces counts as empty.
        if (TextUtils.isEmpty(getPhoneNum())) {
            APP.showToast(R.string.login_phone_empty);
            return false;
        }
        return true;
    }

    /**
     * show: a code was sent and msg holds the seconds until another may be asked, counted down on
     * the button; else the button shows its label again, enabled or not, and msg, when there is
     * one, tells why no code was sent.
     */
    public void setGetCode(boolean show, boolean enable, String msg) {
        // Any earlier countdown is stopped first, so a second call, whether it succeeded or
        // failed, takes over the button.
        if (countDown != null) {
            countDown.cancel();
            countDown = null;
        }
        int seconds = 0;
        try {
            // msg doubles as the wait in seconds. A null or non-numeric msg throws here and leaves
            // seconds at 0.
            seconds = Integer.parseInt(msg);
        } catch (NumberFormatException e) {
            // no countdown
        }
        // Example: show true and msg "60" disables the button and runs a 60000 ms timer that ticks
        // every second. With show true and msg "0" or "busy", it falls to the else branch with no
        // toast.
        if (show && seconds > 0) {
            getCodeButton.setEnabled(false);
            // seconds * 1000L is computed in long, so a large wait cannot overflow int.
            countDown = new CountDownTimer(seconds * 1000L, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division: 30500 ms left shows 30.
                    getCodeButton.setText((millisUntilFinished / 1000) + "秒");
                }

                @Override
                public void onFinish() {
                    getCodeButton.setText("重新获取");
                    // When the countdown ends, the button is re-enabled whatever enable was
                    // passed.
                    getCodeButton.setEnabled(true);
                }
            }.start();
        } else {
            getCodeButton.setText("获取验证码");
            getCodeButton.setEnabled(enable);
            // Only a failure (show false) with a non-empty msg toasts it. That includes a numeric
            // msg such as "60", which is toasted as text.
            if (!show && !TextUtils.isEmpty(msg)) {
                APP.showToast(msg);
            }
        }
    }

    public void submitLogin() {
        // The code is trimmed; the phone number is trimmed inside getPhoneNum.
        String code = codeEdit.getText().toString().trim();
        // Without a listener, nothing happens and no toast is shown. An empty phone number toasts.
        // An empty code is ignored without a message.
        if (loginListener != null && hasPhoneNum() && !TextUtils.isEmpty(code)) {
            loginListener.onLogin(LoginType.Phone, getPhoneNum(), code);
        }
    }

    public void setCodeFailVisible(int visibility) {
        // Takes View.VISIBLE, INVISIBLE or GONE.
        codeFailView.setVisibility(visibility);
    }

    public void resetFoucs() {
        (TextUtils.isEmpty(getPhoneNum()) ? phoneEdit : codeEdit).requestFocus();
    }

    public void hideAgreementAndPolicy() {
        // GONE also drops the line from the layout, so the space it took is freed.
        agreementView.setVisibility(GONE);
    }
}
