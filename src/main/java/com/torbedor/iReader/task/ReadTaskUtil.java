/*
 * Builds the JSON payload that uploads a user's reading statistics and reads the server's reply.
 * getPostJson gathers a history section (feature flags plus past reading time) and one
 * reading-time section per day from TaskDatabase. wrapPostData then packs these into a one-element
 * array tagged with the read post type, and getOldPostJson builds the older layout from the same
 * sources. Before either payload is built, setFeatureFlags ORs the current reader and app-lock
 * settings into the accumulated feature words. isUploadSuccess and getDataJson parse replies, and
 * the two duration helpers apply a reversible XOR to digit strings.
 */
package com.torbedor.iReader.task;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.TaskDatabase;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadTaskUtil {
	/* 阅读功能列表 */
	public static final int FEATURE_ID_DICT = 1;			// PDF 屏幕取词
	public static final int FEATURE_ID_FOLDER = 2;			// 书架 文件夹
	public static final int FEATURE_ID_CLOUD_SHELF = 3;		//书架同步
	public static final int FEATURE_ID_PTD_EYE = 4;			// 护眼模式
	public static final int FEATURE_ID_CHG_FONT = 5;
	public static final int FEATURE_ID_QR_CODE = 6;			//新功能 二维码书签
	public static final int FEATURE_ID_BOOK_MARK = 7;		// 书架 添加书签(含书签和笔记列表)
	public static final int FEATURE_ID_BOOK_SEARCH = 8;		// 书架 书内搜索
	public static final int FEATURE_ID_NIGHT_MODE = 9;		// 书架 开启夜间模式
	public static final int FEATURE_ID_TTS = 10;			// 漫读 语音朗读
	public static final int FEATURE_ID_AUTOSCROLL = 11;		// 漫读 自动滚屏
	public static final int FEATURE_ID_CHG_PAGETURN = 12; 	// 漫读 上下翻页
	public static final int FEATURE_ID_WIFI_TRANSFER = 13;	//WIFI传书
	public static final int FEATURE_ID_APP_LOCK = 14;		// 设置 启用应用锁
	public static final int FEATURE_ID_FULL_TURNPAGE = 15;		// 全屏翻页
	public static final int FEATURE_ID_BOOK_NOTE = 16;		// 书架 创建笔记列表
	public static final int FEATURE_ID_CHG_SKIN = 17;		// 漫读 更换皮肤
	public static final int FEATURE_ID_SHELF_RECOMMND = 18;	//书架推荐
	public static final int FEATURE_ID_COIN_WALL = 19;	//我的金币墙
	public static final int FEATURE_ID_OPEN_PDF = 20;	//用别的app打开PDF file
	public static final int FEATURE_ID_SLIDE_P = 21;		// PDF滑动操作，包括点击后出现的顶部周围操作模式
	public static final int FEATURE_ID_CUTPAPER = 22;     //剪报
	public static final int FEATURE_ID_REFLOW = 23;

	/**
	 * Exclusive upper bound: valid feature IDs run from 1 to 23, which getFeatureBit and
	 * getFeatureIndex both check.
	 */
	public static final int FEATURE_ID_MAX = 24;			// 功能 最大ID

	private static final String USER_NAME_KEY   = "user_name";
	private static final String ALIAS_KEY       = "alias";
	private static final String P4_KEY          = "p4";
	private static final String TYPE_KEY        = "type";
	private static final String DATA_KEY		= "data";
	private static final String CODE_KEY		= "code";

	/**
	 * Sent as the type field of the single wrapper object built by wrapPostData.
	 */
	private static final int    POST_TYPE_READ  = 6;
	/**
	 * XOR mask applied to each character by getEncryDudation and getDecodeDuration; only its low
	 * 16 bits survive the char cast.
	 */
	private static final int  	ENCRYPT_KEY = 218240570;

	/**
	 * JSON keys for the first three accumulated feature words; any words beyond the third are
	 * never sent.
	 */
	private static final String[] FEATURE_KEYS = {
		"e1",	"e2",	"e3"
	};

	public static final String TASK_JSON_HISTROY = "history";
	public static final String TASK_JSON_D1 = "d1";
	/**
	 * Cached count of day entries to upload; -1 means not yet read, and appendReadTimeData loads
	 * it once from SPHelperTemp with a default of 7.
	 */
	public static int readTimeUploadDays = -1;
	public static final String TASK_JSON_BID = "bid";
	public static final String TASK_JSON_FORMAT = "format";
	public static final String TASK_JSON_TIME = "time";
	public static final String TASK_JSON_RES_TYPE = "resType";

	public ReadTaskUtil() {
	}

	/**
	 * Returns the id itself as a 1-based bit position, e.g. the eye-protection id 4 becomes mask 1
	 * << 3 = 8 in setFeatureFlags; ids outside 1..23 throw.
	 */
	public static int getFeatureBit(int id) throws IllegalArgumentException {
		if (id <= 0 || id > FEATURE_ID_MAX - 1) {
			throw new IllegalArgumentException("Feature ID Error");
		}
		return id;
	}

	/**
	 * Maps every valid id to word 0, so each flag set through setFeatureFlags lands in the first
	 * feature word; ids outside 1..23 throw.
	 */
	public static int getFeatureIndex(int id) throws IllegalArgumentException {
		if (id <= 0 || id > FEATURE_ID_MAX - 1) {
			throw new IllegalArgumentException("Feature ID Error");
		}
		return 0;
	}


	/**
	 * 创建发送的数据
	 * */
	protected static Map<String, String> buildPostParams(String userName, String data) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put(DATA_KEY, data);
		map.put(USER_NAME_KEY, userName);
		map.put(P4_KEY, "501654");
		map.put(ALIAS_KEY, PushHelper.getYunbaCid());
		// Added last, so the sign step receives the map with the other four entries already in it.
		AccountLoginBase.addSignParam(map);
		return map;
	}
	
	public static String getPostJson(String userName) throws Exception{

		JSONObject postJsonObject = new JSONObject();

		// Both appends run before the check, so each section is written whenever it has data; the
		// payload is the empty string only when neither reports any.
		boolean historied = appendHistoryData(userName, postJsonObject);

		boolean havedata = appendReadTimeData(userName, postJsonObject);

		return (historied | havedata) ? wrapPostData(postJsonObject) : "";
	}



	/*--------------------------------------------------------------------------------------------*/
	/**
	 * 拼接上传数据
	 * */
	private static boolean appendReadTimeData(String userName, JSONObject jsonObject) throws Exception{

		// Keys are day labels, and each becomes a top-level field holding its tasks under d1.
		Map<String, List<ReadTask>> readTimeMap = TaskDatabase.getInstance().getReadTimeMap(userName);
		if(readTimeMap.size() == 0){
			return false;
		}else{

			// Counts days written so far; only days with at least one task advance it, and
			// iteration stops once readTimeUploadDays days are in. With the default 7 and ten
			// non-empty days, only the first seven in the key set's iteration order are sent.
			int index = 1;

			Set<String> keys = readTimeMap.keySet();
			Iterator<String> iterator = keys.iterator();
			while(iterator.hasNext()){
				String key = iterator.next();
				
				if(readTimeUploadDays == -1){//取配置的要上传阅读时间的天数
					readTimeUploadDays = SPHelperTemp.getInstance().getInt("readTimeUploadDays", 7);
				}
				if(index <= readTimeUploadDays){

					List<ReadTask> readTimeList = readTimeMap.get(key);
					
					if (readTimeList.size()>0) {
						JSONObject readTimeObj = new JSONObject();
						JSONArray jsonArray = new JSONArray();
						// A failure on one task is printed, and the array built so far is still
						// posted for that day.
						try{
							for (ReadTask readTask:readTimeList) {
								JSONObject obj = new JSONObject();
								obj.put(TASK_JSON_BID, readTask.mBookId);
								obj.put(TASK_JSON_FORMAT, readTask.mFormat);
								obj.put(TASK_JSON_TIME, readTask.mReadTime);
								// An empty or null resource type is sent as an empty string rather
								// than omitted.
								obj.put(TASK_JSON_RES_TYPE, TextUtils.isEmpty(readTask.mResType) ? "" : readTask.mResType);
								jsonArray.put(obj);
							}
						}catch(Throwable e){
							e.printStackTrace();
						}
						readTimeObj.put(TASK_JSON_D1, jsonArray);
						jsonObject.put(key, readTimeObj);
						++index;
					}
				}else{
					break ;
				}
			}
			// Reports data whenever the map is non-empty, even if every day's list was empty and
			// nothing was written.
			return true ;
		}

	}

	/**
	 *  拼接自身数据
	 */
	
	private static boolean appendHistoryData(String userName, JSONObject jsonObject) throws Exception{
		
		boolean history = false;
		JSONObject historyObj = new JSONObject();
		// setFeatureFlags merges the current settings into this array in place, so the values sent
		// include them.
		long[] features = TaskDatabase.getInstance().queryFeatureAccumulate();
		setFeatureFlags(features);
		// Stops at the shorter of the stored words and the three keys.
		for (int i = 0; i < features.length && i < FEATURE_KEYS.length; i++) {
			historyObj.put(FEATURE_KEYS[i], features[i]);
			history = history || (features[i] != 0);
		}
		JSONArray historyReadObj = TaskDatabase.getInstance().getHistroyReadTimeJson(userName);
		
		// The d1 list is included only when non-empty, but the history section is sent if either
		// the flags or this list carry data.
		if(historyReadObj.length() > 0){
			historyObj.put(TASK_JSON_D1, historyReadObj);
		}
		
		history = history || historyReadObj.length()>0;
		
		if(history){
			jsonObject.put(TASK_JSON_HISTROY, historyObj);
		}
		
		return history;
	
	}

	
	/**以下是老的发送数据逻辑**/
	public static String getOldPostJson(String userName, String day) throws Exception {

		// Older layout: the history section holds the feature words and past reading time, while
		// the given day's reading time sits under a top-level d1 that is written even when empty.
		boolean data = false;
		JSONObject postData = new JSONObject();
		JSONObject item = new JSONObject();
		long[] features = TaskDatabase.getInstance().queryFeatureAccumulate();
		setFeatureFlags(features);
		for (int i = 0; i < features.length && i < FEATURE_KEYS.length; i++) {
			postData.put(FEATURE_KEYS[i], features[i]);
			data = data || (features[i] != 0);
		}
		
		JSONArray histroyReadObj = TaskDatabase.getInstance().getHistroyReadTimeJson(userName);
		
		if(histroyReadObj.length() > 0){
			postData.put(TASK_JSON_D1, histroyReadObj);
		}
		
		data = data || (histroyReadObj.length() > 0);
		
		if(data){
			item.put(TASK_JSON_HISTROY, postData);
		}
		
		// Read time for the given day only, unlike getPostJson, which walks several days.
		JSONArray readTimeObj = TaskDatabase.getInstance().getTodayReadTimeJson(userName, day);  // 阅读时间统计

		item.put(TASK_JSON_D1, readTimeObj);
		
		data = data || (readTimeObj.length() > 0);

		return data ? wrapPostData(item) : "";
		
	}

	/**
	 * 包装上传任务数据
	 */
	private static String wrapPostData(JSONObject postData) throws Exception {
		// The result has the form [{"type":6,"data":{...}}].
		JSONArray item = new JSONArray();
		JSONObject obj = new JSONObject();
		obj.put(TYPE_KEY, POST_TYPE_READ);
		obj.put(DATA_KEY, postData);
		item.put(obj);
		return item.toString();
	}

	/*获取服务器返回的参数*/
	public static JSONObject getDataJson(String key){

		// Returns null for unparsable text, an empty array, or a first element lacking a data
		// object; the exception from a missing element is absorbed by the catch.
		JSONObject responseObj = null;

		try{
			JSONArray jsonArray = new JSONArray(key);

			responseObj = jsonArray.optJSONObject(0).optJSONObject(DATA_KEY);

		}catch(Throwable e){

		}

		return responseObj;
	}
	
	/**
	 * 判断是否上传成功
	 * */
	public static boolean isUploadSuccess(String response){
		boolean result = false;
		// Stays -1 when the body is not JSON or has no integer code, so such replies count as
		// failures; only code 0 is success.
		int code = -1;
		
		if (TextUtils.isEmpty(response)) {
			return false;
		}
		
		try {
			JSONObject json = new JSONObject(response);
			code =  json.getInt(CODE_KEY);
		} catch (JSONException e) {
			LOG.E("LOG", "Task Upload Response JSON Error");
		}
		
		result = code == 0;
		
		if(!result){
			LOG.I("LOG", "Task Upload Response Code:" + code);
		}
		
		return result;
	}
	
	/**
	 * 功能数组
	 * */
	private static void setFeatureFlags(long[] features) {

		// Null or empty arrays are left alone, since there is no word to set bits in.
		if (features == null || features.length == 0) {
			return;
		}

		// Each enabled setting sets one bit in word 0: eye protection 1<<3 = 8, night mode 1<<8 =
		// 256, app lock 1<<13 = 8192, full-screen page turn 1<<14 = 16384. With eye protection and
		// night mode on and a stored word of 0, word 0 becomes 264.
		boolean eyeState = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
		boolean fullScreen = ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
		boolean nightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
		boolean appLock = ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock;

		long flag = 0;
		int bit = 0;
		int index = 0;

		if (eyeState) {
			flag = 1;
			bit = getFeatureBit(FEATURE_ID_PTD_EYE);
			index = getFeatureIndex(FEATURE_ID_PTD_EYE);
			flag = flag << (bit - 1);
			if (index < features.length) {
				features[index] |= flag;
			}
		}

		if (fullScreen) {
			flag = 1;
			bit = getFeatureBit(FEATURE_ID_FULL_TURNPAGE);
			index = getFeatureIndex(FEATURE_ID_FULL_TURNPAGE);
			flag = flag << (bit - 1);
			if (index < features.length) {
				features[index] |= flag;
			}
		}

		if (nightMode) {
			flag = 1;
			bit = getFeatureBit(FEATURE_ID_NIGHT_MODE);
			index = getFeatureIndex(FEATURE_ID_NIGHT_MODE);
			flag = flag << (bit - 1);
			if (index < features.length) {
				features[index] |= flag;
			}
		}

		if (appLock) {
			flag = 1;
			bit = getFeatureBit(FEATURE_ID_APP_LOCK);
			index = getFeatureIndex(FEATURE_ID_APP_LOCK);
			flag = flag << (bit - 1);
			if (index < features.length) {
				features[index] |= flag;
			}
		}
	}
	
	/**
	 * Converts the number to decimal text and XORs every character with the key; because XOR
	 * undoes itself, getDecodeDuration on the result returns the original digits.
	 */
	public static String getEncryDudation(int duration){
		String time = String.valueOf(duration);
		
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < time.length(); i++){
			char c = (char)(ENCRYPT_KEY ^ time.charAt(i));
			sb.append(c);
		}
		
		return sb.toString();
	}
	
	/**
	 * Applies the same per-character XOR, so it reverses getEncryDudation; the result is digit
	 * text only for strings produced that way.
	 */
	public static String getDecodeDuration(String duration){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < duration.length(); i++){
			char c = (char)(ENCRYPT_KEY^duration.charAt(i));
			sb.append(c);
		}
		
		return sb.toString();		
	}
}
