/*
 * Shows the set-password screen: newInstance stores pcodeSid and isForgetPwd as arguments,
 * onAttach creates the presenter, and onCreateView wires the view's submit action to the presenter
 * and logs a show event. Gestures are off and the screen uses its own enter and exit animations.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.account.Login.model.LoginModel;
import com.torbedor.iReader.account.Login.ui.LoginViewSetPwd;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.SetPwdPresenter;

public class LoginSetpwdFragment extends BaseFragment<SetPwdPresenter> {

	/**
	 * Both values go into the arguments Bundle under "pcodeSid" and "isForgetPwd".
	 */
	public static LoginSetpwdFragment newInstance(String pcodeSid, boolean isForgetPwd) {
		LoginSetpwdFragment fragment = new LoginSetpwdFragment();
		Bundle args = new Bundle();
		args.putString("pcodeSid", pcodeSid);
		args.putBoolean("isForgetPwd", isForgetPwd);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setPresenter(new SetPwdPresenter(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.account_main_setpwd, null);
		LoginViewSetPwd setPwdView = (LoginViewSetPwd) view.findViewById(R.id.setpwd);
		setPwdView.setOnClickSubmitPwdListener(submitPwdListener);
		// 1 marks this screen; LoginFragment logs the same event with 2 for its old-password page.
		LoginModel.changePasswordShowEvent(1);
		return view;
	}

	@Override
	public void onNavigationClick(View view) {
		mPresenter.onClickBack();
	}

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle("设置密码");
	}

	private LoginViewSetPwd.SubmitPwdListener submitPwdListener = new LoginViewSetPwd.SubmitPwdListener() {
		@Override
		public void onClickSubmitPwd(String password) {
			mPresenter.onClickChangePwd(password);
		}
	};

	@Override
	protected boolean enableGesture() {
		return false;
	}

	@Override
	protected int onCreateAnimation(boolean enter) {
		// Enter slides in from the bottom; exit uses the options panel animation.
		return enter ? R.anim.push_bottom_in : R.anim.options_panel_exit;
	}

}
