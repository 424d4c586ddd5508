/*
 * Turns a server's prepay JSON into a WeChat Pay request and sends it through the WeChat SDK.
 * initFormJson must run first and return true, because it fills the fields that exec later copies
 * into a PayReq. exec checks that the WeChat app is installed and supports the payment API. If
 * either check fails it shows a toast and hides the progress dialog; otherwise it sends the
 * request and hides the dialog.
 */
package com.torbedor.iReader.core.fee;

import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorManager;
import com.torbedor.iReader.thirdAuthor.WXApiHelper;

import org.json.JSONObject;

public class WxPayTask extends Fee
{
	private String wxAppId;
	private String appKey;
	private String nonceStr;
	private String packageStr;
	private String partnerId;
	private String prepayId;
	private String timeStamp;
	private String sign;

	/**
	 * 当前服务器返回参数格式
	 * {"payappid":"","appkey":"","noncestr":"","packageStr":"","partnerid":"","prepayid":"","timestamp":"","sign":""}
	 * payappid：支付APPID，为空时使用默认的微信平台APPID
	 * appkey：商户签名密钥
	 * noncestr：预支付表单随机字符串
	 * packageStr：预支付表单
	 * partnerid：商户号
	 * prepayid：预支付订单号
	 * timestamp：时间戳
	 * sign：签名
	 */
	@Override
	public boolean initFormJson( JSONObject jsonSMS )
	{
		APP.sendEmptyMessage(626);
		// res stays false unless every required key is read. getString throws on a missing key, so
		// one absent field returns false, possibly after some earlier fields were already
		// assigned.
		boolean res = false;
		try
		{
			String wx_pay_appid = jsonSMS.optString("payappid");
			// optString yields an empty string for a missing payappid, so both an absent and an
			// empty value fall back to the platform "weixin" key.
			if (TextUtils.isEmpty(wx_pay_appid))
				wxAppId = ThirdAuthorManager.platformKey(APP.getAppContext(), "weixin");
			else
				wxAppId = wx_pay_appid;

			appKey = jsonSMS.getString("appkey");
			nonceStr = jsonSMS.getString("noncestr");
			packageStr = jsonSMS.getString("packageStr");
			partnerId = jsonSMS.getString("partnerid");
			prepayId = jsonSMS.getString("prepayid");
			timeStamp = jsonSMS.getString("timestamp");
			sign = jsonSMS.getString("sign");
			res = true;
		} 
		catch (Exception e)
		{}
		return res;
	}

	@Override
	public void exec()
	{
		IWXAPI api = WXApiHelper.registerWx(APP.getAppContext());
		boolean isPaySupported = api.isWXAppInstalled();
		if (!isPaySupported)
		{
			APP.showToast(R.string.can_not_support_wx_pay2);
			APP.hideProgressDialog();
			return;
		}
		// 微信客户端需支持支付接口的最低版本
		isPaySupported = api.getWXAppSupportAPI() >= 570425345;
		if (!isPaySupported)
		{
			APP.showToast(R.string.can_not_support_wx_pay1);
			APP.hideProgressDialog();
			return;
		}

		// The server-supplied fields, including the sign, are passed through unchanged; nothing is
		// computed or signed locally.
		PayReq request = new PayReq();
		request.appId = wxAppId;
		request.partnerId = partnerId;
		request.prepayId = prepayId;
		request.nonceStr = nonceStr;
		request.timeStamp = timeStamp;
		request.packageValue = packageStr;
		request.sign = sign;
		api.sendReq(request);
		// The dialog is hidden right after the hand-off, without waiting for the payment outcome.
		APP.hideProgressDialog();
	}
}
