/*
 * Runs a login screen that first tries an automatic login and reports every outcome to the token
 * listener held by the AuthnHelper instance. onCreate reads the login parameters from the
 * launching Intent, builds the views and, 100 ms later, calls startAutoLogin. If the Intent
 * carried an access token, the result is reported after a 3-second delay through timeoutRunnable.
 * Otherwise AuthnHelper is asked for a token, and loginTokenListener either forwards the result or
 * falls back to a second request that accountTokenListener reports. Each reported outcome is
 * followed by finishLogin, which sets v, cancels the pending delayed result and closes the
 * activity.
 */
package cm.pass.sdk.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cm.pass.sdk.auth.AuthnHelper;
import cm.pass.sdk.auth.ResultBuilder;
import cm.pass.sdk.auth.TokenListener;
import cm.pass.sdk.auth.WaitingBar;
import cm.pass.sdk.utils.LoginTypeHelper;
import cm.pass.sdk.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends Activity implements View.OnClickListener {
	
	private ImageView d;
	private TextView e;
	private TextView f;
	private LinearLayout g;
	private LinearLayout h;
	private TextView i;
	private TextView j;
	private WaitingBar k; // 登录动画
	private Animation l;
	private AuthnHelper m;
	private String n; // loginType
	private String o; // appId
	private String p; // appKey
	private String q; // accessToken
	private String r; // uniqueid
	private String s; // 号码
	private String t; // passId
	private Handler u = new Handler(); // 主线程handler
	/**
	 * finishLogin and the number-login click set this to true; startAutoLogin sets it back to
	 * false before each attempt.
	 */
	private boolean v = false; // 为true时忽略自动登录回调
	private JSONObject w = null; // 自动登录回调返回的JSON对象

	/** 自动登录回调 */
	TokenListener loginTokenListener = new TokenListener() {

		@Override
		public void onGetTokenComplete(JSONObject jsonObj) {
			// Drops an answer that arrives after finishLogin or after the user chose number login,
			// so no second result is forwarded and no fallback request is started.
			if (v) {
				return;
			}
			w = jsonObj;
			try {
				String str = w.getString("resultcode");
				// Both "000" and "102101" are forwarded and close the screen. Any other code
				// starts a second request with type "5" and "1", whose result goes through
				// accountTokenListener instead.
				if ("000".equals(str) || "102101".equals(str)) {
					m.getmTokenListener().onGetTokenComplete(w);
					// u was created while the activity was constructed, on the main thread, so
					// posted work such as finishLogin runs there whichever thread delivered this
					// callback.
					u.post(new Runnable() {
						public void run() {
							finishLogin();
						}
					});
				} else {
					u.post(new Runnable() {

						public void run() {
							m.getAccessTokenByType(AuthActivity.this,
									o, p, "5", "1",
									accountTokenListener);
						}
					});
				}
			} catch (JSONException e1) {
				// A result without "resultcode" is neither forwarded nor followed by finishLogin,
				// so the screen stays open.
				e1.printStackTrace();
				return;
			}
		}

	};

	/** 号码登录回调 */
	TokenListener accountTokenListener = new TokenListener() {

		@Override
		public void onGetTokenComplete(JSONObject jsonObj) {
			// Forwards whatever result arrives, success or error, then closes the screen.
			m.getmTokenListener().onGetTokenComplete(jsonObj);
			u.post(new Runnable() {

				public void run() {
					finishLogin();
				}
			});
		}

	};
	/** 已有accessToken时延时返回登录结果 */
	Runnable timeoutRunnable = new Runnable() {

		public void run() {
			// Builds a "000" result from the accessToken, uniqueid and passId read from the
			// Intent, with empty strings in the two positions between them.
			m.getmTokenListener().onGetTokenComplete(
					ResultBuilder
							.build("000", AuthActivity.this.q,
									AuthActivity.this.r,
									"", "", AuthActivity.this.t));
			finishLogin();
		}
	};

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(ResourceUtils
				.getLayout(AuthActivity.this, "umc_login"));
		this.n = getIntent().getStringExtra("loginType");
		this.o = getIntent().getStringExtra("appId");
		this.p = getIntent().getStringExtra("appKey");
		this.q = getIntent().getStringExtra("accessToken");
		this.r = getIntent().getStringExtra("uniqueid");
		this.s = getIntent().getStringExtra("account");
		this.t = getIntent().getStringExtra("passId");
		initViews();
		this.m = AuthnHelper.getInstance(this);
		// startAutoLogin uses the views from initViews and the helper in m, so both must be set
		// before this posts.
		this.u.postDelayed(new Runnable() {
			public void run() {
				startAutoLogin();
			}
		}, 100);

	}

	private void initViews() {
		this.l = new TranslateAnimation(0.0F, 10.0F, 0.0F, 0.0F);
		this.l.setDuration(600);
		CycleInterpolator localCycleInterpolator = new CycleInterpolator(1000.0F);
		this.l.setInterpolator(localCycleInterpolator);
		this.h = ((LinearLayout) findViewById(ResourceUtils
				.getId(this, "umc_login_head")));
		this.d = ((ImageView) findViewById(ResourceUtils
				.getId(this, "umc_back_bt")));
		this.d.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramAnonymousView) {
				// 返回按钮 102121
				AuthActivity.this.finishLogin();
				AuthActivity.this.m.getmTokenListener()
						.onGetTokenComplete(
								ResultBuilder
										.build("102121", "", "", "",
												             "auth_code", ""));
			}
		});
		this.e = ((TextView) findViewById(ResourceUtils
				.getId(this, "umc_app_name")));
		this.e.setText(ResourceUtils.getAppInfo(this).getAppName());
		this.f = ((TextView) findViewById(ResourceUtils
				.getId(this, "umc_auth_account")));
		this.f.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramAnonymousView) {
				// 号码登陆
					AuthActivity.this.m.getAccessTokenByType(
							AuthActivity.this, AuthActivity.this.o,
							AuthActivity.this.p, "5", "0",
							AuthActivity.this.accountTokenListener);
				// Setting v makes loginTokenListener ignore a pending auto-login answer. Removing
				// timeoutRunnable stops the Intent-token result, so only the number login reports.
				AuthActivity.this.v = true;
				AuthActivity.this.u.removeCallbacks(AuthActivity.this.timeoutRunnable);
			}
		});
		this.g = ((LinearLayout) findViewById(ResourceUtils
				.getId(this, "umc_login_bt")));
		this.g.setOnClickListener(new View.OnClickListener() {
			// This click can retry the login because startAutoLogin sets v back to false. Each
			// attempt also makes this button unclickable.
			public void onClick(View paramAnonymousView) {
				// 一键登陆
				AuthActivity.this.startAutoLogin();
			}
		});
		this.j = ((TextView) findViewById(ResourceUtils
				.getId(this, "umc_account_info")));
		this.j.setText(this.s);
		// 一键登陆显示按钮
		this.i = ((TextView) findViewById(ResourceUtils.getId(this,
				"umc_login_text")));
		this.k = ((WaitingBar) findViewById(ResourceUtils.getId(this,
				"umc_waitbar")));
		

		LinearLayout layout = new LinearLayout(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setBackgroundColor(Color.parseColor("#b0000000"));

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);

		TextView textView = new TextView(this);
		textView.setLayoutParams(params);
		textView.setText("正在获取权限登录...");
		textView.setTextColor(Color.parseColor("#ffffff"));
		textView.setTextSize(22, 2.0F);

		ProgressBar progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyle);
		progressBar.setLayoutParams(params);
		progressBar.setIndeterminate(false);

		linearLayout.addView(progressBar);
		linearLayout.addView(textView);

		layout.addView(linearLayout, params);
	}

	private void startAutoLogin() {
		// Reads the login type again on every attempt, replacing the value read from the Intent.
		this.n = LoginTypeHelper.getLoginType(this);
		this.i.setText("正在自动登录");
		this.k.setVisibility(android.view.View.VISIBLE);
		this.k.startAnimation();
		this.g.setClickable(false);
		this.v = false;
		
		// An Intent token that is neither null nor empty skips the network request. The result is
		// reported 3000 ms later unless finishLogin or the number-login click removes the runnable
		// first.
		if (this.q != null && !"".equals(this.q)) {
			u.postDelayed(timeoutRunnable, 3000);
		} else {
			if (this.n.equals("3")) {
				m.getAccessTokenByType(this, this.o, this.p, this.n, "0",
						this.loginTokenListener);
			} else {
				m.getAccessTokenByType(this, this.o, this.p, this.n, "0",
						this.loginTokenListener);
			}
		}
	}

	public void onClick(View view) {
	}

	public void onBackPressed() {
		// Reports code 102121 before closing; the back button at the top of the screen does the
		// same in the reverse order.
		this.m.getmTokenListener().onGetTokenComplete(
				ResultBuilder.build("102121", "", "", "", "auth_code",
						""));
		finishLogin();
	}

	private void finishLogin() {
		// Setting v before finish keeps a late auto-login answer from being forwarded again.
		this.v = true;
		this.u.removeCallbacks(this.timeoutRunnable);
		finish();
	}
}
