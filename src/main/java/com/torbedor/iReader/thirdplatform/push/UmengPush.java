/*
 * Adapts the Umeng push SDK to the AbsPushAgent contract. onApplicationCreate registers the device
 * and routes incoming messages to ConnectionListener. startPush and stopPush enable or disable
 * delivery and record the outcome in pushEnabled. setCid binds the given id as an alias once a
 * registration id exists, and records the result in aliasSetOk. Both flags are static, so every
 * instance shares them.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.LOG;

public class UmengPush extends AbsPushAgent {

	/**
	 * Set only by the addAlias callback, its exception path, or setCidSuccess; while it is true,
	 * setCid skips alias binding.
	 */
	private static boolean aliasSetOk;
	/**
	 * Updated asynchronously by the enable and disable callbacks, so it can lag behind a startPush
	 * or stopPush that was just issued.
	 */
	private static boolean pushEnabled;

	public UmengPush() {
	}

	@Override
	public void onApplicationCreate(Context context) {

		LOG.I("UmengPushAgent", "onApplicationCreate");
		PushAgent mPushAgent = PushAgent.getInstance(context);
		mPushAgent.setDebugMode(false);
		mPushAgent.setMessageHandler(ConnectionListener.getInstance());

		// Any Throwable from register is swallowed, so app start continues without push
		// registration.
		try {
			mPushAgent.register(new IUmengRegisterCallback() {
				@Override
				public void onSuccess(String deviceToken) {
					LOG.I("UmengPushAgent", "onSuccess deviceToken:" + deviceToken + " getUserName:" + Account.getInstance().getUserName());
				}

				@Override
				public void onFailure(String s, String s1) {
					LOG.I("UmengPushAgent", "onFailure s:" + s + " s1:" + s1);
				}
			});
		} catch (Throwable e) {
		}
	}

	@Override
	public void startPush(Context context) {

		LOG.I("UmengPushAgent", "startPush mPushEnabled:" + pushEnabled + " getUserName:" + Account.getInstance().getUserName());

		PushAgent.getInstance(context).enable(new IUmengCallback() {
			@Override
			public void onSuccess() {
				pushEnabled = true;
				LOG.I("UmengPushAgent", "startPush onSuccess:" + pushEnabled);
			}

			@Override
			public void onFailure(String s, String s1) {
				pushEnabled = false;
				LOG.I("UmengPushAgent", "startPush onFailure s: " + s);
			}
		});

	}

	@Override
	public void stopPush(Context context) {
		LOG.I("UmengPushAgent", "stopPush mPushEnabled:" + pushEnabled);

		PushAgent.getInstance(context).disable(new IUmengCallback() {
			@Override
			public void onSuccess() {
				pushEnabled = false;
				LOG.I("UmengPushAgent", "stopPush onSuccess:" + pushEnabled);
			}

			@Override
			public void onFailure(String s, String s1) {
				// A failed disable leaves pushEnabled unchanged.
				LOG.I("UmengPushAgent", "stopPush onFailure s:" + s);
			}
		});
	}

	@Override
	public void stopProcess(Context context) {
		PushUtils.stopProcess(context, "channel");
	}

	@Override
	public void setChannel(Context context, String channel) {
		PushAgent.getInstance(context).setMessageChannel(channel);
	}

	@Override
	public void setCid(Context context, final String cid) {
		// Enables push again if no successful enable has been recorded; the result arrives
		// asynchronously, so the log below can still show false.
		if (!pushEnabled) {
			startPush(context);
		}

		LOG.I("UmengPushAgent", "setCid mPushEnabled :" + pushEnabled + " mSetAliasOk:" + aliasSetOk + " getUserName:" + Account.getInstance().getUserName());

		if (!aliasSetOk) {
			final String device_token = PushAgent.getInstance(context).getRegistrationId();

			LOG.I("UmengPushAgent", "setCid mPushEnabled :" + pushEnabled + " device_token:" + device_token);
			// 绑定用户
			if(!TextUtils.isEmpty(device_token)){
				try {
					PushAgent.getInstance(context).addAlias(cid, "iReader", new UTrack.ICallBack() {
						@Override
						public void onMessage(boolean isSuccess, String message) {
							LOG.I("UmengPushAgent", "isSuccess:" + isSuccess + "," + message);
							 // Records the SDK result; a failure lets later setCid calls retry the
							 // binding.
							 aliasSetOk = (isSuccess == true);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					aliasSetOk = false;
				}
			}
		}
	}
	
	@Override
	public void onActivityCreated(Context context) {
		try {
			// Errors are printed and ignored, so activity creation is never interrupted.
			PushAgent.getInstance(context).onAppStart();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getAppKey() {
		return PushUtils.readMetaData("UMENG_APPKEY");
	}

	@Override
	public String getPushName() {
		return "youmeng";
	}

	@Override
	public int getPushPF() {
		return 7;
	}

	@Override
	public boolean isSetCidSuccess() {
		return aliasSetOk;
	}

	/**
	 * Lets callers reset the flag, for example to false so the alias is bound again on the next
	 * setCid.
	 */
	public void setCidSuccess(boolean bool) {
		aliasSetOk = bool;
	}
}
