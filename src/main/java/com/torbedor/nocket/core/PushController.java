/*
 * Turns the push service on or off. It follows the delegate's switch and signals state changes to
 * status observers, with 1 for start and 2 for stop. Starting enables the component and brings up
 * networking, the socket threads and keep-alive in that order. Stopping and restarting send
 * commands 3 and 2 to `NocketService`. `setCid` forwards the device id to the host once one
 * exists.
 */
package com.torbedor.nocket.core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;

import com.torbedor.nocket.keepalive.KeepAliveManager;
import com.torbedor.nocket.service.NocketService;

import util.ComponentUtil;
import util.Logger;

/**
 * 推送服务启停控制
 */
public class PushController {
	private static PushController INSTANCE = new PushController();

	private PushController() {
	}

	public static PushController getInstance() {
		return INSTANCE;
	}

	public void startPush() {
		// When the switch is off, a start request becomes a stop.
		if (NocketDelegate.getInstance().getNocketSwitch()) {
			ComponentUtil.setComponentEnabledSetting(
					NocketDelegate.getInstance().getContext(),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
			NocketDelegate.getInstance().notifyNocketStatusChange(1);
			NetworkHelper.getInstance().init();
			SocketThreadManager.getInstance().startThread();
			KeepAliveManager.getInstance().startKeepAlive();
		} else {
			stopPush();
		}
	}

	public void stopPush() {
		// Failures are only logged, so a caller is never interrupted by them.
		try {
			NocketDelegate.getInstance().notifyNocketStatusChange(2);
			Intent service = new Intent(NocketDelegate.getInstance().getContext(),
					NocketService.class);
			service.putExtra("do_command", 3);
			NocketDelegate.getInstance().getContext().startService(service);
		} catch (Throwable e) {
			Logger.e(e);
		}
	}

	public void restartPush() {
		// Unlike `stopPush`, a failure here propagates to the caller.
		Intent service = new Intent(NocketDelegate.getInstance().getContext(),
				NocketService.class);
		service.putExtra("do_command", 2);
		NocketDelegate.getInstance().getContext().startService(service);
		Logger.e("NocketPushAgent [[restartPush]] myPid:"
				+ Process.myPid() + " getName:"
				+ Thread.currentThread().getName() + " id:"
				+ Thread.currentThread().getId());
	}

	/**
	 * 获取到deviceId之后上传cid
	 */
	public void setCid(String cid) {
		// 需要cid、aid和userName三个参数才可以上传
		String aid = getAppKey();
		String userName = NocketDelegate.getInstance().getUserName();
		Logger.e("NocketPushAgent [[setCid]]"
				+ " aid:" + aid
				+ " userName:" + userName
				+ " cid:" + cid);
		// Uploads only when the cid, the app key and the user name are all non-empty, for example
		// not before a user name is known.
		if (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(aid)
				&& !TextUtils.isEmpty(userName)) {
			NocketDelegate.getInstance().pushRequest2S(aid, cid,
					8, userName);
		}
	}

	public String getAppKey() {
		// The same text as `PRODUCT_ID` in `NocketConnection`.
		return "example-push";
	}
}
