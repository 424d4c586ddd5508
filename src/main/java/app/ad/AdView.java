/*
 * Base for a placed ad: it holds one AdPlacementItem and an AdListener, records when the ad was
 * shown, and sends click, show and install reports. For each report it asks the placement's
 * AdAction whether the report is needed and for its URL. It then fills that URL with device
 * parameters built from the subclass's Context and hands it to AdService as a report intent.
 * Subclasses supply the Context and add their own log parameters.
 */
package app.ad;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import admodel.AdAction;
import admodel.AdHistory;
import admodel.AdPlacementItem;

import ad.DeviceUtils;
import ad.Md5Util;
import ad.TemplateUtil;

import com.torbedor.ad.AdService;

import java.util.Date;
import java.util.Map;

public abstract class AdView {
	protected AdPlacementItem placement;
	protected AdListener listener;

	public AdView(AdPlacementItem placementAd) {
		placement = placementAd;
	}

	public void setAdlistener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Does nothing when history, placement or pos is missing; otherwise records the current time
	 * from DeviceUtils.fixedNow() against this ad's id and pos.
	 */
	protected void recordShowTime(AdHistory history, String pos) {
		if (history == null || placement == null
				|| TextUtils.isEmpty(pos)) {
			return;
		}
		long now = DeviceUtils.fixedNow();
		Date nowDate = new Date(now);
		history.setShowTimes(nowDate, placement.getAd().getAdId(), pos);
	}

	/**
	 * Click, show and install reports share one shape: ask the placement's AdAction whether
	 * reporting is needed, then send its URL. Unlike getAdId, these assume that placement and its
	 * action are non-null.
	 */
	protected void reportClick() {
		AdAction action = placement.getPlacement().getAction();
		if (action.needReportClickAction()) {
			String url = action.getClickReportUrl();
			sendReport(url);
		}
	}

	protected void reportShow() {
		AdAction action = placement.getPlacement().getAction();
		if (action.needReportShowAction()) {
			String url = action.getShowReportUrl();
			sendReport(url);
		}
	}

	protected void reportInstall() {
		AdAction action = placement.getPlacement().getAction();
		if (action.needReportInstallAction()) {
			String url = action.getInstallReportUrl();
			sendReport(url);
		}
	}

	public String getAdId() {
		return placement != null && placement.getAd() != null ? placement
				.getAd().getAdId() : null;
	}

	public String getPlacementPosition() {
		return placement != null && placement.getPlacement() != null ?placement.getPlacement().getPositionId():null;
	}

	/**
	 * 上报时替换参数
	 */
	private ArrayMap<String, String> buildReportParams() {
		// Device identifiers are MD5-hashed and upper-cased, and each is added only when its hash
		// is non-empty; OS, TS (current millis), UA (URL-encoded) and an empty IP are always
		// added.
		Context ctx = getContext();
		ArrayMap<String, String> baseMaps = new ArrayMap<String, String>();
		String md5IMEI = Md5Util.getMD5(DeviceUtils.getDeviceId(ctx));
		String md5MAC = Md5Util.getMD5(DeviceUtils.getWifiAddress(ctx));
		String md5AID = Md5Util.getMD5(DeviceUtils.getAndroidId(ctx));
		String ua = DeviceUtils.urlEncode(DeviceUtils.getUserAgent(ctx));
		baseMaps.put("OS", "Android");
		baseMaps.put("TS", String.valueOf(System.currentTimeMillis()));
		baseMaps.put("UA", ua);
		baseMaps.put("IP", "");
		if (!TextUtils.isEmpty(md5IMEI)) {
			baseMaps.put("IMEI", md5IMEI.toUpperCase());
		}
		if (!TextUtils.isEmpty(md5MAC)) {
			baseMaps.put("MAC", md5MAC.toUpperCase());
		}
		if (!TextUtils.isEmpty(md5AID)) {
			baseMaps.put("ANDROIDID", md5AID.toUpperCase());
		}
		return baseMaps;
	}

	/**
	 * 发送上报请求
	 * 
	 * @param url
	 *            目标地址
	 */
	private void sendReport(String url) {
		// The URL template is rendered with fresh parameters on every report, so TS differs per
		// call; the result goes to AdService with action com.torbedor.ad.report.log and max_retry
		// 1, started from the subclass's Context.
		String dstUrl = TemplateUtil.render(
				url, buildReportParams());
		Context ctx = getContext();
		Intent intent = new Intent(ctx, AdService.class);
		intent.setAction("com.torbedor.ad.report.log");
		intent.putExtra("max_retry", 1);
		intent.putExtra("url", dstUrl);
		ctx.startService(intent);
	}

	protected abstract Context getContext();

	public abstract void appendLogParams(int actionType,
			Map<String, String> logParams);
}
