/*
 * Loads, caches and shows one full-screen video ad from the TTAdSdk, and reports its lifecycle to
 * the app's analytics. showAd stores the caller's context in fields (source, position, book, tip).
 * It then shows the cached ad if that is still valid, or else starts a load that shows the ad once
 * it arrives; preLoadAd fills the cache ahead of time. A VideoAdHolder wraps each loaded ad with
 * its load time, expires it after an hour and drops it after one show. Interaction callbacks read
 * the stored fields to show the tip and send events, and closing an ad releases audio focus and
 * preloads the next one.
 */
package ad.video;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ActivityTracker;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NetworkUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.media.AudioFocusManager;
import com.torbedor.iReader.voice.media.IFocusPlayer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 视频广告管理类
 */
public class VideoAdManager {

	public static final String TAG = "ad_Video";
	private static VideoAdManager instance;
	/**
	 * Its player is FocusPlayerStub, whose controls do nothing, so this manager is used here only
	 * to request focus before a show and release it on close.
	 */
	private AudioFocusManager audioFocusManager;
	private TTAdNative adNative;
	/**
	 * Replaced on each successful load and cleared by releaseAd once invalid. Because the holder
	 * nulls its ad after a show, an invalid holder means spent or expired.
	 */
	private volatile VideoAdHolder cachedAd;

	//是否是加载中
	private boolean loading;

	//广告位来源 & 广告位id & 书籍id & 书籍名称 & 文案
	private String adSource, posId, bookId, bookName, tip;

	//未失败时 失败code & 失败信息的占位值
	private static final String NOT_FAIL_KEY = "not_fail", NOT_FAIL_MESSAGE_KEY = "not_fail_message";

	/**
	 * Double-checked lazy creation. The constructor calls AdSdkHelper.get(), so the first call
	 * here may initialize the SDK itself.
	 */
	public static VideoAdManager getInstance() {
		if (instance == null) {
			synchronized (VideoAdManager.class) {
				if (instance == null) {
					instance = new VideoAdManager(IreaderApplication.getInstance());
				}
			}
		}
		return instance;
	}

	private VideoAdManager(Application application) {
		TTAdManager adManager = AdSdkHelper.get();
		this.adNative = adManager.createAdNative(application);
		audioFocusManager = new AudioFocusManager(new FocusPlayerStub());
	}

	/**
	 * Does nothing while a request is in flight or when offline. loadAd(false, null) only fills
	 * cachedAd and shows nothing.
	 */
	public void preLoadAd() {
		if (!loading && NetworkUtil.isNetworkAvailable()) {
			loadAd(false, null);
		}
	}

	/**
	 * The context fields are overwritten before showing, so every later callback reports against
	 * the most recent call. A null activity does nothing at all, not even a failure report.
	 */
	public void showAd(Activity activity, String adSource, String posId, String bookId, String bookName, String tip) {
		if (activity != null) {
			this.adSource = adSource;
			this.posId = posId;
			this.bookId = bookId;
			this.bookName = bookName;
			this.tip = tip;
			if (cachedAd != null && cachedAd.isValid()) {
				showLoadedAd(activity, cachedAd);
			} else {
				loadAd(true, activity);
			}
		}
	}

	/**
	 * Handles three cases. Offline, it reports failure code -1003 for a TIPS show request. A
	 * still-valid cachedAd is reused and shown if isShowAd. Otherwise a new request is made. The
	 * loading flag is not checked here, so a showAd during a preload starts another request.
	 */
	private void loadAd(final boolean isShowAd, final Activity activity) {
		if (!NetworkUtil.isNetworkAvailable()) {
			if (isShowAd && "TIPS".equals(posId)) {
				reportClickEvent(adSource, "reading", bookId, bookName, "load_fail", "", "", "ad", "", "提示页", "3", String.valueOf(-1003), "网络错误");
			}
		} else if (cachedAd != null && cachedAd.isValid()) {
			if (isShowAd && activity != null) {
				showLoadedAd(activity, cachedAd);
			}
		} else {
			// Cleared by onError, onFullScreenVideoCached and onFullScreenVideoAdLoad, which lets
			// preLoadAd run again.
			loading = true;
			//创建广告请求参数AdSlot
			AdSlot adSlot = new AdSlot.Builder()
					.setCodeId(AdSdkHelper.getCodeId())
					.setSupportDeepLink(true)
					.setImageAcceptedSize(1080, 1920)
					.setMediaExtra("media_extra")
					.setOrientation(1)//期望视频的播放方向
					.build();
			//请求广告
			adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
				// Only a TIPS show request reports the SDK's code and message. A preload failure
				// is only logged.
				@Override
				public void onError(int code, String message) {
					LOG.E(TAG, "onError_code:" + code + ",message:" + message);
					loading = false;
					if (isShowAd && "TIPS".equals(posId)) {
						reportClickEvent(adSource, "reading", bookId, bookName, "load_fail", "", "", "ad", "", "提示页", "3", String.valueOf(code), message);
					}
				}

				//视频资源缓存到本地的回调
				@Override
				public void onFullScreenVideoCached() {
					LOG.E(TAG, "onFullScreenVideoCached ");
					loading = false;
				}

				//视频广告素材加载完成的回调
				@Override
				public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
					LOG.E(TAG, "onFullScreenVideoAdLoad:");
					// The new holder replaces any previous one and attaches this manager's
					// interaction and download listeners in its constructor.
					cachedAd = new VideoAdHolder(ad);
					loading = false;
					if (isShowAd && activity != null) {
						showLoadedAd(activity, cachedAd);
					}
				}
			});
		}
	}

	/**
	 * The ad is shown on the UI thread after audio focus is requested, and showVideoAd checks
	 * validity again there. For TIPS, a null or expired holder is reported with code -1010.
	 */
	private void showLoadedAd(final Activity activity, final VideoAdHolder ad) {
		if (ad != null && ad.isValid()) {
			PluginRely.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//请求焦点
					audioFocusManager.requestFocus();
					//展示广告
					ad.showVideoAd(activity);
				}
			});
		} else if ("TIPS".equals(posId)) {
			reportClickEvent(adSource, "reading", bookId, bookName, "load_fail", "", "", "ad", "", "提示页", "3", String.valueOf(-1010), "无广告信息或广告信息无效");
		}
	}

	/**
	 * Called from onAdClose. After a show the holder's ad is null, so isValid is false and the
	 * spent holder is dropped. A holder that is still valid is kept.
	 */
	private void releaseAd() {
		//放弃焦点
		audioFocusManager.releaseFocus();
		if (cachedAd != null && !cachedAd.isValid()) {
			cachedAd = null;
		}
	}

	/**
	 * Acts only when entering multi-window mode. The tracked current activity is finished and the
	 * tracker cleared only if its class name matches the SDK's full-screen video activity.
	 */
	public static void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		if (isInMultiWindowMode) {//进入分屏模式，关闭全屏视频广告页
			String mName = "com.bytedance.sdk.openadsdk.activity.TTFullScreenVideoActivity";
			// An empty default keeps equals false when no activity is tracked, so finish is never
			// called on null.
			String cName = "";
			if (ActivityTracker.mCurrentActivity != null) {
				cName = ActivityTracker.mCurrentActivity.getClass().getName();
			}
			if (mName.equals(cName)) {
				ActivityTracker.mCurrentActivity.finish();
				ActivityTracker.mCurrentActivity = null;
			}
		}
	}

	/**
	 * 通过延迟时间控制视频广告什么时候开始出现跳过按钮
	 */
	public static void addCloseButton(final Activity activity) {
		// Only the SDK's full-screen video activity is affected. The skip button is forced visible
		// after getSkipViewShowDelay milliseconds through a Runnable posted on the application
		// handler.
		if (activity != null) {
			String cName = activity.getClass().getName();
			String mName = "com.bytedance.sdk.openadsdk.activity.TTFullScreenVideoActivity";
			if (mName.equals(cName)) {
				long delayTime = getSkipViewShowDelay();
				IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Any exception from looking up or changing the SDK's views is swallowed
						// inside the posted task.
						try {
							showSkipButton(activity);
						} catch (Exception exception) {
						}
					}
				}, delayTime);
			}
		}
	}

	/**
	 * The default of 6000 ms stays when there is no AdProxy, the result is null, or the key is
	 * absent. For example, a proxy that returns 3000 makes the button appear 3 s after
	 * addCloseButton.
	 */
	private static long getSkipViewShowDelay() {
		long delayMillis = 6000L;
		AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
		if (adProxy != null) {
			Bundle arg = new Bundle();
			arg.putString("transact_command", "get_tt_video_skip_view_show_delay");
			Bundle result = adProxy.transact(arg, null);
			if (result != null) {
				delayMillis = result.getLong("tt_video_skip_view_show_delay", delayMillis);
			}
		}
		LOG.E(TAG, "getTTVideoSkipViewShowDelay_delayMillis:" + delayMillis);
		return delayMillis;
	}

	/**
	 * Shows the skip view only if it exists and is hidden. When a close view exists, this happens
	 * only while that close view is also hidden, so the two are not both forced visible.
	 */
	private static void showSkipButton(final Activity activity) {
		View ttCloseView = activity.findViewById(R.id.tt_video_ad_close);
		View ttSkipView = activity.findViewById(R.id.tt_video_skip_ad_btn);
		if (ttCloseView != null) {
			if (ttCloseView.getVisibility() != View.VISIBLE && ttSkipView != null && ttSkipView.getVisibility() != View.VISIBLE) {
				ttSkipView.setVisibility(View.VISIBLE);
			}
		} else {
			if (ttSkipView != null && ttSkipView.getVisibility() != View.VISIBLE) {
				ttSkipView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds one expose record with a single block and ad_source in ext, sends it through
	 * Util.showEvent and logs every field.
	 */
	private void reportExposeEvent(final String adSource, final String page_type, final String page_key, final String page_name, final String cli_res_type,
								   final String blockType, final String blockId, final String blockName, final String blockPos) {
		EventMapData eventMapData = new EventMapData();
		eventMapData.page_type = page_type;
		eventMapData.page_key = page_key;
		eventMapData.page_name = page_name;
		eventMapData.cli_res_type = cli_res_type;
		ExposeBlock exposeBlock = new ExposeBlock();
		exposeBlock.type = blockType;
		exposeBlock.id = blockId;
		exposeBlock.name = blockName;
		exposeBlock.pos = blockPos;
		eventMapData.blocks = new ArrayList<>();
		eventMapData.blocks.add(exposeBlock);
		HashMap<String, String> ext = new HashMap<>();
		ext.put("ad_source", adSource);

		eventMapData.ext = ext;
		Util.showEvent(eventMapData);
		LOG.E(TAG, "adSource:" + adSource + ",page_type:" + page_type + ",page_key:" + page_key + ",page_name:" + page_name + ",cli_res_type:" + cli_res_type + ",blockType:" + blockType + ",blockId:" + blockId + ",blockName:" + blockName + ",blockPos:" + blockPos);
	}

	/**
	 * Unlike expose records, block fields sit directly on the click record. fail_code and
	 * fail_message enter ext only when they differ from the NOT_FAIL placeholders. Success events
	 * pass those placeholders, while failures pass real values such as "-1003".
	 */
	private void reportClickEvent(final String adSource, final String page_type, final String page_key, final String page_name, final String cli_res_type, final String cli_res_id,
								  final String cli_res_name, final String blockType, final String blockId, final String blockName, final String blockPos,
								  final String failCode, final String failMessage) {
		EventMapData eventMapData = new EventMapData();
		eventMapData.page_type = page_type;
		eventMapData.page_key = page_key;
		eventMapData.page_name = page_name;
		eventMapData.cli_res_type = cli_res_type;
		eventMapData.cli_res_id = cli_res_id;
		eventMapData.cli_res_name = cli_res_name;
		eventMapData.block_type = blockType;
		eventMapData.block_id = blockId;
		eventMapData.block_name = blockName;
		eventMapData.block_pos = blockPos;
		HashMap<String, String> ext = new HashMap<>();
		ext.put("ad_source", adSource);
		if (!NOT_FAIL_KEY.equals(failCode)) {
			ext.put("fail_code", failCode);
		}
		if (!NOT_FAIL_MESSAGE_KEY.equals(failMessage)) {
			ext.put("fail_message", failMessage);
		}
		eventMapData.ext = ext;
		Util.clickEvent(eventMapData);
		LOG.E(TAG, "adSource:" + adSource + ",page_type:" + page_type + ",page_key:" + page_key + ",page_name:" + page_name + ",cli_res_type:" + cli_res_type + ",blockType:" + blockType + ",blockId:" + blockId + ",blockName:" + blockName + ",blockPos:" + blockPos + ",failCode:" + failCode + ",failMessage:" + failMessage);
	}

	/**
	 * An inner class, because the listeners it attaches read the manager's current context fields.
	 */
	public class VideoAdHolder {
		TTFullScreenVideoAd ad;
		long loadTime;

		VideoAdHolder(TTFullScreenVideoAd ad) {
			this.ad = ad;
			this.loadTime = SystemClock.elapsedRealtime();
			this.ad.setFullScreenVideoAdInteractionListener(new FullScreenInteractionListener());
			this.ad.setDownloadListener(new AppDownloadListener());
		}

		public boolean isValid() {
			// Valid while an ad is held and at most 3,600,000 ms (one hour) have passed on
			// elapsedRealtime since the load. For example, an ad loaded at 1,000,000 is valid at
			// 4,600,000 and expired at 4,600,001.
			return ad != null && (SystemClock.elapsedRealtime() - loadTime <= 1L * 60 * 60 * 1000);
		}

		public void showVideoAd(Activity activity) {
			if (isValid()) {
				ad.showFullScreenVideoAd(activity);
				// Nulling the ad makes the holder invalid, so each loaded ad is shown at most
				// once.
				ad = null;
			}
		}
	}

	/**
	 * Its controls do nothing and isPlaying is always false. It only gives AudioFocusManager a
	 * player to hold.
	 */
	private static class FocusPlayerStub implements IFocusPlayer {

		@Override
		public void start() {

		}

		@Override
		public void pause() {

		}

		@Override
		public void stop() {

		}

		@Override
		public boolean isPlaying() {
			return false;
		}
	}

	private class FullScreenInteractionListener implements TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {

		@Override
		public void onAdShow() {
			LOG.E(TAG, "onAdShow");
			// The tip is cleared after its toast, so it shows once per showAd even if onAdShow
			// fires again.
			if (!TextUtils.isEmpty(tip)) {
				APP.showToast(tip);
				tip = "";
			}
			// A TIPS show sends both an expose event and a load_suc click event.
			if ("TIPS".equals(posId)) {
				reportExposeEvent(adSource, "reading", bookId, bookName, "expose", "ad", "", "", "3");

				reportClickEvent(adSource, "reading", bookId, bookName, "load_suc", "", "", "ad", "", "提示页", "3", NOT_FAIL_KEY, NOT_FAIL_MESSAGE_KEY);
			}
		}

		@Override
		public void onAdVideoBarClick() {
			LOG.E(TAG, "onAdVideoBarClick");
			if ("TIPS".equals(posId)) {
				reportClickEvent(adSource, "reading", bookId, bookName, "ad", "", "", "ad", "", "提示页", "3", NOT_FAIL_KEY, NOT_FAIL_MESSAGE_KEY);
			}
		}

		@Override
		public void onAdClose() {
			LOG.E(TAG, "onAdClose");
			//放弃焦点
			releaseAd();
			// Starts loading the next ad right after close, unless a request is in flight or the
			// network is down.
			preLoadAd();
			if ("TIPS".equals(posId)) {
				reportClickEvent(adSource, "reading", bookId, bookName, "close", "", "", "ad", "", "提示页", "3", NOT_FAIL_KEY, NOT_FAIL_MESSAGE_KEY);
			}
		}

		@Override
		public void onVideoComplete() {
			LOG.E(TAG, "onVideoComplete");
			if ("TIPS".equals(posId)) {
				// Uses its own page type and name for the video end page instead of reading and
				// bookName.
				reportExposeEvent(adSource, "haoyue_videoend", bookId, "浩阅视频结束页", "show", "", "", "", "");
			}
		}

		@Override
		public void onSkippedVideo() {
			LOG.E(TAG, "onSkippedVideo");
			// A skip is reported for every position, not only TIPS.
			reportClickEvent(adSource, "reading", bookId, bookName, "skip", "", "", "ad", "", "提示页", "3", NOT_FAIL_KEY, NOT_FAIL_MESSAGE_KEY);
		}
	}

	/**
	 * Per-ad download listener attached by VideoAdHolder. It only logs under this manager's TAG.
	 */
	private class AppDownloadListener implements TTAppDownloadListener {

		@Override
		public void onIdle() {
			LOG.E(TAG, "onIdle");
		}

		@Override
		public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
			LOG.E(TAG, "onDownloadActive:" + ",totalBytes:" + totalBytes + ",currBytes:" + currBytes + ",fileName:" + fileName + ",appName:" + appName);
		}

		@Override
		public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
			LOG.E(TAG, "onDownloadPaused:" + ",totalBytes:" + totalBytes + ",currBytes:" + currBytes + ",fileName:" + fileName + ",appName:" + appName);
		}

		@Override
		public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
			LOG.E(TAG, "onDownloadFailed:" + ",totalBytes:" + totalBytes + ",currBytes:" + currBytes + ",fileName:" + fileName + ",appName:" + appName);
		}

		@Override
		public void onDownloadFinished(long totalBytes, String fileName, String appName) {
			LOG.E(TAG, "onDownloadFinished:" + ",totalBytes:" + totalBytes + ",fileName:" + fileName + ",appName:" + appName);
		}

		@Override
		public void onInstalled(String fileName, String appName) {
			LOG.E(TAG, "onInstalled:" + ",fileName:" + fileName + ",appName:" + appName);
		}
	}
}
