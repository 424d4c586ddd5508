/*
 * Sends two kinds of statistics request through HttpChannel. tryStatistics sends at most one
 * successful report per day: the date saved under INIT_DATE_KEY is written only when a request
 * finishes, so a failed attempt is repeated on a later call. The report adds the package name and,
 * when the device gives one, the phone number encrypted with the embedded RSA public key.
 * tryStatisticsAppStart waits two seconds and then sends a launch datapoint. If that request fails
 * with a certificate-related SSL error, the backup DNS HTTPS config is turned off and the global
 * dialog may be shown.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.globalDialog.GlobalDialog;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PhoneNumberUtil;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.util.HashMap;

import org.json.JSONObject;

import app.dns.DnsManager;
import app.dns.model.DnsBackupConfig;

public class StatisticsReporter {
	private static final String PROTOCOL_DATE_KEY = "zy_protocol_date";
	/**
	 * 统计上报成功的日期
	 */
	private static final String INIT_DATE_KEY = "SYS_INIT_DATE";

	/**
	 * The public key RsaUtil.encrypt uses for the phone number in tryStatistics.
	 */
	public static final String SYS_PUBLIC_KEY =
	         "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyfydO3AeznV8gJlS14todEm+tOoXwCK/Nc9zTLHWWgIzfp2L3etUCoBw6CGn4asgR1Das1WpG6Z9rVvYlQ4IyKcTsa+eDXmRdEj0tYuIeH7X1uDQ9O7i15QaJEGovP6hfHOGvNnUj2EdTVu8hWLPBkFmZchZdfQfZZWaF4XkOsQIDAQAB";

	public static void tryStatistics(String url) {

		// Reads the date of the last finished report; 0 is used when none has been saved.
		boolean initDate = Util.isToday(SPHelperTemp.getInstance().getInt(INIT_DATE_KEY, 0));

		if (initDate == false) {
			if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
				return;
			}

			// A new channel is made for each call, and its listener records today's date only on
			// EVENT_ON_FINISH_STRING. Errors leave the date unchanged, so the next call tries
			// again.
			HttpChannel mChannel = new HttpChannel();

			mChannel.setOnHttpEventListener(new HttpEventListener() {
				@Override
				public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object param) {
					switch (eventType) {
						case HttpConstants.EVENT_ON_FINISH_STRING: {
							// 请求结束
							SPHelperTemp.getInstance().setInt(INIT_DATE_KEY, Util.getCurrDate());
							break;
						}
					}
				}
			});
			// URL.appendURLParam adds the common parameters; the package name is appended after
			// them with "&".
			String u = URL.appendURLParam(url);
			u += "&package=" + Device.getApkPackage();

			String mobile_phone = PhoneNumberUtil.getPhoneNumber(IreaderApplication.getInstance());

			if (!TextUtils.isEmpty(mobile_phone)) {

				// If encryption returns empty, the mobile_phone parameter is left out and the
				// report is still sent.
				String rsa_mobile_phone = RsaUtil.encrypt(mobile_phone, SYS_PUBLIC_KEY);
				if (!TextUtils.isEmpty(rsa_mobile_phone)) {
					u += "&mobile_phone=" + rsa_mobile_phone;
				}
			}

			mChannel.getUrlString(u);
		}

	}

	/**
	 * The request carries one parameter, datapoint, holding {"action_type":"launch"}. The response
	 * body is not read; the listener reacts only to the error and finish events.
	 */
	private static void sendAppLaunchStatistics(final String url) {
		HttpChannel mChannel = new HttpChannel();

		mChannel.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object param) {
				switch (eventType) {
				case HttpConstants.EVENT_ON_ERROR: {
					// 请求出错
					try {
						// param is expected to be the error text. A different type throws
						// ClassCastException, which the Throwable catch logs.
						String eStr = (String) param;
						if (!TextUtils.isEmpty(eStr) && eStr.contains("SSLHandshakeException")) {
							// Any SSL handshake failure turns off HTTPS in the backup DNS config,
							// whatever the cause of the certificate error.
							DnsBackupConfig cfg = DnsManager.getInstance().getBackupBean();
							if (cfg != null && cfg.mHttpsConf != null) {
								cfg.mHttpsConf.enabled = false;
							}

							// The dialog is shown only for ExtCertPathValidatorException, or when
							// the channel's error detail names a not-yet-valid or expired
							// certificate. Any other handshake error ends at the break below,
							// which leaves the switch.
							if (!eStr.contains("ExtCertPathValidatorException")) {
								if (httpClient == null || httpClient.mHttpChannelTag == null
										|| TextUtils.isEmpty(httpClient.mHttpChannelTag.mErrorDetail)
										|| (!httpClient.mHttpChannelTag.mErrorDetail
												.contains("CertificateNotYetValidException")
												&& !httpClient.mHttpChannelTag.mErrorDetail
														.contains("CertificateExpiredException"))) {
									break;
								}
							}

							// The flag is set before check2ShowDialog, which presumably reads it
							// to decide whether to show the dialog.
							GlobalDialog.needShowDialog = true;
							GlobalDialog.check2ShowDialog(null);

						}
					} catch (Throwable e) {
						LOG.W("StatisticsAppStart", param == null ? "" : param.toString());
					}
					break;
				}
				case HttpConstants.EVENT_ON_FINISH_STRING: {
					// 请求结束
					SPHelperTemp.getInstance().setBoolean("phone_time_tip_never", false);
					break;
				}
				}
			}
		});
		String u = URL.appendURLParam(url);

		HashMap<String, String> params = new HashMap<>();
		// If building the JSON fails, data stays empty and the request goes out without a
		// datapoint parameter.
		String data = "";
		try {
			JSONObject json = new JSONObject();
			json.put("action_type", "launch");
			data = json.toString();
		} catch (Exception e) {
		}
		if (!TextUtils.isEmpty(data))
		params.put("datapoint", data);

		mChannel.getUrlString(u, params);
	}

	/**
	 * The network is checked once, at call time. The send runs 2000 ms later on the application
	 * handler without checking the network again.
	 */
	public static void tryStatisticsAppStart(final String url) {
		if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
			return;
		}

		IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				sendAppLaunchStatistics(url);
			}
		}, 2000);
	}

}
