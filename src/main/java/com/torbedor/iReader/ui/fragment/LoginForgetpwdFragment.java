/*
 * Drives the forgot-password form by reusing LoginViewPcode with a submit label and without the
 * agreement and policy row. The view's login and code-request callbacks are routed to
 * ForgetPwdPresenter, and the presenter's results come back through the public show and autoFill
 * methods. The presenter is created in onAttach, so mPresenter is null before the fragment
 * attaches.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.account.Login.ui.LoginListener;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.account.Login.ui.PcodeListener;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ForgetPwdPresenter;

public class LoginForgetpwdFragment extends BaseFragment<ForgetPwdPresenter> {

    private View rootView;
    private LoginViewPcode loginView;

    public LoginForgetpwdFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new presenter is created on every attach rather than once in the constructor.
        setPresenter(new ForgetPwdPresenter(this));
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.account_forgetpwd, null);
        loginView = (LoginViewPcode) rootView.findViewById(R.id.login_view);
        loginView.setLoginListener(loginListener);
        loginView.setPcodeListener(pcodeListener);
        loginView.setSubmitName("提交");
        loginView.hideAgreementAndPolicy();
        return rootView;
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle("忘记密码");
    }

    @Override
    public void onNavigationClick(View view) {
        mPresenter.onClickBack();
    }

    /**
     * Fills in the received code, updates the get-code state with an empty message, then submits
     * at once. That submission reaches loginListener and so the presenter's submit.
     */
    public void autoFillPcode(String pcode) {
        loginView.setSMSCode(pcode);
        loginView.setGetCode(false, true, "");
        loginView.submitLogin();
    }

    public void showGetPcodeFaileView() {
        loginView.setCodeFailVisible(View.VISIBLE);
    }

    public void showGetPcodeMsg(boolean canresend, boolean resend, String msg) {
        loginView.setGetCode(canresend, resend, msg);
    }

    /**
     * Every submission is sent as LoginType.Forget, whatever type the view reports.
     */
    private LoginListener loginListener = new LoginListener() {
        @Override
        public void onLogin(LoginType type, String name, String pw) {
            // 忘记密码
            mPresenter.onClickSubimt(LoginType.Forget, name, pw);
        }

    };

    private PcodeListener pcodeListener = new PcodeListener() {
        @Override
        public void onGetPcode(String user, int codetype) {
            // The user and code type are forwarded with the constant "1" as the third argument.
            mPresenter.onClickGetPcode(user, codetype, "1");
        }
    };


    @Override
    protected int onCreateAnimation(boolean enter) {
        // Enter slides in from the bottom, exit uses the options-panel exit animation, and
        // enableGesture returning false turns gesture handling off for this screen.
        return enter ? R.anim.push_bottom_in : R.anim.options_panel_exit;
    }

    @Override
    protected boolean enableGesture() {
        return false;
    }
}
