/*
 * Sends one login request for a chosen login type and reports the outcome through
 * AccountLoginCallback. login picks the endpoint and records state, and buildRequestParams builds
 * the form. A CachedHttpClient posts it, and its listener passes the reply to applyLoginResponse.
 * A code-0 reply hands uid and authToken to a BindAccountTask, and the bind result becomes the
 * final onLoginComplete. setOtherParams, setMerged and setAccountLoginCallback must be called
 * before login, because login reads them.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.Map;

import org.json.JSONObject;

public class AccountLoginRequest extends AccountLoginBase {
	/**
	 * Replaced on every login call; only the latest client is kept.
	 */
	private CachedHttpClient request;

	/**
	 * 是否走忘记密码流程
	 */
	private boolean isForgetMode;

	/**
	 * Added after the type-specific fields, so a key here overrides the same key built for the
	 * login type.
	 */
	private Map<String, String> otherParams;

	private AccountLoginCallback loginCallback;

	//登陆请求结果扩展
	private Map<String, String> loginResultOtherParams;

	//合并我的
	private boolean merged;

	/**
	 * Form field names for the phone endpoints use camelCase. TorbedorIdParams and AuthCodeParams
	 * use snake_case names.
	 */
	class PhoneParams {
		/**
		 * 手机号
		 */
		static final String PHONE = "phone";
		/**
		 * 手机验证码或免密登录时的校验码
		 */
		static final String P_CODE = "pCode";
		/**
		 * 设备唯一识别号
		 */
		static final String IMEI = "imei";
		/**
		 * 设备型号
		 */
		static final String DEVICE = "device";
		/**
		 * 渠道定义
		 */
		static final String CHANNEL_ID = "channelId";
		/**
		 * 版本号
		 */
		static final String VERSION_ID = "versionId";
		/**
		 * 显示版本
		 */
		static final String VER = "ver";
		/**
		 * 初始化昵称
		 */
		static final String USER_NAME = "userName";
		/**
		 * 绑定我的
		 */
		static final String IS_BIND_ME = "isBindMe";
		/**
		 * 合并我的
		 */
		static final String IS_MERGE_ME = "isMergeMe";
		/**
		 * 登录校验
		 */
		static final String VERIFY_LOGIN = "verifyLogin";
	}

	/**
	 * The user-name and password endpoint uses these snake_case field names.
	 */
	class TorbedorIdParams {
		/**
		 * 登录账号
		 */
		static final String USER_NAME = "user_name";
		/**
		 * 登录密码
		 */
		static final String PASSWORD = "password";
		/**
		 * imei
		 */
		static final String IMEI = "imei";
		/**
		 * 型号
		 */
		static final String DEVICE = "device";
		/**
		 * 渠道号
		 */
		static final String CHANNEL_ID = "channel_id";
		/**
		 * 版本号
		 */
		static final String VERSION_ID = "version_id";
		/**
		 * 展示版本
		 */
		static final String VER = "ver";
		/**
		 * 是否合并我的
		 */
		static final String IS_MERGEME = "is_mergeme";
	}

	/**
	 * Used for AuthCode logins, where the password argument is sent as auth_code.
	 */
	class AuthCodeParams {
		/**
		 * 登录账号
		 */
		static final String USER_NAME = "user_name";
		/**
		 * 授权码
		 */
		static final String AUTH_CODE = "auth_code";
		/**
		 * imei
		 */
		static final String IMEI = "imei";
		/**
		 * 型号
		 */
		static final String DEVICE = "device";
		/**
		 * 渠道号
		 */
		static final String CHANNEL_ID = "channel_id";
		/**
		 * 版本号
		 */
		static final String VERSION_ID = "version_id";
		/**
		 * 展示版本
		 */
		static final String VER = "ver";
		/**
		 * 是否刷新我的token
		 */
		static final String REFRESH_MYTOKEN = "refresh_mytoken";
		/**
		 * 是否合并账户
		 */
		static final String IS_MERGEME = "is_mergeme";
		/**
		 * 附加参数
		 */
		static final String P1 = "p1";
	}

	/**
	 * Both branches drop events when isVaild reports false. Errors report code -1 with whatever
	 * message is currently held.
	 */
	private HttpChannelListener httpListener = new HttpChannelListener() {

		@Override
		public void onHttpEvent(int event, Object object) {
			switch (event) {
				case HttpConstants.EVENT_ON_FINISH_STRING:
					if (!isVaild()) {
						return;
					}
					String jsonResult = (String) object;
					// A false result has already been reported to the callback inside
					// applyLoginResponse.
					if (!applyLoginResponse(jsonResult)) {
						return;
					}
					break;
				case HttpConstants.EVENT_ON_ERROR:
					if (!isVaild()) {
						return;
					}
					if (loginCallback != null) {
						loginCallback.onLoginComplete(false, null, -1, message, null, false, false);
					}
					break;
				default:
					break;
			}
		}
	};

	public AccountLoginRequest() {
	}

	/**
	 * 发起登录
	 *
	 * @param loginType 登录类型
	 * @param name 用户名
	 * @param password 密码
	 * @param other 用户名，需绑定手机时使用
	 */
	public void login(LoginType loginType, String name, String password, String other) {
		// An empty name or password returns silently, with no onLoginStart or onLoginComplete.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
			return;
		}
		newTask();

		String url = null;
		switch (loginType) {
			case Phone:
				// AuthCode is the only type that leaves loginName unchanged.
				loginName = name;
				this.loginType = LoginType.Phone;
				url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PHONENUM_LOGIN);
				break;
			case TorbedorId:
				loginName = name;
				this.loginType = LoginType.TorbedorId;
				url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_LOGIN);
				break;
			case AuthCode:
				this.loginType = LoginType.AuthCode;
				url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHCODE_LOGIN);
				break;
			case BundPhone:
				loginName = name;
				this.loginType = LoginType.BundPhone;
				url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_BINDPHONE);
				break;
			case Forget:
				loginName = name;
				// isForgetMode is set here and never cleared in this class, so later logins on the
				// same instance still pass it to the bind task.
				isForgetMode = true;
				this.loginType = LoginType.Forget;
				// Forget, ChangePwd, NeedBindPhone and NeedVerify reuse the phone-login endpoint
				// and differ only in the state recorded here.
				url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PHONENUM_LOGIN);
				break;
			case ChangePwd:
				loginName = name;
				this.loginType = LoginType.ChangePwd;
				url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PHONENUM_LOGIN);
				break;
			case NeedBindPhone:
				loginName = name;
				// Only NeedBindPhone uses other, keeping it as pendingName.
				pendingName = other;
				this.loginType = LoginType.NeedBindPhone;
				url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PHONENUM_LOGIN);
				break;
			case NeedVerify:
				loginName = name;
				this.loginType = LoginType.NeedVerify;
				url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PHONENUM_LOGIN);
				break;
			default:
				break;
		}
		// Built from the caller's loginType, so it also reads the current merged and otherParams.
		Map<String, String> params = buildRequestParams(loginType, name, password, other);
		request = new CachedHttpClient(httpListener);
		if (loginCallback != null) {
			// onLoginStart fires before the post, so it comes before any result.
			loginCallback.onLoginStart();
		}
		request.onPost(url, params);
	}

	public void setOtherParams(Map<String, String> otherParams) {
		this.otherParams = otherParams;
	}

	public Map<String, String> getLoginResultOtherParams() {
		return loginResultOtherParams;
	}

	public void setAccountLoginCallback(
			AccountLoginCallback callback) {
		loginCallback = callback;
	}

	public void setMerged(boolean merged) {
		this.merged = merged;
	}

	/**
	 * Example: a Phone login with merged set gives phone, pCode, channelId, versionId, imei,
	 * device and isMergeMe=1. AuthCode adds refresh_mytoken=0 and p1 set to the current user id.
	 * addSignParam runs last and sees the final map, including otherParams.
	 */
	private Map<String, String> buildRequestParams(LoginType loginType, String name, String password, String other) {
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		switch (loginType) {
			case Phone:
			case Forget:
			case ChangePwd:
			case BundPhone:
			case NeedBindPhone:
			case NeedVerify:
				params.put(PhoneParams.PHONE, name);
				params.put(PhoneParams.P_CODE, password);
				params.put(PhoneParams.CHANNEL_ID, Device.CUSTOMER_ID);
				params.put(PhoneParams.VERSION_ID, Device.APP_UPDATE_VERSION);
				params.put(PhoneParams.IMEI, DeviceInfor.getIMEI());
				params.put(PhoneParams.DEVICE, DeviceInfor.mModelNumber);
				if (merged) params.put(PhoneParams.IS_MERGE_ME, "1");
				break;

			case TorbedorId:
				params.put(TorbedorIdParams.USER_NAME, name);
				params.put(TorbedorIdParams.PASSWORD, password);
				params.put(TorbedorIdParams.IMEI, DeviceInfor.getIMEI());
				params.put(TorbedorIdParams.CHANNEL_ID, Device.CUSTOMER_ID);
				params.put(TorbedorIdParams.VERSION_ID, Device.APP_UPDATE_VERSION);
				params.put(TorbedorIdParams.DEVICE, DeviceInfor.mModelNumber);
				if (merged) params.put(TorbedorIdParams.IS_MERGEME, "1");
				break;

			case AuthCode:

				params.put(AuthCodeParams.USER_NAME, name);
				params.put(AuthCodeParams.AUTH_CODE, password);
				params.put(AuthCodeParams.IMEI, DeviceInfor.getIMEI());
				params.put(AuthCodeParams.CHANNEL_ID, Device.CUSTOMER_ID);
				params.put(AuthCodeParams.VERSION_ID, Device.APP_UPDATE_VERSION);
				// 是否刷新我的token
				params.put(AuthCodeParams.REFRESH_MYTOKEN, "0");
				params.put(AuthCodeParams.P1, Account.getInstance().getUserID());
				if (merged) params.put(AuthCodeParams.IS_MERGEME, "1");

				break;

			default:
				break;
		}
		if (otherParams != null
				&& !otherParams.isEmpty()) {
			params.putAll(otherParams);
		}
		addSignParam(params);
		return params;
	}

	/**
	 * 完整的成功返回后处理登录结果
	 * @return 是否处理成功
	 */
	@Override
	protected boolean applyLoginResponse(String jsonResult) {

		try {
			// code and msg are required; a missing key throws and is reported by the catch below.
			JSONObject js = new JSONObject(jsonResult);
			resultCode = js.getInt("code");
			message = js.getString("msg");
			// Any non-zero code is a failure passed on with the server's code and message. No
			// account binding happens.
			if (resultCode != 0) {
				if (loginCallback != null) {
					loginCallback.onLoginComplete(false, jsonResult, resultCode, message, pcodeSid, newlyBound, mergedFlag);
				}
				return false;
			}
			// body with authToken, uid, userName and token must all be present. usrMsg is optional
			// and fills avatar and nickname.
			JSONObject body = js.getJSONObject("body");
			String authToken = body.getString("authToken");
			String uid = body.getString("uid");

			BindAccountTask bundler = new BindAccountTask();
			UserAccount kAccountData = new UserAccount();
			kAccountData.kuser = body.getString("userName");
			kAccountData.ktoken = body.getString("token");
			UserAccount.parseUserInfo(body.optString("usrMsg"), kAccountData);
			bundler.source = kAccountData;
			bundler.setAvatar(kAccountData.kuserAvatar);
			bundler.setNick(kAccountData.kuserNick);
			bundler.setIsForget(isForgetMode);
			// The final onLoginComplete comes from one of these callbacks, not from this method,
			// which has already returned true.
			bundler.setBundingCallback(new AccountBindCallback() {
				@Override
				public void onBundCancel() {
					// 清除数据
					bundler.source = null;
					// Cancelling the binding reports the login as failed, with the original reply
					// and code.
					if (loginCallback != null) {
						loginCallback.onLoginComplete(false, jsonResult, resultCode, message, pcodeSid, newlyBound, mergedFlag);
					}
				}

				@Override
				public void onBundStart() {

				}

				@Override
				public void onBundComplete(boolean rlt, int code, String message) {
					if (loginCallback != null) {
						// The binding's answer carries the pcode_sid that a password set or reset sends.
						loginCallback.onLoginComplete(rlt, jsonResult, code, message, bundler.pcodeSid, newlyBound, mergedFlag);
					}
				}

			});
			// The bind task receives the uid and authToken from the reply. Its result, not the
			// login reply, decides success.
			bundler.bunding("free", 0, uid, authToken, "0");
			return true;
		} catch (Throwable e) {
			// Also catches errors thrown while setting up the bind task, reporting whatever code
			// and message were read so far.
			if (loginCallback != null) {
				loginCallback.onLoginComplete(false, jsonResult, resultCode, message, pcodeSid, newlyBound, mergedFlag);
			}
			LOG.e(e);
			return false;
		}
	}

}
