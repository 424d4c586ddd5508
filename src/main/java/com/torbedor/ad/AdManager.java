/*
 * Singleton entry point for the ad feature, driven by the host app. It gathers app parameters and
 * supported platform, type and position lists, builds signed form-encoded request bodies, and
 * hands all network work to AdService as startService intents that carry an action string, a url
 * and data. It reads the cached schedule file into an AdPool, which answers position lookups and
 * lists ads whose resources are not ready yet. Show history is read from its file when the
 * instance is built and saved again by writeAdHistory. Nothing is sent until a Signer is set, and
 * schedule updates also need at least one base parameter.
 */
package com.torbedor.ad;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import admodel.Ad;
import admodel.AdHistory;
import admodel.AdPlacementItem;
import admodel.AdPool;

import ad.AdConstants;
import ad.AdStorage;
import ad.DeviceUtils;
import ad.FileUtils;
import ad.LogUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 广告管理入口
 *
 */
public class AdManager {

	/**
	 * Key for the app id in baseParams. buildUpdateData does nothing while baseParams is empty, so
	 * this value or the ext params must be set first.
	 */
	private static final String KEY_APP_ID            = "app_id";
	
	/**
	 * Keys filled on every update from the AdConstants arrays, each joined into one
	 * comma-separated string.
	 */
	private static final String KEY_SUPPORT_PLATFORM  = "support_platform";
	private static final String KEY_SUPPORT_AD_TYPE   = "support_ad_type";
	private static final String KEY_SUPPORT_POSITION  = "support_position";
	
	/**
	 * Created lazily in getInstance under the class lock.
	 */
	private static AdManager instance;
	
	private Signer signer;
	/**
	 * Shared request map. buildUpdateData writes the list, timestamp and sign entries into it, so
	 * they stay here and are overwritten on the next call.
	 */
	private ArrayMap<String, String> baseParams = new ArrayMap<String, String>();
	private AdHistory adHistory;
	/**
	 * Null until loadAdSchedule parses a file. Until then getAdByPosition returns null and
	 * downloadAdResource does nothing.
	 */
	private AdPool adSchedule;	
	
	/**
	 * The root storage directory is made before the history file is read.
	 */
	private AdManager() {
		ensureRootDir();
		
		adHistory = AdHistory.createByFile(AdStorage.getAdShowHistoryFileString());
	}
	
	/**
	 * The null check runs inside the lock, so concurrent first calls share one instance.
	 */
	public static AdManager getInstance() {
		synchronized (AdManager.class) {
			if (instance == null) {
				instance = new AdManager();
			}
		}
		
		return instance;
	}
	
	/**
	 * 切换至绘读环境
	 */
	public void switchToHuidu() {
		// Overwrites the shared static plan URL for every later updateSchedule call in this
		// process.
		AdConstants.URL_API_GET_PLAN                = "http://mtest.ad.example/api/internal.do";
	}
	
	/**
	 * 设置签名器
	 */
	public void setISignHandler(Signer signer) {
		this.signer  = signer;
	}
	
	/**
	 * A null array is ignored and the previous value is kept. The array is stored by reference,
	 * not copied.
	 */
	public void setSupportPlatform(int[] platforms) {
		if (platforms != null) {
			AdConstants.SUPPORT_AD_PLATFORM = platforms;
		}
	}
	
	public void setSupportAdType(int[] types) {
		if (types != null) {
			AdConstants.SUPPORT_AD_TYPE = types;
		}
	}
	
	public void setSupportPosition(String[] positions) {
		if (positions != null) {
			AdConstants.SUPPORT_AD_POSITION = positions;
		}
	}
	
	public void setBaseAppParams(String appid) {
		this.baseParams.put(KEY_APP_ID, appid);
	}
	
	/**
	 * Entries with the same key, app_id included, replace earlier values.
	 */
	public void setExtAppParams(Map<String, String> params) {
		this.baseParams.putAll(params);
	}	
	
	public AdHistory getHistory() {
		return adHistory;
	}
	
	/**
	 * Returns null when no schedule is loaded or the position is null or empty.
	 */
	public AdPlacementItem getAdByPosition(String position) {
		return adSchedule != null && !TextUtils.isEmpty(position) ? adSchedule.getAdByPosition(position) : null;
	}
	
	/**
	 * Returns true only when the schedule file holds non-empty content that AdPool turns into a
	 * non-null pool. A missing or empty file keeps the previous pool, but a parse that returns
	 * null clears it.
	 */
	public boolean loadAdSchedule(Context context) {

		boolean result = false;
		File file = DeviceUtils.getScheduleFile(context);
		if (file != null) {
			String content = FileUtils.read(file);
			if (!TextUtils.isEmpty(content)) {
			    LogUtil.E("AD", "AdSchedule:" + content);
			    adSchedule = AdPool.createFromJson(content);
			    LogUtil.E("AD", "load AdSchedule:" + (adSchedule != null));
				result = adSchedule != null;
			}
		}
		
		return result;
	}
	
	/**
	 * 更新当前已订阅的广告
	 */
	public void updateSchedule(Context context) {	
		if (context != null) {			
			// Null when there is no signer, baseParams is empty or building fails; then no intent
			// is sent.
			byte[] postData = buildUpdateData();
			if (postData != null) {
				Intent intent = new Intent(context, AdService.class);
				intent.setAction("com.torbedor.ad.update.adschedule");
				intent.putExtra("url",  AdConstants.URL_API_GET_PLAN);
				intent.putExtra("data", postData);
				context.startService(intent);
			}
		}
	}
	
	/**
	 * 下载广告资源
	 */
	public void downloadAdResource(Context context) {
		if (adSchedule != null && context != null) {
			// Starts one intent per ad. AdService itself skips resources that are already on disk
			// or already being downloaded. Null entries are skipped.
			List<Ad> ads = adSchedule.getResNotReadyAds();
			for (int i = 0; i < ads.size(); i++) {
				Ad ad = ads.get(i);
				if (ad != null) {
					Intent intent = new Intent(context, AdService.class);
					intent.setAction("com.torbedor.ad.download.resource");
					intent.putExtra("type", ad.getResource().getResourceType());
					intent.putExtra("url",  ad.getResource().getResourceUrl());
					context.startService(intent);
				}
			}
		}
	}
	
	public void writeAdHistory() {
		if (adHistory != null) {
			// Writes to the same file that the constructor read.
			adHistory.writeToFile(AdStorage.getAdShowHistoryFileString());
		}
	}
	
	/**
	 * No max_retry extra is set, so the service uses its default retry count.
	 */
	public void reportAdLog(Context context, int action, Map<String, String> param) {
		byte[] data = buildReportData(action, param);
		
		if (data != null) {
			Intent intent = new Intent(context, AdService.class);
			intent.setAction("com.torbedor.ad.report.log");
			intent.putExtra("data", data);
			intent.putExtra("url", "http://log.example/ad-agent/slog");
			context.startService(intent);
		}
	}
	
	/**
	 * Builds "data=<url-encoded JSON>&sign_type=RSA&sign=<url-encoded signature>". For example,
	 * param {pos:"a"} with action 2 gives the JSON {"pos":"a","action":"2","timestamp":"<now>"}.
	 * The action and timestamp entries replace any same-named keys in param. Returns null when
	 * there is no signer, param is null or empty, or any step throws.
	 */
	private byte[] buildReportData(int action, Map<String, String> param) {
		byte[] result = null;
		
		if (signer != null && param != null && !param.isEmpty()) {
			try {
				JSONObject obj = new JSONObject();
				Iterator<Map.Entry<String, String>> it = param.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					if (entry != null) {
						obj.put(entry.getKey(), entry.getValue());
					}
				}
				obj.put("action", String.valueOf(action));
				obj.put("timestamp", String.valueOf(System.currentTimeMillis()));
				
				String paramData = obj.toString();
				
				StringBuilder bd = new StringBuilder();
				bd.append("data").append("=")
				.append(DeviceUtils.urlEncode(paramData)).append("&");
				bd.append("sign_type").append("=").append("RSA").append("&");
				// The signature covers the exact JSON text placed in data, before URL encoding.
				bd.append("sign").append("=").append(DeviceUtils.urlEncode(signer.sign(paramData)));
				
				try {
					result = bd.toString().getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} catch (Exception ex) {
			}
		}
		
		return result;
	}
	
	//签名
	private byte[] buildUpdateData() {
		// Returns null unless a signer is set and baseParams has at least one entry. Any exception
		// is printed and also gives null.
		byte[] data = null;
		
		if (signer != null && !baseParams.isEmpty()) {
			try {
				baseParams.put(KEY_SUPPORT_PLATFORM, DeviceUtils.appendIntArrayBy(AdConstants.SUPPORT_AD_PLATFORM, ','));
				baseParams.put(KEY_SUPPORT_AD_TYPE,  DeviceUtils.appendIntArrayBy(AdConstants.SUPPORT_AD_TYPE, ','));
				baseParams.put(KEY_SUPPORT_POSITION, DeviceUtils.appendStrArrayBy(AdConstants.SUPPORT_AD_POSITION, ','));
				// Refreshed on every call, so each request is signed over a new value.
				baseParams.put("timestamp", String.valueOf(System.currentTimeMillis()));
				
				// The signature is taken over the sorted string of every entry currently in the
				// map, then stored under "sign".
				String tosign = DeviceUtils.getSortedParamStr(baseParams);
				
				baseParams.put("sign", signer.sign(tosign));
				
				// The body is the URL-form string of the whole map, sign included.
				String paramStr = DeviceUtils.paramURL(baseParams);
				LogUtil.I("http", "send:" + paramStr);
				
				data = paramStr.getBytes("utf-8");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return data;
	}
	
	/**
	 * Creates the directory when it is missing or when the path is not a directory. Nothing
	 * happens when the path string is empty, and the result of mkdirs is ignored.
	 */
	private void ensureRootDir() {
		String rootPath = AdStorage.getAdRootFileString();
		if (!TextUtils.isEmpty(rootPath)) {
			File rootFile = new File(rootPath);
			if (!rootFile.exists() || !rootFile.isDirectory()) {
				rootFile.mkdirs();
			}
		}
	}
}
