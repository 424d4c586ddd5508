/*
 * Rewrites an http URL to https when the DNS backup config has its HTTPS switch on and the URL's
 * host is in its domain list; other input comes back unchanged, except that empty input gives
 * null.
 */
package com.torbedor.net;

import com.torbedor.iReader.tools.StringUtil;

import app.dns.DnsManager;
import app.dns.model.DnsBackupConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public final class UrlTransformer {

	private UrlTransformer() {
		throw new AssertionError();
	}

	public static String transformUrl(String url) {

		if (StringUtil.isEmptyNull(url)) {
			return null;
		}

		if (url.startsWith("javascript")) {
			return url;
		}

		String tmpUrl = url;
		DnsBackupConfig backupConfig = DnsManager.getInstance().getBackupBean();
		if (null == backupConfig || null == backupConfig.mHttpsConf || !backupConfig.mHttpsConf.enabled) {
			return tmpUrl;
		}

		// 仅名单中的域名转换为https
		List<String> domainsWhiteList = backupConfig.mHttpsConf.domains;
		if (null == domainsWhiteList || domainsWhiteList.isEmpty()) {
			return tmpUrl;
		}

		URL tmpURL;
		try {
			tmpURL = new URL(url);
		} catch (MalformedURLException e) {
			// 处理异常
			return tmpUrl;
		}

		String host = tmpURL.getHost();
		if (!domainsWhiteList.contains(host)) {
			return tmpUrl;
		}

		String startHttp = null;
		String endHttp = null;

		if (url.startsWith("http")) {
			startHttp = "http";
			endHttp = "https";
		}

		if (url.startsWith("HTTP")) {
			startHttp = "HTTP";
			endHttp = "HTTPS";
		}

		if (startHttp != null && !url.startsWith(endHttp)) {
			tmpUrl = url.replaceFirst(startHttp, "https");
		}

		return tmpUrl;
	}
}
