/*
 * Registers the app with WeChat again when WeChat broadcasts its refresh action, so that later SDK
 * calls keep working.
 */
package com.vellelor.iReaderFree.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.thirdAuthor.WXApiHelper;
import com.torbedor.iReader.tools.StringUtil;

public class WxRegisterReceiver extends BroadcastReceiver {

	public WxRegisterReceiver() {
	}

	// 收到微信刷新广播时重新向微信注册
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		final String wxRegisterName = "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP";
		// Any other action, or an empty one, is ignored.
		if (!StringUtil.isEmptyNull(action) && action.equals(wxRegisterName)) {
			WXApiHelper.registerWx(context);
		}
	}

}
