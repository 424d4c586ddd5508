/*
 * Checks an order JSON for channel-specific data and, for the TCL channel, builds a pay request
 * bundle from its Tn value.
 */
package com.torbedor.iReader.core.fee;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

import org.json.JSONObject;

public class TclFee extends Fee {
	private String channel;
	private JSONObject orderJson;

	public TclFee(String channel) {
		this.channel = channel;
	}

	@Override
	public boolean initFormJson(JSONObject jsonSMS) {
		// Null input fails; for channel TCL, in any letter case, a missing or empty Tn also fails,
		// while any other channel accepts any non-null object.
		orderJson = jsonSMS;
		if (orderJson != null) {
			if (channel.equalsIgnoreCase("TCL")) {
				String tn = orderJson.optString("Tn", "");
				if (TextUtils.isEmpty(tn))
					return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public void exec() {
		// Other channels do nothing here.
		if (channel.equalsIgnoreCase("TCL")) {
			String tn = orderJson.optString("Tn", "");
			launchPay("00", tn, null);
		}
	}

	private void launchPay(String payMode, String orderInfo, String extraInfo) {
		if (APP.getCurrActivity() != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("reqOriginalId", 2);
			bundle.putString("ex_mode", payMode);
			bundle.putString("tn", orderInfo);
			bundle.putString("extra", extraInfo);
		}
	}
}
