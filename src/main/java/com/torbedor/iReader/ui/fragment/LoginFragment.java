/*
 * Hosts several account screens in one fragment: phone-code or password login, password change,
 * phone binding and new-device verification. Whichever show method runs inflates its layout into
 * the shared account_stub, wires the sub-views, and sends their events through the listener fields
 * to mPresenter. A ViewStub inflates only once, so only one of showLoginView, showChangePwdView or
 * showBindPhoneView (which the two new-device methods call) can run per created view. Fields such
 * as pcodeView, contentPager and currentTab are shared between the screen builders and the public
 * update methods like autoFillPcode and showGetPcodeMsg.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Login.model.LoginModel;
import com.torbedor.iReader.account.Login.ui.ChangePwdWithPhoneListener;
import com.torbedor.iReader.account.Login.ui.ForgetPwdListener;
import com.torbedor.iReader.account.Login.ui.LoginListener;
import com.torbedor.iReader.account.Login.ui.LoginViewChangePwdByPwd;
import com.torbedor.iReader.account.Login.ui.LoginViewPassword;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.account.Login.ui.OnUiPlatformClickListener;
import com.torbedor.iReader.account.Login.ui.PcodeListener;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.tools.PhoneNumberUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoginPresenter;

import java.util.ArrayList;

public class LoginFragment extends BaseFragment<LoginPresenter> {

	/**
	 * Kept from onCreateView so the show methods, which run later, can find the stub and the views
	 * it inflates.
	 */
	private View rootView;
	private ZYViewPager contentPager;
	/**
	 * Tab indices match the order views are added to the pager: the code view at 0, the second
	 * view at 1.
	 */
	public static final int TAB_QUICK_LOGIN_BY_PHONE = 0;
	public static final int TAB_ACCOUNT_PWD_LOGIN = 1;
	/**
	 * Updated only by the switch link on the login screen; page restores and the change-password
	 * screen leave it alone, and it starts at 0.
	 */
	private int currentTab;
	/**
	 * Stays false until a new-device screen is shown; enableGesture reports it.
	 */
	private boolean gestureEnabled = false;

	private LoginViewPcode pcodeView;
	private LoginViewPassword passwordView;
	private LoginViewChangePwdByPwd changePwdView;
	private TextView switchLoginTypeView;
	private LinearLayout bottomLayout;
	private RelativeLayout threePlatformLayout;

	private ImageView weixinIcon;
	private ImageView sinaIcon;
	private ImageView qqIcon;

	/**
	 * Copies the caller's entries into a fresh Bundle, so later edits to the caller's Bundle do
	 * not reach these arguments; with null args no arguments are set.
	 */
	public static LoginFragment newInstance(Bundle args) {
		LoginFragment fragment = new LoginFragment();
		if (args != null) {
			Bundle bundle = new Bundle();
			bundle.putAll(args);
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Created on attach, before any view exists, so mPresenter is ready when the listener
		// fields call it on user action.
		setPresenter(new LoginPresenter(this));
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent, which the lint suppression allows; the show methods later
		// fill the stub inside this root.
		rootView = inflater.inflate(R.layout.account_main, null);
		return rootView;
	}

	@Override
	public void onNavigationClick(View view) {
		mPresenter.onClickBack();
	}

	/**
	 * Builds a two-page pager (code login, password login), the third-party icons and the
	 * agreement links, then applies the bottom-layout rule for tab 0.
	 */
	public void showLoginView() {
		mToolbar.setTitle(R.string.login_with_pcode);
		ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
		stub.setLayoutResource(R.layout.account_main_login);
		stub.inflate();
		stub.requestFocus();

		pcodeView = new LoginViewPcode(getActivity());
		pcodeView.setPresenter(mPresenter);
		passwordView = new LoginViewPassword(getActivity());
		contentPager = (ZYViewPager) rootView.findViewById(R.id.login_content);
		// Pages are changed from code, by the switch link's setCurrentItem calls.
		contentPager.setCanScroll(false);
		ArrayList<View> viewList = new ArrayList<View>();
		viewList.add(pcodeView);
		viewList.add(passwordView);
		contentPager.setAdapter(new ViewListPagerAdapter(viewList));

		weixinIcon = (ImageView) rootView.findViewById(R.id.account_block_threeplatform_weixin);
		sinaIcon = (ImageView) rootView.findViewById(R.id.account_block_threeplatform_sina_weibo);
		qqIcon = (ImageView) rootView.findViewById(R.id.account_block_threeplatform_tencent_qq);


		// All three icons share one listener, which tells them apart by identity.
		weixinIcon.setOnClickListener(platformClickListener);
		sinaIcon.setOnClickListener(platformClickListener);
		qqIcon.setOnClickListener(platformClickListener);
		switchLoginTypeView = (TextView) rootView.findViewById(R.id.account_main_switchlogintype);
		pcodeView.setLoginListener(loginListener);
		pcodeView.setPcodeListener(pcodeListener);
		passwordView.setLoginListener(loginListener);
		passwordView.setForgetPasswordListener(forgetPasswordListener);
		switchLoginTypeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between the two tabs: on item 0 it picks 1, on any other item it picks 0.
				currentTab = (contentPager.getCurrentItem() == TAB_QUICK_LOGIN_BY_PHONE ? 1 : 0);
				contentPager.setCurrentItem(currentTab, true);
				// Carries the number typed on the code page into the password page, so the user
				// need not type it twice.
				if (pcodeView != null) {
					String phoneNum = pcodeView.getPhoneNum();
					autoFillPhoneNum(phoneNum);
				}
				// The bottom layout rule depends on the tab, so it is reapplied after each switch.
				highlightUserAgreementAndPolicy();
				LoginModel.loginShowEvent(currentTab);
			}
		});
		// true selects the login texts in PageChangeListener.
		contentPager.setOnPageChangeListener(new PageChangeListener(true));
		// Matches the pager's first page (0), whose link offers the other mode; the show event is
		// logged for that tab.
		switchLoginTypeView.setText("账号密码登录");
		LoginModel.loginShowEvent(TAB_QUICK_LOGIN_BY_PHONE);


		bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottom_layout);
		threePlatformLayout = (RelativeLayout) rootView.findViewById(R.id.threeplatform_layout);
		TextView useAgreement = (TextView) rootView.findViewById(R.id.useAgreement);
		// setFlags replaces every paint flag, clearing anti-aliasing, so it is turned back on
		// after.
		useAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		useAgreement.getPaint().setAntiAlias(true);

		TextView privacyPolicy = (TextView) rootView.findViewById(R.id.privacyPolicy);
		privacyPolicy.getPaint().setFlags( Paint.UNDERLINE_TEXT_FLAG );
		privacyPolicy.getPaint().setAntiAlias(true);


		useAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The event carries the tab the user was on when tapping.
				LoginModel.agreementClickEvent(currentTab);
				mPresenter.onClickUseAgreement();
			}
		});

		privacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginModel.privacyClickEvent(currentTab);
				mPresenter.onClickPrivacyPolicy();
			}
		});

		highlightUserAgreementAndPolicy();
	}

	/**
	 * Chooses what the bottom of the screen shows for currentTab; values other than 0 and 1 change
	 * nothing. When the channel check passes, tab 0 hides the bottom layout and pins the platform
	 * block to the parent bottom with a 23dp margin. Tab 1 only toggles visibility, so a rule
	 * added earlier stays in place.
	 */
	public void highlightUserAgreementAndPolicy(){
		switch (currentTab){
			case 0:
				if (LoginModel.checkChannelSupport()){
					bottomLayout.setVisibility(View.GONE);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) threePlatformLayout.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.bottomMargin = Util.dipToPixel2(getActivity(),23);
					threePlatformLayout.setLayoutParams(params);
				}else {
					bottomLayout.setVisibility(View.VISIBLE);
				}
				break;
			case 1:
				if (LoginModel.checkChannelSupport()){
					bottomLayout.setVisibility(View.GONE);
				}else {
					bottomLayout.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	/**
	 * Fills the code page with the device number only if one is found, the code view exists and
	 * its field is still empty, so typed input is never overwritten.
	 */
	public void setDevicePhoneNumber() {
		String phoneNumber = PhoneNumberUtil.getPhoneNumber(getActivity());
		if (!TextUtils.isEmpty(phoneNumber) && pcodeView != null && TextUtils.isEmpty(pcodeView.getPhoneNum())) {
			pcodeView.setPhoneNum(phoneNumber);
		}
	}

	/**
	 * Page 0 verifies by code for the given phone, page 1 changes the password using the old one.
	 * Switching here does not touch currentTab or log show events.
	 */
	public void showChangePwdView(String phoneNum) {
		mToolbar.setTitle("修改密码");
		ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
		stub.setLayoutResource(R.layout.account_main_changepwd);
		stub.inflate();
		stub.requestFocus();

		pcodeView = new LoginViewPcode(getActivity());
		changePwdView = new LoginViewChangePwdByPwd(getActivity());
		contentPager = (ZYViewPager) rootView.findViewById(R.id.login_content);
		contentPager.setCanScroll(false);
		ArrayList<View> viewList = new ArrayList<View>();
		viewList.add(pcodeView);
		viewList.add(changePwdView);
		contentPager.setAdapter(new ViewListPagerAdapter(viewList));

		switchLoginTypeView = (TextView) rootView.findViewById(R.id.account_main_switchlogintype);
		pcodeView.setPhoneNum(phoneNum);
		// The phone is supplied by the caller, so the user cannot edit it.
		pcodeView.disableNameEdit();
		pcodeView.setLoginListener(loginListener);
		pcodeView.setPcodeListener(pcodeListener);
		changePwdView.setListener(changePwdListener);

		switchLoginTypeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contentPager.setCurrentItem(contentPager.getCurrentItem() == TAB_QUICK_LOGIN_BY_PHONE ? 1 : 0, true);
			}
		});
		// false selects the password-change texts in PageChangeListener.
		contentPager.setOnPageChangeListener(new PageChangeListener(false));
		switchLoginTypeView.setText("通过验证原密码修改");
	}

	/**
	 * The bind layout holds the code view directly, with no pager, so contentPager stays null here
	 * and the null-guarded pager code is skipped. The tip fields are looked up here for the
	 * new-device variants to use.
	 */
	public void showBindPhoneView() {
		mToolbar.setTitle(getResources().getString(R.string.account_phone_bind));
		ViewStub stub = (ViewStub) rootView.findViewById(R.id.account_stub);
		stub.setLayoutResource(R.layout.account_main_bindphone);
		stub.inflate();

		pcodeView = (LoginViewPcode) rootView.findViewById(R.id.login_pcode);
		pcodeView.setLoginListener(loginListener);
		pcodeView.setPcodeListener(pcodeListener);
		pcodeView.setSubmitName(getResources().getString(R.string.btn_ok));
		newDeviceTip = (TextView) rootView.findViewById(R.id.login_new_divice_tip);
		newDeviceVerifyTip = (TextView) rootView.findViewById(R.id.login_new_divice_verify_tip);
		phoneLostTip = (TextView) rootView.findViewById(R.id.login_phone_lost);
	}

	/**
	 * Builds on the bind screen, then retitles it, locks the phone field (null becomes ""), shows
	 * the tips and lost-phone link, enables gestures and logs a show event.
	 */
	public void showNewDeviceVerifyView(String phoneNum) {
		showBindPhoneView();
		mToolbar.setTitle(getResources().getString(R.string.account_phone_identify));
		pcodeView.setPhoneNum(TextUtils.isEmpty(phoneNum) ? "" : phoneNum);
		pcodeView.setNameEditable(false);
		gestureEnabled = true;
		newDeviceTip.setVisibility(View.VISIBLE);
		newDeviceVerifyTip.setVisibility(View.VISIBLE);
		newDeviceVerifyTip.setText(getResources().getString(R.string.account_safe_identify_tip));
		phoneLostTip.setVisibility(View.VISIBLE);
		phoneLostTip.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPresenter.jumpUnBindPhonePage();
			}
		});
		EventMapData event = new EventMapData();
		event.page_type = "account_code";
		event.page_name = "验证码校验账号";
		event.cli_res_type = "show";
		Util.showEvent(event);
	}

	/**
	 * Same as the verify screen but leaves the phone editable and the lost-phone link hidden.
	 */
	public void showNewDeviceBindPhone() {
		showBindPhoneView();
		newDeviceTip.setVisibility(View.VISIBLE);
		newDeviceVerifyTip.setVisibility(View.VISIBLE);
		newDeviceVerifyTip.setText(getResources().getString(R.string.account_safe_bind_tip));
		gestureEnabled = true;
		EventMapData event = new EventMapData();
		event.page_type = "account_phone";
		event.page_name = "手机号校验账号";
		event.cli_res_type = "show";
		Util.showEvent(event);
	}

	/**
	 * Set only by showBindPhoneView; they stay null on the other screens.
	 */
	private TextView newDeviceTip;
	private TextView newDeviceVerifyTip;
	private TextView phoneLostTip;

	/**
	 * Does nothing on screens with no password view.
	 */
	public void autoFillPhoneNum(String phoneNum) {
		if (passwordView != null) {
			passwordView.setPhoneNum(phoneNum);
		}
	}

	/**
	 * Fills the received code, updates the get-code control (show false, enable true, empty
	 * message) and submits at once, which reaches onClickSubimt through loginListener. Needs a
	 * show method to have set pcodeView.
	 */
	public void autoFillPcode(String pcode) {
		pcodeView.setSMSCode(pcode);
		pcodeView.setGetCode(false, true, "");
		pcodeView.submitLogin();
	}

	/**
	 * In channels where the check passes, the pager is set to 260dp tall so the failure notice
	 * fits; the cast expects the pager's parent to be a LinearLayout.
	 */
	public void showGetPcodeFaileView() {
		pcodeView.setCodeFailVisible(View.VISIBLE);
		if (LoginModel.checkChannelSupport() && contentPager!=null){
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentPager.getLayoutParams();
			params.height = Util.dipToPixel2(260);
			contentPager.setLayoutParams(params);
		}
	}

	public void showGetPcodeMsg(boolean show, boolean enable, String msg) {
		pcodeView.setGetCode(show, enable, msg);
	}

	@Override
	public boolean onBackPress() {
		return mPresenter.onBackPress();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (contentPager != null) {
			// Saved under "index" and read back in onViewStateRestored.
			outState.putInt("index", contentPager.getCurrentItem());
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Works only if a show method has already set contentPager; a missing key gives 0.
		// currentTab is not restored.
		if (savedInstanceState != null && contentPager != null) {
			contentPager.setCurrentItem(savedInstanceState.getInt("index"), false);
		}
	}

	@Override
	protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Takes the "phone" extra whatever the request or result code, and only when a password
		// view exists.
		if (data != null && passwordView != null) {
			passwordView.setPhoneNum(data.getStringExtra("phone"));
		}
	}

	@Override
	protected boolean enableGesture() {
		return gestureEnabled;
	}

	/**
	 * Keeps the switch link and toolbar in step with the selected page; isLoginPage picks the
	 * login texts or the password-change texts.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		private boolean isLoginPage;

		public PageChangeListener(boolean isLogin) {
			this.isLoginPage = isLogin;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			if (isLoginPage) {
				// The link names the other mode and the toolbar names the current one.
				switchLoginTypeView.setText(position == 0 ? "账号密码登录" : getResources().getString(R.string.login_with_pcode));
				mToolbar.setTitle(position == 0 ? (getResources().getString(R.string.login_with_pcode)) : "账号密码登录");
				if (position == 0) {
					// Called when returning to the code page.
					pcodeView.resetFoucs();
				}
			} else {
				switchLoginTypeView.setText(position == 0 ? "通过验证原密码修改" : "手机号找回密码");
				if (position == 1){
					// 2 marks this page; LoginSetpwdFragment logs the same event with 1.
					LoginModel.changePasswordShowEvent(2);
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

	}

	/**
	 * Pages over a fixed list of views; instantiateItem adds the view itself and returns it as the
	 * key, so isViewFromObject compares identity.
	 */
	private class ViewListPagerAdapter extends PagerAdapter {

		private ArrayList<View> viewList;

		public ViewListPagerAdapter(ArrayList<View> viewList) {
			this.viewList = viewList;
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = viewList.get(position);
			container.addView(v);
			return v;
		}

	}

	private LoginListener loginListener = new LoginListener() {

		@Override
		public void onLogin(LoginType type, String userName, String pwdOrPcode) {
			// Forwards type, name and password or code, with an empty string as the fourth
			// argument.
			mPresenter.onClickSubimt(type, userName, pwdOrPcode, "");
		}
	};

	private ForgetPwdListener forgetPasswordListener = new ForgetPwdListener() {

		@Override
		public void onClickForget() {
			mPresenter.onClickForget();
		}
	};

	private PcodeListener pcodeListener = new PcodeListener() {

		@Override
		public void onGetPcode(String phoneNum, int type) {
			mPresenter.onClickGetPcode(phoneNum, type);
		}
	};

	private View.OnClickListener platformClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Views other than the three icons are ignored.
			if (v == weixinIcon) {
				mPresenter.onClickPlatform(OnUiPlatformClickListener.Platform.weixin);
			} else if(v== qqIcon){
				mPresenter.onClickPlatform(OnUiPlatformClickListener.Platform.qq);
			} else if(v == sinaIcon){
				mPresenter.onClickPlatform(OnUiPlatformClickListener.Platform.sina);
			}
		}
	};

	private ChangePwdWithPhoneListener changePwdListener = new ChangePwdWithPhoneListener() {

		@Override
		public void onChangePWD(String oldPWD, String newPWD) {
			mPresenter.onClickChangePWD(oldPWD, newPWD);
		}
	};

}
