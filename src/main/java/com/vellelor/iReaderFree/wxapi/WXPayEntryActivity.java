/*
 * Receives the WeChat payment result after the SDK hands it the incoming intent. The result is
 * turned into an app broadcast and the activity is closed. Requests are ignored, and responses of
 * any type other than pay are dropped without a broadcast.
 */
package com.vellelor.iReaderFree.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.online.ui.ActivityOnlineBase;
import com.torbedor.iReader.thirdAuthor.WXApiHelper;

public class WXPayEntryActivity extends ActivityOnlineBase implements IWXAPIEventHandler {
	public WXPayEntryActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI api = WXApiHelper.registerWx(getApplicationContext());
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// This keeps getIntent below returning the newly delivered intent.
		setIntent(intent);
		IWXAPI api = WXApiHelper.registerWx(getApplicationContext());
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// The activity finishes below even when this check fails.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				sendBroadcast(new Intent("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK"));
				break;
			// Every non-success code, including auth denied, is reported as a failure. User cancel
			// maps to -9000 and all other codes map to -8000 in the JSON built by OnlineHelper.
			default:
				Intent intent = new Intent("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL");
				int errorCode = -8000;
				if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
					errorCode = -9000;
				}
				intent.putExtra("KEY_PAY_RESULT_JSON", OnlineHelper.getPayResultJson(errorCode));
				sendBroadcast(intent);
				break;
			}
		}
		finish();
	}
}
