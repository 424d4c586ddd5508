/*
 * Collects the discover page addresses. Every constant but EPBOOK is URL.URL_BASE_PHP plus an
 * app.php path whose ca parameter picks the page, and some add a key or title parameter. The
 * strings are joined once, when the class loads.
 */
package com.torbedor.iReader.discover;

import com.torbedor.iReader.app.URL;

/**
 * 发现页使用的url
 */
public class DiscoverUrls {
	public static final String URL_DATA = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=ClientApi_Discovery.Index";
	public static final String CIRCLE = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=FDA";
	public static final String FREE = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=ch_free&title=今日免费";
	public static final String TASK = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Task.Index";
	public static final String ACTIVITY = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=ch_comActivity&title=活动";
	public static final String PAPER_BOOK = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=XZZS";
	public static final String SIGN = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Sign.Index";
	public static final String EPBOOK = "http://mall.shop.example/zyshop/shop/detail?productId=92974&id=92974";
}
