/*
 * Starts the login screen and holds the work to do after it in static fields. login stores a
 * runnable, two delays and, via one overload, a finish listener. onFinish uses them and then
 * clears them. Both methods must run on the main thread, and one pending login exists at a time.
 * checkAccountAuth and getAccountAuth check the account locally, then ask the server. They turn
 * the reply code into a success callback, a login, bind-phone or real-name dialog, a censor
 * callback or a toast.
 */
package com.torbedor.iReader.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description :<br/>
 * 登录辅助类，用于启动登录界面及校验账户权限
 */
public class AccountLoginHelper {
	/**
	 * 绑定手机时传给登录界面的json key，代表本次请求为登录后请求
	 */
	public static final String JSON_LOGIN_FROM_BIND_PHONE = "loginFromBindPhone";

	/**
	 * Values for the authType argument of checkAccountAuth; getAccountAuth sends a non-empty one
	 * as the source query parameter.
	 */
	public static final String ACCOUNT_AUTH_SOURCE_IDEA = "idea";
	public static final String ACCOUNT_AUTH_SOURCE_BOOKLIST = "booklist";

	/**
	 * Static, so a second login call before onFinish overwrites the first call's runnable and
	 * delays.
	 */
	private static Runnable afterLoginRunnable = null;
	private static LoginFinishListener loginFinishCallback;
	private static int finishDelayMillis = 0;
	private static int sendMsgDelayMillis = 0;

	/**
	 * Reads the stored flag, which is true when the preference has never been written.
	 */
	public static boolean isForceLogin() {
		return SPHelper.getInstance().getBoolean("MSG_TASK_ID_THRIDPLATFORM_forceLogin", true);
	}

	/**
	 * The listener is stored before delegating; runDelay becomes the after-login finish delay, and
	 * no runnable is kept.
	 */
	public static void login(Activity act, int runDelay, LoginFinishListener loginFinishListener) {
		loginFinishCallback = loginFinishListener;
		login(act, null, runDelay);
	}

	public static void login(Activity act) {
		login(act, null, 0);
	}

	public static void login(Activity act, Runnable runnable) {
		login(act, runnable, 0);
	}

	/**
	 * Uses no delays and starts the login screen for a result.
	 */
	public static void login(Activity act, LauncherByType byType, Runnable runnable) {
		login(act, runnable, 0, 0, byType, true);
	}

	public static void login(Activity act, Runnable runnable, int afterLoginFinishDelayTime) {
		login(act, runnable, afterLoginFinishDelayTime, 0, null, true);
	}

	/**
	 * Throws IllegalMonitorStateException off the main thread. A null activity stores nothing and
	 * starts nothing. Request code 28672 matches the one used by startLoginActivity and
	 * startBindPhoneLogin.
	 */
	public static void login(Activity act, Runnable runnable, int afterLoginFinishDelayTime, int sendMsgDelayMillis, LauncherByType launchBy, boolean startActivityForResult) {
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			throw new IllegalMonitorStateException("must invoke  methods in main thread");
		}
		if (act != null) {
			afterLoginRunnable = runnable;
			finishDelayMillis = afterLoginFinishDelayTime;
			AccountLoginHelper.sendMsgDelayMillis = sendMsgDelayMillis;
			Intent intent = new Intent(act, LoginActivity.class);
			if (launchBy != null)
				intent.putExtra("LauncherBy", launchBy);
			if (startActivityForResult) {
				act.startActivityForResult(intent, 28672);
			} else {
				act.startActivity(intent);
			}
			Util.overridePendingTransition(act, R.anim.push_bottom_in, R.anim.options_panel_out);
		}
	}

	/**
	 * Defaults to a 500 ms finish delay, no post delay, and a for-result start.
	 */
	public static void doAfterLogin(Activity act, Runnable runnable) {
		doAfterLogin(act, runnable, 500, 0, true, null);
	}

	/**
	 * With a token the runnable runs at once on the calling thread; otherwise it waits for the
	 * login. A null activity or runnable does nothing.
	 */
	public static void doAfterLogin(Activity act, Runnable runnable, int finishLoginDelay, int sendMsgDelay,
									boolean startActivityForResult, LauncherByType launcheredBy) {
		if (act != null && runnable != null) {
			if (Account.getInstance().hasToken()) {
				runnable.run();
			} else {
				login(act, runnable,
						finishLoginDelay, sendMsgDelay, launcheredBy, startActivityForResult);
			}
		}
	}

	/**
	 * Returns the finish delay only on success, e.g. 500 after doAfterLogin's default, or 0 on
	 * failure. The runnable is posted on the application handler only on success. The listener
	 * hears both outcomes. Clearing afterwards means a second call posts nothing and returns 0.
	 */
	public static int onFinish(boolean success) {
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			throw new IllegalMonitorStateException("must invoke  methods in main thread");
		}
		int delay = success ? finishDelayMillis : 0;
		if (afterLoginRunnable != null && success) {
			IreaderApplication.getInstance().getHandler().postDelayed(afterLoginRunnable, sendMsgDelayMillis);
		}
		if (loginFinishCallback != null) {
			loginFinishCallback.onFinish(success);
		}
		afterLoginRunnable = null;
		finishDelayMillis = 0;
		loginFinishCallback = null;
		return delay;
	}

	/**
	 * 检查账户权限
	 *
	 * @param authType         权限类型，如{@linkplain AccountLoginHelper#ACCOUNT_AUTH_SOURCE_IDEA}，
	 *                         为空时请求不附带source参数
	 * @param authSuccess      权限校验通过
	 * @param authFailNoNet    无网络或请求失败时回调
	 * @param loginTipContent  未登录时提示内容，为空则进入系统登录页面
	 * @param bundPhoneContent 未绑手机提示内容，为空取系统默认提示
	 * @param params           随请求提交的内容
	 * @param authFailCensor   接口返回当前内容校验不通过
	 */
	public static void checkAccountAuth(String authType, Runnable authSuccess, Runnable authFailNoNet, String loginTipContent,
										String bundPhoneContent, String params, Runnable authFailCensor) {
		// Counts as logged in only when both an account and a token exist; otherwise no request is
		// made.
		boolean login = Account.getInstance().hasAccount() && Account.getInstance().hasToken();
		if (!login) {
			AccountLoginHelper.showLoginDialog(loginTipContent);
		} else if (StringUtil.isEmptyNull(authType)) {
			if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
				if (authFailNoNet != null) {
					authFailNoNet.run();
				}
			} else {
				AccountLoginHelper.getAccountAuth(authType, authSuccess, authFailNoNet, loginTipContent, bundPhoneContent, params, authFailCensor);
			}
		} else {
			// Real-name accounts with nothing to submit pass without a request; any params force a
			// server check.
			if (Account.getInstance().checkRealName() && TextUtils.isEmpty(params)) {
				authSuccess.run();
			} else if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
				if (authFailNoNet != null) {
					authFailNoNet.run();
				}
			} else {
				AccountLoginHelper.getAccountAuth(authType, authSuccess, authFailNoNet, loginTipContent, bundPhoneContent, params, authFailCensor);
			}
		}
	}

	/**
	 * 获得账户信息、绑定手机、实名认证等相关权限
	 */
	public static void getAccountAuth(String authType, Runnable authSuccess, Runnable authFailNoNet,
									  String loginTipContent, String bundPhoneContent, String params, Runnable authFailCensor) {
		// A fresh channel per call. The listener runs every callback through runOnUiThread.
		final HttpChannel httpChannel = new HttpChannel();
		httpChannel.setOnHttpEventListener(new HttpEventListener() {

			@Override
			public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object message) {
				// EVENT_ON_FINISH_STRING carries the response text. A body that cannot be parsed
				// is dropped silently once the dialog is hidden.
				switch (eventType) {
					case HttpConstants.EVENT_ON_FINISH_STRING:
						APP.hideProgressDialog();
						if (message != null) {
							try {
								final JSONObject jsonObject = new JSONObject(message.toString());
								// A missing code reads as -1 and falls to the last branch, which
								// toasts the server's msg or the default failure text.
								final int code = jsonObject.optInt("code", -1);
								if (code == 0) {
									if (authSuccess != null) {
										IreaderApplication.getInstance().runOnUiThread(authSuccess);
									}
								} else if (code == 50000) {//未登录
									showLoginDialog(loginTipContent);
								} else if (code == 50001) {//未绑定手机
									showBindPhoneDialog(bundPhoneContent);
								} else if (code == 50007) {//未实名认证
									showAccountLevelDialog(jsonObject);
								} else if (code == 60002) {//当前内容校验不通过
									if (authFailCensor != null) {
										IreaderApplication.getInstance().runOnUiThread(authFailCensor);
									}
								} else {//其他
									IreaderApplication.getInstance().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											APP.showToast(jsonObject.optString("msg", APP.getAppContext().getString(R.string.account_auth_fail)));
										}
									});
								}
							} catch (Exception e) {
								//do nothing
							}
						}
						break;
					// Network or request errors go to authFailNoNet, the same callback used when
					// there is no network at all.
					case HttpConstants.EVENT_ON_ERROR:
						APP.hideProgressDialog();
						if (authFailNoNet != null) {
							IreaderApplication.getInstance().runOnUiThread(authFailNoNet);
						}
						break;
					default:
						break;
				}
			}
		});
		// type=topic is always sent. content is posted even when params is null.
		String url = URL.URL_K12_ACCOUNT_AUTH + "&type=topic";
		if (!StringUtil.isEmptyNull(authType)) {
			url += "&source=" + authType;
		}
		ArrayMap<String, String> map = new ArrayMap<>();
		map.put("content", params);
		httpChannel.getUrlString(URL.appendURLParam(url), map);

		// Cancelling the progress dialog cancels the channel. EVENT_ON_FINISH_STRING and
		// EVENT_ON_ERROR both hide the dialog.
		APP.showProgressDialog(APP.getString(R.string.dealing_tip),
				new APP.ProgressCancelListener() {
					@Override
					public void onCancel(Object obj) {
						httpChannel.cancel();
					}
				});
	}

	/**
	 * 弹alertDialog
	 *
	 * @param btnId     按钮文字数组资源id
	 * @param runnable  点击确认按钮时执行
	 */
	public static void alert(String title, String msg, int btnId, final Runnable runnable) {
		// Shows nothing, and never runs the runnable, unless the current activity is an
		// ActivityBase. The runnable runs only for the footer event value 11.
		Activity act = APP.getCurrActivity();
		if (act != null && act instanceof ActivityBase) {
			((ActivityBase) act).getAlertDialogController().setListenerResult(new IDefaultFooterListener() {

				@Override
				public void onEvent(int which, Object obj) {
					if (runnable != null && which == 11) {
						runnable.run();
					}
				}
			});
			((ActivityBase) act).getAlertDialogController().showDialog(act, msg, title, btnId);
		}
	}

	/**
	 * 弹出“请登录”的对话框
	 * 如果没有传入默认提示语，则直接弹出登录界面
	 */
	private static void showLoginDialog(final String defaultLoginTip) {
		// An empty tip skips the dialog and opens the login screen directly.
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (StringUtil.isEmptyNull(defaultLoginTip)) {
					startLoginActivity();
				} else {
					alert(APP.getString(R.string.login), defaultLoginTip, R.array.alert_btn_login, new Runnable() {
						@Override
						public void run() {
							startLoginActivity();
						}
					});
				}
			}
		});
	}

	private static void startLoginActivity() {
		// Depends on a current activity being present when this runs.
		Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
		// Always launches as LauncherByType.Person, unlike login, which takes the caller's type.
		intent.putExtra("LauncherBy", LauncherByType.Person);// 传入默认LauncherBy
		APP.getCurrActivity().startActivityForResult(intent, 28672);
		Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
	}

	/**
	 * 弹出“去绑定手机”的对话框
	 *
	 * @param bindPhoneTip 绑定手机的提示
	 */
	private static void showBindPhoneDialog(final String bindPhoneTip) {
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String content = bindPhoneTip;
				if (StringUtil.isEmptyNull(content)) {
					// Falls back to the built-in bind-phone prompt.
					content = APP.getString(R.string.account_bindphone);
				}
				alert(APP.getString(R.string.ask_tital), content, R.array.alert_btn_account_bindphone, new Runnable() {
					@Override
					public void run() {
						startBindPhoneLogin();
					}
				});
			}
		});
	}

	private static void startBindPhoneLogin() {
		Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
		// Marks the launch as a bind-phone flow and passes a JSON string carrying
		// JSON_LOGIN_FROM_BIND_PHONE = true under "data".
		intent.putExtra("LauncherBy", LauncherByType.JSBindPhone);
		intent.putExtra("LauncherFor", LauncherForType.BIND_PHONE);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(AccountLoginHelper.JSON_LOGIN_FROM_BIND_PHONE, true);
		} catch (JSONException e) {
			// put with a constant key and boolean value is not expected to fail; on failure "data"
			// is still sent as "{}".
			e.printStackTrace();
		}
		intent.putExtra("data", jsonObject.toString());
		APP.getCurrActivity().startActivityForResult(intent, 28672);
		Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
	}

	/**
	 * 显示实名认证弹窗
	 */
	private static void showAccountLevelDialog(final JSONObject jsonObject) {
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Missing msg gives an empty message. A missing data object or url makes the
				// confirm button open an empty URL.
				String message = jsonObject.optString("msg");
				final JSONObject data = jsonObject.optJSONObject("data");
				String url = "";
				if (data != null) {
					url = data.optString("url");
				}
				final String finalUrl = url;
				alert(APP.getString(R.string.ask_tital), message, R.array.alert_btn_account_level, new Runnable() {
					@Override
					public void run() {
						openUrl(finalUrl);
					}
				});
			}
		});
	}

	/**
	 * 打开web
	 */
	private static void openUrl(String url) {
		OnlineUrlLauncher.startURL(url);
	}

	public interface LoginFinishListener {
		public void onFinish(boolean success);
	}

}
