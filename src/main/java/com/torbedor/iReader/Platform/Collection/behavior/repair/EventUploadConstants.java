/*
 * Holds shared settings for collecting and uploading behavior events: mutable static values, each
 * with a preference key name and default, plus fixed file suffixes, request field names, and JSON
 * type and key names.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

public class EventUploadConstants {

	/**
	 * When true, EventQueue writes cache lines unencrypted.
	 */
	public static boolean sDebugEnabled = false;

	/** 上传检查时间间隔 */
	public static long sUploadTimerMillis = 15 * 60 * 1000; // 15分钟
	/**
	 * Key name paired with sUploadTimerMillis above, which starts at 15 * 60 * 1000 = 900000 ms.
	 */
	public static final String UPLOAD_TIMERMILLIS_KEY = "uploadtimermillis";
	public static final int DEFAULT_UPLOAD_TIMERMILLIS = 100;

	/** 本地文件保留天数 */
	public static int sReserveDays = 30; // 30天
	public static final String RESERVE_DAYS_KEY = "reservedays";
	public static final int DEFAULT_RESERVE_DAYS = 30;

	/** 单次上传文件大小 */
	public static long sSingleUploadSize = 300 * 1024; // 300kb
	/**
	 * sSingleUploadSize starts at 300 * 1024 = 307200 bytes, equal to DEFAULT_SINGLE_UPLOAD_SIZE.
	 */
	public static final String SINGLE_UPLOAD_SIZE_KEY = "singleuploadsize";
	public static final long DEFAULT_SINGLE_UPLOAD_SIZE = 300 * 1024;

	/** 单次上传时间间隔 */
	public static int sUploadintervalTime = 100;
	public static final String UPLOAD_INTERVAL_TIME_KEY = "uploadintervaltime";
	public static final long DEFAULT_UPLOAD_INTERVAL_TIME = 15 * 60 * 1000; // 15分钟

	/**
	 * Network type is kept as a string and starts at its default "-1".
	 */
	public static String sAllowNetWorkType = "-1";
	public static final String ALLOW_NETWORKTYPE_KEY = "allownetworktype";
	public static final String DEFAULT_ALLOW_NETWORKTYPE = "-1";

	public static final int MSG_UPLOAD_TIMER = 1;

	public static final String IMEI_KEY = "imei_key";
	public static final String IMEI_COUNT_KEY = "imei_count_key";

	/**
	 * EventQueue uses this both as the preference key for the stored session id and as that
	 * field's name in the cache file header.
	 */
	public static final String SESSION_ID_KEY = "session_id";

	/**
	 * Suffix of the cache file and of each renamed backup that EventQueue writes.
	 */
	public static final String CACHE_SUFFIX = ".sjbd";
	public static final String ZIP_SUFFIX = ".iz";

	// 上传请求字段
	public static final String CLIENTDATA_SIGN_KEY = "clientdatasign";
	public static final String CLIENTDATA_TYPE = "clientData";
	// type 字段
	public static final String EVENT_INFOS_TYPE = "eventInfo";
	public static final String SESSIONS_TYPE = "sessions";
	public static final String PAGES_TYPE = "pageInfo";
	/**
	 * Matches the type value EventQueue writes in its header line.
	 */
	public static final String HEADER = "header";

	public static final String JSON_KEY_BASIC_UPLOADURL = "uploadUrl";
	public static final String JSON_KEY_BASIC_MSGSIZE = "messageSize";
	public static final String JSON_KEY_BASIC_NETWORKTYPE = "networkType";
	public static final String JSON_KEY_BASIC_RESERVEDAYS = "reserveDays";
	public static final String JSON_KEY_BASIC_UPLOADTIME = "uploadTime";
	public static final String JSON_KEY_BASIC_UPLOADLOGINTERVAL = "uploadLogInterval";

	public static final int FILE_SECRET = 20160624;
}
