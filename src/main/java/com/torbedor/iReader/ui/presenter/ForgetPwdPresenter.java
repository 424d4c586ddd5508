/*
 * Presenter for the forgot-password screen. It passes the fragment's code requests and submits to
 * a LoginModel it builds, and turns the model's callbacks into view updates, each guarded by
 * isViewAttached. The constructor registers a broadcast receiver for the login-finish and
 * password-change actions with this presenter as its LoginFinishListener, and onDestroy
 * unregisters it, so the two must stay paired. lastPhoneNum and unregisteredPhones link
 * onClickGetPcode, onGetPcodeFail and onClickSubimt: a number the server reports as unregistered
 * is remembered, and later submits for that number are sent as phone logins.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.Login.model.LoginModel;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;

public class ForgetPwdPresenter extends FragmentPresenter<LoginForgetpwdFragment> implements LoginBroadReceiver.LoginFinishListener, LoginModel.GetPcodeListener, LoginModel.LoadingListener, LoginModel.LoginListener {

    /**
     * Created once in the constructor from the fragment's activity; all three model listeners
     * point back here, so every request result returns through this presenter.
     */
    private final LoginModel loginModel;
    /**
     * Built with this presenter as its finish listener and registered for the presenter's whole
     * life; onDestroy releases it.
     */
    private LoginBroadReceiver loginReceiver;
    //本次获取验证码的手机号码
    private String lastPhoneNum;
    //未注册手机
    private ArrayList<String> unregisteredPhones;

    public ForgetPwdPresenter(LoginForgetpwdFragment view) {
        super(view);
        // The view must already have an activity at this point, because the model is given it
        // directly.
        loginModel = new LoginModel(view.getActivity());
        loginModel.setOnGetPcodeListener(this);
        loginModel.setOnLoadingListener(this);
        loginModel.setOnLoginListener(this);
        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        filter.addAction("MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
        // Priority 2 is lower than the 3 that LoginPresenter gives the same login-finish action.
        filter.setPriority(2);
        ActionManager.registerBroadcastReceiver(loginReceiver, filter);
    }

    public void onClickBack() {
        getView().getActivity().onBackPressed();
    }

    /**
     * Every submit sets the model flag to 1, as onClickGetPcode does. If the typed name was
     * earlier marked unregistered by onGetPcodeFail, the caller's type is replaced with Phone; for
     * example, a code request for number N fails as unregistered, and a later submit of N goes out
     * as LoginType.Phone whatever type the view passed.
     */
    public void onClickSubimt(LoginType type, String name , String password){
        loginModel.setFlag(1);
        if (unregisteredPhones != null && unregisteredPhones.contains(name)){
            type = LoginType.Phone;
        }
        loginModel.torbedorLogin(type,name, password, "");
    }

    public void onClickGetPcode(String phonenum, int sendType, String flag) {
        loginModel.setFlag(1);
        loginModel.getPcode(phonenum, sendType, flag);
        // Kept so that onGetPcodeFail and the retry dialog's OK button can refer to the number of
        // the latest code request.
        lastPhoneNum = phonenum;
    }

    @Override
    public void showProgressDialog(String msg) {
        if (isViewAttached()) {
            getView().showProgressDialog(msg);
        }
    }

    @Override
    public void hideProgressDialog() {
        if (isViewAttached()) {
            getView().hideProgressDialog();
        }
    }

    @Override
    public void onGetPcode(String code) {
        if (isViewAttached()) {
            getView().autoFillPcode(code);
        }
    }

    @Override
    public void onGetPcodeFail(int errNum) {
        if (isViewAttached()) {
            // Unregistered case: the number is added once (the contains check stops duplicates),
            // then a two-button dialog is shown, but only when the host activity is an
            // ActivityBase.
            if (errNum == 30023) {//未注册
                if (unregisteredPhones == null) {
                    unregisteredPhones = new ArrayList<>();
                }

                if (!unregisteredPhones.contains(lastPhoneNum)) {
                    unregisteredPhones.add(lastPhoneNum);
                }

                if (getView().getActivity() instanceof ActivityBase) {
                    ((ActivityBase) getView().getActivity()).setDialogEventListener(new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int code, Object object) {
                            boolean isBtnOkClick = code == 11;
                            if (isBtnOkClick) {
                                loginModel.getPcode(lastPhoneNum, 0, "1");
                            }
                        }
                    }, null);

                    // Dialog request for the activity handler: what selects the button dialog,
                    // arg1 is the button-label array, and obj holds the title and body strings.
                    Message msg = new Message();
                    String[] result = new String[2];
                    result[0] = APP.getString(R.string.phone_number_not_register);
                    result[1] = APP.getString(R.string.phone_number_not_register_tip);
                    msg.what = ActivityBase.MSG_SHOW_DIALOG_BUTTONS;
                    msg.arg1 = R.array.alert_btn_d;
                    msg.arg2 = 0;
                    msg.obj = result;
                    ((ActivityBase) getView().getActivity()).getHandler().sendMessage(msg);
                }

            } else {
                if (isViewAttached()) {
                    // Any other error code only shows the generic code-failure view.
                    getView().showGetPcodeFaileView();
                }
            }
        }
    }

    @Override
    public void onGetPcoding(boolean success, boolean isTime, String msg) {
        if (isViewAttached()) {
            getView().showGetPcodeMsg(success, isTime, msg);
        }
    }

    @Override
    public void onLoginSuccess(boolean kipSetPwd) {
        if (kipSetPwd && isViewAttached()) {
            // Only when the model reports kipSetPwd does the set-password screen open, with the
            // model's code session id and true; LoginPresenter passes false here.
            getView().getCoverFragmentManager().startFragment(LoginSetpwdFragment.newInstance(loginModel.getPcodeSid(), true));
        }
    }

    @Override
    public void onLoginFinish(boolean loginSuccess) {
        if (isViewAttached()) {
            // Closes this fragment through the cover fragment manager on any login finish,
            // whatever the success flag.
            getView().getCoverFragmentManager().finishFragment(getView());
        }
    }

    @Override
    public void onLoginFailed(int errorCode, String msg, String result) {
        // Only 30055 is handled: it opens a new LoginFragment built from the host activity's
        // intent extras; other codes do nothing here.
        switch (errorCode) {
            case 30055:// 手机登录 绑定手机
                if (!isViewAttached()) {
                    break;
                }

                LoginFragment fragment = LoginFragment.newInstance(getView().getActivity().getIntent().getExtras());
                getView().getCoverFragmentManager().startFragment(fragment);
                break;

            default:
                break;
        }
    }

    @Override
    public void onFinish(boolean loginSuccess) {
        if (isViewAttached()) {
            // Returns result code 1 with the model's phone number under "phone", which
            // LoginPresenter.onClickForget requests with code 1; onFinishWithoutAnimation does the
            // same but skips the exit animation.
            Intent it = new Intent();
            it.putExtra("phone", loginModel.getPhoneNum());
            getView().setResult(1, it);
            getView().finish();
        }
    }

    @Override
    public void onFinishWithoutAnimation(boolean loginSuccess) {
        if (isViewAttached()) {
            Intent it = new Intent();
            it.putExtra("phone", loginModel.getPhoneNum());
            getView().setResult(1, it);
            getView().finishWithoutAnimation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and releases the receiver registered in the constructor.
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
    }

}
