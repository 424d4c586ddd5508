/*
 * Keeps the signed-in user's identity and server session in one process-wide instance and stores
 * them on disk. Loading first reads the session token from the "AT" preference or its backup,
 * decrypts it and checks the device list. It then rebuilds the user record from preferences, the
 * CRC backup file or an older storage layout, in that order. Each update writes the record back
 * and rebuilds the cached URL query string, and account switches are wrapped in before/after
 * notifications. A separate login-record file keeps the last login and the phone numbers seen.
 */
package com.torbedor.iReader.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ta.utdid2.device.UTDevice;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.Common;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppBackupUtil;
import com.torbedor.iReader.app.CacheCleaner;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.IpsCipher;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.LongRsaCipher;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户账户信息
 */

public class Account {
	/**
	 * Outcome of verifyLoginState: onLogout after a reply with code 200 and APP.logout,
	 * onVerifySuccess for network errors, other codes or unparsable replies; an empty reply fires
	 * neither.
	 */
	public interface VerifyLoginCallback {
		void onVerifySuccess();

		void onLogout();
	}

	/**
	 * Put on both sides of the user name before hashing in getAuthUID.
	 */
	private static final String SIGN_SALT = "YOUR_AUTH_SALT";
	private static final int MAX_RETRY = 3;
	private static final long TIMEOUT_MILLIS = 1000l * 60l * 2l;
	/**
	 * Bit tested in the token's flag field; when it is set, setAccountToken skips the device-list
	 * check.
	 */
	private static final int DEFAULT_FLAG = 1;
	/**
	 * File name under the backup dir for the CRC-saved key=value account record.
	 */
	private static final String ACCOUNT_DB_NAME = "ireader2.db";
	/**
	 * File name under the backup dir for the CRC-saved JSON holding the last login and the known
	 * phone numbers.
	 */
	private static final String LOGIN_RECORD_DB_NAME = "ireaderlg.db";

	/**
	 * Fallback for getTokenKey: unwraps the token's DesKey, wraps the per-call key in getAuthInfo,
	 * and encrypts in getRecryptString when there is no session.
	 */
	public static final String DESRAS = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDBNvTayGw5jbceWmO6cZRc41qdk5Q9no4zJvS293GJ/FmxbQvPltFuDJ72zHMxW2KBJHArcSYepzfSYOfmKIgAsF8BBzCWetnwDZb+uKE3QF4cPw1nsqHkpar7cGRQcHyyGANdO+cqNKii0CMFx+5/K4FL3J0qIFI2/NDi9yY0/wIDAQAB";

	/** The setting that names the account server's public key (Base64 X.509), beside {@link URL#PROPERTY_SERVER}; DESRAS by default. */
	public static final String PROPERTY_TOKEN_KEY = "ireader.tokenkey";

	/**
	 * Created lazily under a class lock in getInstance.
	 */
	private static Account instance;

	/**
	 * The current user record; loadAccountData replaces it whole, and the update methods change it
	 * field by field.
	 */
	private UserAccount kAccount;
	/**
	 * Device hashes from the last decoded token; rebuilt on every decode that gets past the outer
	 * JSON.
	 */
	private ArrayList<String> deviceList;

	/**
	 * hasToken needs this and rsaPublicKey non-empty; set only when the token passes the device
	 * check, and cleared by logout.
	 */
	private String sessionId;
	/**
	 * Key taken from the token and passed to RsaUtil.sign and
	 * LongRsaCipher.encryptLongStringByPrivateKey.
	 */
	private String rsaPublicKey;

	/**
	 * Cached query string; stale until buildUrlParam runs after a change to the session, zyeid,
	 * name, type or k-fields.
	 */
	private String urlParam;

	/**
	 * Called only from updateAccountExtInfo, with the k nickname and avatar.
	 */
	private ChangeListener extInfoCallback;

	/**
	 * firstLoadResult keeps only the data-load result of the first loadAccount call and starts
	 * true, so hasAccountFirstLoad reports true before any load.
	 */
	private boolean firstLoad = true;
	private boolean firstLoadResult = true;

	/**
	 * Starts with an empty UserAccount, so kAccount is non-null before loadAccount.
	 */
	private Account() {
		kAccount = new UserAccount();
	}

	/** The account server's public key: the setting {@value #PROPERTY_TOKEN_KEY}, else DESRAS. */
	public static String getTokenKey() {
		return System.getProperty(PROPERTY_TOKEN_KEY, DESRAS);
	}

	/**
	 * The lock covers only creation; once created, every caller shares the one instance and its
	 * methods take no lock.
	 */
	public static Account getInstance() {
		synchronized (Account.class) {
			if (null == instance) {
				instance = new Account();
			}
		}
		return instance;
	}

	public String getUserID() {
		return kAccount.userID;
	}

	public String getUserName() {
		return kAccount.userName;
	}

	public String getFName() {
		return kAccount.kuser;
	}

	public String getFNick() {
		return kAccount.kuserNick;
	}

	public String getkToken() {
		return kAccount.ktoken;
	}

	public String getkUser() {
		return kAccount.kuser;
	}

	public String getZyeid() {
		return kAccount.zyeid;
	}

	public String getUserType() {
		return kAccount.userType;
	}

	public String getNickName() {
		return kAccount.userNick;
	}

	public String getUserPhone() {
		return kAccount.userPhone;
	}

	public String getBindWechat() {
		return kAccount.bindWechat;
	}

	public String getBindQQ() {
		return kAccount.bindQQ;
	}

	public String getUserAvatar() {
		// Maps a null avatar to an empty string; the other getters return fields as stored.
		return kAccount.userAvatar == null ? "" : kAccount.userAvatar;
	}

	public String getUserSSID() {
		return sessionId;
	}

	/**
	 * Returns null without a valid account and session, or if any step throws. Builds JSON of app
	 * id, user name and time, signs it with the session key, IPS-encrypts it under a random
	 * 8-digit key, and wraps that key with the server key; the outer uid is the MD5 of
	 * appId&userName.
	 */
	public String getAuthInfo(String appId) {
		String authJson = null;
		if (hasAccount() && hasToken()) {
			try {
				SecureRandom random = new SecureRandom();
				// 原始字符串
				JSONObject data = new JSONObject();
				data.put("appid", appId);
				data.put("username", getUserName());
				data.put("time", System.currentTimeMillis());
				String srcData = data.toString();

				// 签名
				String srcSign = sign(srcData);

				// 产生8位随机数
				String key = String.valueOf(random.nextInt(89999999) + 10000000);
				String key_t = RsaUtil.encrypt(key, getTokenKey());

				JSONObject token = new JSONObject();
				token.put("ver", 1);
				token.put("key", key_t);
				token.put("data", BASE64.encode(IpsCipher.encryptIPS(srcData.getBytes("UTF-8"), key)));
				token.put("sign", srcSign);

				JSONObject root = new JSONObject();
				root.put("uid", MD5.getMD5(appId + "&" + getUserName()));
				root.put("token", token.toString());
				authJson = root.toString();
			} catch (Throwable e) {
			}
		}
		return authJson;
	}

	/**
	 * The hash depends only on the user name and the salt: for user u it hashes SALT&u&SALT.
	 * Returns null without a valid account.
	 */
	public String getAuthUID(String appId) {
		String uid = null;
		if (hasAccount()) {
			String strAuth = String.format("%s&%s&%s", SIGN_SALT, getUserName(), SIGN_SALT);
			uid = MD5.getMD5(strAuth);
		}
		return uid;
	}

	public boolean hasToken() {
		return !TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(rsaPublicKey);
	}

	/**
	 * Appends usr, then zysid and zyeid when present, to the seed and RSA-encrypts the whole text
	 * in chunks. With a session it uses the session key on the private-key path, otherwise the
	 * server public key. For seed "a=1" with a session the plain text is "a=1&usr=name&zysid=...".
	 * An empty or null seed gives null.
	 */
	public String getRecryptString(String seedRecryptString) {
		String result = null;
		if (TextUtils.isEmpty(seedRecryptString)) {
			result = null;
		} else {
			StringBuilder recryptString = new StringBuilder();
			recryptString.append(seedRecryptString);
			recryptString.append("&usr=").append(kAccount.userName);
			if (hasToken()) {
				recryptString.append("&zysid=").append(sessionId);
			}
			if (hasZyEid()) {
				recryptString.append("&zyeid=").append(kAccount.zyeid);
			}
			if (hasToken()) {
				result = LongRsaCipher.encryptLongStringByPrivateKey(recryptString.toString(), rsaPublicKey);
			} else {
				result = LongRsaCipher.encryptLongStringByPublicKey(recryptString.toString(), getTokenKey());
			}
		}
		return result;
	}

	public boolean hasAccount() {
		return kAccount.isVaild();
	}

	public boolean hasKAccount() {
		return kAccount.hasKAccount();
	}

	/**
	 * True when the "checkRealName" preference is off or a phone number is on record; false only
	 * when the check is on and the phone is empty.
	 */
	public boolean checkRealName() {
		return !SPHelper.getInstance().getBoolean("checkRealName", false) || !StringUtil.isEmptyNull(kAccount.userPhone) ? true : false;
	}

	public boolean hasZyEid() {
		return !TextUtils.isEmpty(kAccount.zyeid);
	}

	public boolean hasAccountFirstLoad() {
		return firstLoadResult;
	}

	/**
	 * The token loads first so that buildUrlParam, run while the data loads, can see the session
	 * and emit zysid. The callback gets the combined result and the data result separately; with a
	 * null callback the load still runs.
	 */
	public void loadAccount(Context ctx, AccountLoadCallback callback) {
		boolean ret = false;

		// load token
		boolean loadTokenRet = loadAccountToken(ctx);

		// load account
		boolean loadDataRet = loadAccountData(ctx);

		if (firstLoad) {
			firstLoad = false;
			firstLoadResult = loadDataRet;
		}

		if (null != callback) {
			ret = loadTokenRet && loadDataRet;
			callback.onAccountLoadResult(ret, loadDataRet);
		}
	}

	/**
	 * DesKey is Base64 RSA data that, decrypted with the server key, gives the IPS key for Data.
	 * The session fields are set only when the flag bit is set, the device hash is empty, or the
	 * hash is in the list; otherwise the stored token and its backup are wiped. isRead true means
	 * the token came from storage, so it isn't written back. Errors are only printed.
	 */
	public void setAccountToken(String jsonStr, boolean isRead) {
		if (TextUtils.isEmpty(jsonStr)) {
			return;
		}
		try {
			JSONObject jsobj = new JSONObject(jsonStr);
			String desKey = jsobj.getString(TokenJsonKeys.DES_KEY);
			String token = jsobj.getString(TokenJsonKeys.DATA);
			byte[] desRSA = BASE64.decode(desKey);
			String key = RsaUtil.decryptPub(desRSA, getTokenKey());
			String tokenJson = IpsCipher.decryptIPS(token, key);
			JSONObject tokenJs = new JSONObject(tokenJson);
			deviceList = new ArrayList<String>();
			boolean limitFalg = true;
			// No flag field keeps the device check on; any odd flag value turns it off.
			if (tokenJs.has(TokenJsonKeys.FLAG)) {
				int flag = tokenJs.getInt(TokenJsonKeys.FLAG);
				limitFalg = (flag & DEFAULT_FLAG) == 0;
			}
			JSONArray devices = tokenJs.getJSONArray(TokenJsonKeys.DEVICE_LIST);
			int len = devices.length();
			for (int i = 0; i < len; i++) {
				String val = devices.optString(i);
				if (null != val) {
					deviceList.add(val);
				}
			}
			// The device id is trimmed, MD5-hashed and cut to its first 10 characters to match the
			// list entries.
			String currDeviceID = DeviceInfor.mModelNumber;
			String devMD5 = null;
			if (!TextUtils.isEmpty(currDeviceID)) {
				currDeviceID = currDeviceID.trim();
				if (!TextUtils.isEmpty(currDeviceID)) {
					// use MD5
					devMD5 = MD5.getMD5(currDeviceID);
				}
				if (!TextUtils.isEmpty(devMD5)) {
					if (devMD5.length() <= 10) {
						devMD5.length();
					}
					devMD5 = devMD5.substring(0, 10);
				}
			}
			// On a mismatch the stored token and backup slot 1 are cleared, while sessionId and
			// rsaPublicKey keep whatever they held.
			if (limitFalg && !(TextUtils.isEmpty(devMD5) || deviceList.contains(devMD5))) {
				SPHelper.getInstance().setString("AT", "");
				AppBackupUtil.deleteBackUpFile(1);
			} else {
				sessionId = tokenJs.getString(TokenJsonKeys.SESSION_ID);
				rsaPublicKey = tokenJs.getString(TokenJsonKeys.RSA_PUBLIC_KEY);
				if (!isRead) {
					SPHelper.getInstance().setString("AT", jsobj.toString());
					AppBackupUtil.backUpToFile(1, jsobj.toString());
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null becomes empty, so hasZyEid is false; buildUrlParam uses zyeid only when there is no
	 * session.
	 */
	public void setAccountZyeid(String zyeid) {
		if (null == zyeid) {
			kAccount.zyeid = "";
		} else {
			kAccount.zyeid = zyeid;
		}
		buildUrlParam();
		saveAccountPrefs(kAccount);
		saveAccountBackupFile(kAccount);
	}

	/**
	 * The before hook runs while kAccount still holds the old values; listeners get the old and
	 * new names both times.
	 */
	public void updateAccount(String userName, String userType) {
		String oldName = kAccount.userName;
		AccountChangeNotifier.getInstance().onBeforeAccountChange(oldName, userName);

		kAccount.userName = userName;
		kAccount.userType = userType;
		buildUrlParam();
		saveAccountPrefs(kAccount);
		saveAccountBackupFile(kAccount);

		AccountChangeNotifier.getInstance().onAfterAccountChange(oldName, userName);
	}

	/**
	 * The token is applied before buildUrlParam so the new session id reaches the query string; a
	 * null or empty tokenJson keeps the previous session.
	 */
	public void updateAccount(String kUser, String kToken, String userAvatar, String userName, String userType, String userNick, String tokenJson, String phone) {
		String oldName = kAccount.userName;
		AccountChangeNotifier.getInstance().onBeforeAccountChange(oldName, userName);

		kAccount.kuser = kUser;
		kAccount.ktoken = kToken;
		kAccount.userName = userName;
		kAccount.userType = userType;
		kAccount.userNick = userNick;
		kAccount.userPhone = phone;
		kAccount.userAvatar = Util.convertAvatar(userAvatar);

		setAccountToken(tokenJson, false);
		buildUrlParam();
		saveAccountPrefs(kAccount);
		saveAccountBackupFile(kAccount);

		AccountChangeNotifier.getInstance().onAfterAccountChange(oldName, userName);
	}

	/**
	 * Copies the k-fields through updateKAccount, then sets name, type, nick and avatar; the phone
	 * is left as it was.
	 */
	public void updateAccount(UserAccount kAccountData, String userName, String userType, String userNick, String userAvatar, String tokenJson) {
		String oldName = kAccount.userName;
		AccountChangeNotifier.getInstance().onBeforeAccountChange(oldName, userName);

		kAccount.updateKAccount(kAccountData);
		kAccount.userName = userName;
		kAccount.userType = userType;
		kAccount.userNick = userNick;
		kAccount.userAvatar = Util.convertAvatar(userAvatar);

		setAccountToken(tokenJson, false);
		buildUrlParam();
		saveAccountPrefs(kAccount);
		saveAccountBackupFile(kAccount);

		AccountChangeNotifier.getInstance().onAfterAccountChange(oldName, userName);
	}

	/**
	 * Writes only when the nickname or avatar differs from the stored value; the query string
	 * isn't rebuilt because it holds neither.
	 */
	public void updateAvatar(String userNick, String userAvatar) {
		boolean nameChange = !kAccount.userNick.equals(userNick);
		if (nameChange || !kAccount.userAvatar.equals(userAvatar)) {
			kAccount.userNick = userNick;
			kAccount.userAvatar = Util.convertAvatar(userAvatar);
			saveAccountPrefs(kAccount);
			saveAccountBackupFile(kAccount);
		}
	}

	/**
	 * Parses into the current record and saves preferences only, not the backup file; a parse
	 * error is printed and skips the callback.
	 */
	public void updateAccountExtInfo(String jsonStr) {
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				// parse data
				UserAccount.parseUserInfo(jsonStr, kAccount);
				// save to disk
				saveAccountPrefs(kAccount);
				// callback
				if (null != extInfoCallback) {
					extInfoCallback.onChange(kAccount.kuserNick, kAccount.kuserAvatar);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Phone, QQ and WeChat go to preferences only; the backup file doesn't hold them.
	 */
	public void updatePhoneInfo(String phone) {
		kAccount.userPhone = phone;
		saveAccountPrefs(kAccount);
	}

	public void updateBindQQInfo(String qqId) {
		kAccount.bindQQ = qqId;
		saveAccountPrefs(kAccount);
	}

	public void updateBindWeixinInfo(String weixinId) {
		kAccount.bindWechat = weixinId;
		saveAccountPrefs(kAccount);
	}

	/**
	 * An empty uid or null type records an empty Phone login. Phone uids join the phone list once,
	 * while other types only replace the last record: list ["135"] plus phone "136" gives
	 * ["135","136"], and "135" again leaves it unchanged. The file is rewritten through
	 * Common.FileSaveDataCRC, and failures are printed.
	 */
	public void saveLoginRecord(String uid, LoginType type) {
		if (TextUtils.isEmpty(uid) || null == type) {
			uid = "";
			type = LoginType.Phone;
		}
		try {
			String saveFile = PATH.getBackupDir() + LOGIN_RECORD_DB_NAME;
			JSONObject last = new JSONObject();
			last.put(LoginRecordKeys.LOGIN_UID, uid);
			last.put(LoginRecordKeys.LOGIN_TYPE, type.ordinal());

			JSONArray phones = null;
			JSONObject lastRecord = readLoginRecordJson();
			if (null != lastRecord) {
				phones = lastRecord.optJSONArray(LoginRecordKeys.PHONE_LIST);
			}
			if (null == phones) {
				phones = new JSONArray();
			}
			if (type == LoginType.Phone && !TextUtils.isEmpty(uid)) {
				boolean addNew = true;
				int count = phones.length();
				Object pho;
				for (int i = 0; i < count; i++) {
					pho = phones.get(i);
					// uid.equals on a JSON element matches only String entries.
					if (uid.equals(pho)) {
						addNew = false;
						break;
					}
				}
				if (addNew) {
					phones.put(uid);
				}
			}

			JSONObject data = new JSONObject();
			data.put(LoginRecordKeys.LAST_RECORD, last);
			data.put(LoginRecordKeys.PHONE_LIST, phones);

			byte[] buffer = data.toString().getBytes("utf-8");
			int length = buffer.length;
			Common.FileSaveDataCRC(saveFile, buffer, length);
		} catch (Throwable e) {
			if (null != e) {
				e.printStackTrace();
			}
		}
	}

	public LoginInfo getLastLoginRecord() {
		return loadLastLoginRecord();
	}

	/**
	 * Multiplies 1701 by each byte of the name in the platform charset, with int overflow, then
	 * takes the remainder mod 65535. Bytes can be negative, so the result lies in -65534..65534.
	 * Name "a" (97): 1701*97 = 164997, and 164997 % 65535 = 33927; an empty name gives 1701.
	 */
	public int getUserNameKey() {
		final int prime = 1701;
		int key = prime;
		byte[] name = getUserName().getBytes();
		for (int i = 0; i < name.length; i++) {
			key *= name[i];
		}
		return key % 65535;
	}

	/**
	 * Clears the session and k-credentials but keeps userName, userType and userID. The after
	 * notification fires before the cleared record is saved.
	 */
	public void logout() {
		String oldName = getUserName();
		AccountChangeNotifier.getInstance().onBeforeAccountChange(oldName, "");

		rsaPublicKey = "";
		sessionId = "";
		kAccount.kuser = "";
		kAccount.ktoken = "";
		CacheCleaner.clear();
		SPHelper.getInstance().setString("AT", "");
		AppBackupUtil.deleteBackUpFile(1);
		buildUrlParam();

		APP.setSwitchUser(true);

		AccountChangeNotifier.getInstance().onAfterAccountChange(oldName, "");

		saveAccountPrefs(kAccount);
		saveAccountBackupFile(kAccount);
	}

	public String getUrlParam() {
		return urlParam;
	}

	/**
	 * With no session the key is empty; getAuthInfo checks hasToken before calling this.
	 */
	public String sign(String content) {
		return RsaUtil.sign(content, rsaPublicKey);
	}

	public void release() {

	}

	/**
	 * The listeners live in AccountChangeNotifier, which every account-change path here notifies.
	 */
	public void addGlobalAccountChangeCallback(IAccountChangeCallback listener) {
		AccountChangeNotifier.getInstance().addGlobalAccountChangeCallback(listener);
	}

	public void removeGlobalAccountChangeCallback(IAccountChangeCallback listener) {
		AccountChangeNotifier.getInstance().removeGlobalAccountChangeCallback(listener);
	}

	public void setAccountExtInfoChangeCallback(ChangeListener callback) {
		extInfoCallback = callback;
	}

	// Build message timestamp and nonce
	@SuppressLint("DefaultLocale")
	private String buildTimestampNonce() {
		final Calendar currTime = Calendar.getInstance();
		final int currYear = currTime.get(Calendar.YEAR);
		final int currMonth = currTime.get(Calendar.MONTH) + 1;
		final int currDay = currTime.get(Calendar.DAY_OF_MONTH);
		final int currHour = currTime.get(Calendar.HOUR_OF_DAY);
		final int currMinute = currTime.get(Calendar.MINUTE);
		final int currSecond = currTime.get(Calendar.SECOND);

		final Random ran = new Random(System.currentTimeMillis());
		final int randomSuffix = Math.abs(ran.nextInt()) % 1000000;

		return String.format("%02d%02d%02d%02d%02d%02d%06d", currYear % 100, currMonth, currDay, currHour, currMinute, currSecond, randomSuffix);
	}

	/**
	 * Returns false only when reading the stored token throws outside setAccountToken's own
	 * handler.
	 */
	private boolean loadAccountToken(Context ctx) {
		boolean ret = loadTokenFromPrefs(ctx);
		return ret;
	}

	/**
	 * Tries preferences, then the CRC backup file, then the old layout. The first valid source
	 * becomes kAccount and is copied to the stores it didn't come from. If none is valid it still
	 * installs a record with a device id and an empty name, and returns false.
	 */
	private boolean loadAccountData(Context ctx) {
		boolean validAccount = true;

		UserAccount data = new UserAccount();

		// load from shared preference
		loadAccountFromPrefs(ctx, data);
		if (data.isVaild()) {
			kAccount = data;
			buildUrlParam();
			saveAccountBackupFile(data);
		} else {
			// load from file
			loadAccountFromBackupFile(ctx, data);
			if (data.isVaild()) {
				kAccount = data;
				buildUrlParam();
				saveAccountPrefs(data);
			} else {
				// load from expired version
				loadAccountFromExpiredVersion(ctx, data);
				if (data.isVaild()) {
					kAccount = data;
					buildUrlParam();
					saveAccountPrefs(data);
					saveAccountBackupFile(data);
				} else {
					validAccount = false;

					// Falls back to the URL-encoded device id, or a fixed all-f id when that is
					// empty.
					if (StringUtil.isEmptyNull(data.userID)) {
						data.userID = getUrlEncodedUtdid(ctx);
						if (TextUtils.isEmpty(data.userID)) {
							data.userID = "ffffffffffffffffffffffff";
						}
					}
					if (StringUtil.isEmptyNull(data.userName)) {
						data.userName = "";
					}
					kAccount = data;
					buildUrlParam();
					saveAccountPrefs(data);
					saveAccountBackupFile(data);
				}
			}
		}

		return validAccount;
	}

	/**
	 * Returns true in every case. zyeid is stored with its owner's name, scrambled by
	 * Common.DataEncode and Base64-encoded; loadAccountFromPrefs reverses this and drops it if the
	 * name differs.
	 */
	private boolean saveAccountPrefs(UserAccount data) {
		boolean ret = true;
		SPHelper.getInstance().setString("Userk", data.kuser);
		SPHelper.getInstance().setString("UserKEN", data.ktoken);
		SPHelper.getInstance().setString("UserName", data.userName);
		SPHelper.getInstance().setString("UserType", data.userType);
		SPHelper.getInstance().setString("UserID", data.userID);
		SPHelper.getInstance().setString("Nickname", data.userNick);
		SPHelper.getInstance().setString("UserAvatar", data.userAvatar);
		SPHelper.getInstance().setString("UserPhone", data.userPhone);
		SPHelper.getInstance().setString("UserWechat", data.bindWechat);
		SPHelper.getInstance().setString("UserQQ", data.bindQQ);

		if (null != data.zyeid) {
			try {
				JSONObject obj = new JSONObject();
				obj.put(ZyeidKeys.ZYEID_USER, data.userName);
				obj.put(ZyeidKeys.ZYEID, data.zyeid);

				byte[] buffer = obj.toString().getBytes("utf-8");
				// The key is the IMEI's hashCode, so the value decodes only on a device that
				// reports the same IMEI.
				int DEFAULT_KEY = DeviceInfor.getIMEI().hashCode();
				Common.DataEncode(buffer, buffer.length, DEFAULT_KEY);
				String encoded = BASE64.encode(buffer);

				SPHelper.getInstance().setString("UserZy", encoded);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Writes five CRLF entries in a fixed order. loadAccountFromBackupFile reads them by index (0
	 * name, 2 type, 4 zyeid), skips entries 1 and 3, and takes userID from the device instead.
	 * Returns false without storage or on an exception; a negative save result deletes the file
	 * but still returns true.
	 */
	private boolean saveAccountBackupFile(UserAccount data) {
		boolean ret = false;
		if (StorageUtil.hasSdcard()) {
			StringBuilder sb = new StringBuilder();
			sb.append("UserName=" + data.userName + "\r\n");
			sb.append("Password=123456\r\n");
			sb.append("UserType=" + data.userType + "\r\n");
			sb.append("UserID=" + data.userID + "\r\n");
			sb.append("ZyEid=" + data.zyeid);

			String accountPathName = PATH.getBackupDir() + ACCOUNT_DB_NAME;
			byte[] buffer;
			try {
				buffer = sb.toString().getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				LOG.E("account", "getBytes error");
				return ret;
			}
			try {
				int result = Common.FileSaveDataCRC(accountPathName, buffer, buffer.length);
				if (result < 0) {
					FILE.delete(accountPathName);
				}
				ret = true;
			} catch (Throwable e) {
				if (null != e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Prefers the "AT" preference; if it is empty, restores it from backup slot 1 and copies it
	 * back, then decodes with isRead true so nothing is written again.
	 */
	private boolean loadTokenFromPrefs(Context ctx) {
		boolean ret = true;
		try {
			String tokenStr = SPHelper.getInstance().getString("AT", "");
			boolean empty = StringUtil.isEmptyNull(tokenStr);
			if (empty && AppBackupUtil.isBackUpFileExist(1)) {
				tokenStr = AppBackupUtil.readBackUpFromFile(1);
				empty = StringUtil.isEmptyNull(tokenStr);
				if (!empty) {
					SPHelper.getInstance().setString("AT", tokenStr);
				}
			}
			setAccountToken(tokenStr, true);
		} catch (Throwable e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Null when the file is missing or unparsable or the last uid is empty; type defaults to 0
	 * when absent.
	 */
	private LoginInfo loadLastLoginRecord() {
		LoginInfo loginInfo = null;
		int type = 0;
		String uid = null;
		JSONObject data = readLoginRecordJson();
		if (null != data) {
			JSONObject last = data.optJSONObject(LoginRecordKeys.LAST_RECORD);
			if (null != last) {
				uid = last.optString(LoginRecordKeys.LOGIN_UID);
				type = last.optInt(LoginRecordKeys.LOGIN_TYPE);
			}
			if (!TextUtils.isEmpty(uid)) {
				loginInfo = new LoginInfo(uid, type);
			}
		}
		return loginInfo;
	}

	/**
	 * The last 2 bytes of the file aren't payload: a size of 2 or less means no record, and a
	 * 50-byte file yields a 48-byte buffer. The load result isn't checked here.
	 */
	private JSONObject readLoginRecordJson() {
		JSONObject data = null;
		String saveFile = PATH.getBackupDir() + LOGIN_RECORD_DB_NAME;
		int length = (int) FILE.getSize(saveFile);
		if (length <= 2) {
			return data;
		}
		length -= 2;
		byte[] buffer = new byte[length];
		Common.FileLoadDataCRC(saveFile, buffer, length);
		try {
			String json = new String(buffer, "utf-8");
			data = new JSONObject(json);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Reads an older layout: name and type from the "IREADER_USER_REQ_INFOR" preferences and
	 * userID from the device. If the record is still invalid, bytes 4..17 of an 18-byte id file
	 * become the id when the device id is empty. The <username> and <Rgt> tags of a text file then
	 * override name and type.
	 */
	private void loadAccountFromExpiredVersion(Context ctx, UserAccount acData) {
		final String USER_INFOR_CONFIG = "IREADER_USER_REQ_INFOR";
		final String USER_NAME = "USER_NAME";
		final String USER_TYPE = "USER_TYPE";
		final String uidName = "iReader_id.rms";
		// The file name is the Java hashCode of the literal followed by ".db".
		final String userName = "iReader_user".hashCode() + ".db";
		final String userTag0 = "<username>";
		final String userTag1 = "</username>";
		final String rgtTag0 = "<Rgt>";
		final String rgtTag1 = "</Rgt>";

		String filePathName = PATH.getBackupDir() + userName;
		SharedPreferences sp;
		sp = ctx.getSharedPreferences(USER_INFOR_CONFIG, APP.getPreferenceMode());
		acData.userName = sp.getString(USER_NAME, "");
		acData.userType = sp.getString(USER_TYPE, "");
		sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		acData.userID = getUrlEncodedUtdid(ctx);
		if (!acData.isVaild()) {
			String idPathName = StorageUtil.getStorageDir() + "RMS/" + uidName;
			if (acData.userID.length() == 0 && FILE.getSize(idPathName) == 18) {
				byte[] buf = new byte[18];
				if (FILE.readData(idPathName, 0, 18, buf, 0)) {
					try {
						acData.userID = new String(buf, 4, 14, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			if (FILE.isExist(filePathName)) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(filePathName));
					String line;
					while ((line = br.readLine()) != null) {
						// <username>...</username>
						int name0, name1, rgt0, rgt1;
						name0 = line.indexOf(userTag0);
						name1 = line.indexOf(userTag1);
						// Tags are matched per line, and a line with a name tag isn't checked for
						// Rgt.
						if (name0 >= 0 && name1 >= 0) {
							acData.userName = line.substring(name0 + userTag0.length(), name1);
							continue;
						}
						// <Rgt>...</Rgt>
						rgt0 = line.indexOf(rgtTag0);
						rgt1 = line.indexOf(rgtTag1);
						if (rgt0 >= 0 && rgt1 >= 0) {
							acData.userType = line.substring(rgt0 + rgtTag0.length(), rgt1);
						}
					}
				} catch (Throwable e) {
					LOG.E("ireader2", "loadFromExpireVersion file error");
				}
				if (br != null) {
					try {
						br.close();
					} catch (Throwable notConsider) {
					}
				}
			}
		}
	}

	/**
	 * The payload is the file size minus 2 bytes. A negative CRC load result aborts, while an
	 * exception in the load is printed and parsing goes on. Values are taken after the first '=',
	 * so "UserName=bob" gives "bob". At least 4 entries are needed, and zyeid is read only when
	 * there are exactly 5.
	 */
	private void loadAccountFromBackupFile(Context ctx, UserAccount acData) {
		if (StorageUtil.hasSdcard()) {
			String accountPathName = PATH.getBackupDir() + ACCOUNT_DB_NAME;
			int length = (int) FILE.getSize(accountPathName);
			if (length <= 2) {
				return;
			}

			length -= 2;
			byte[] buffer = new byte[length];
			// 检测返回CRC验证结果
			try {
				int res = Common.FileLoadDataCRC(accountPathName, buffer, length);
				if (res < 0) {
					return;
				}
			} catch (Throwable e) {
				if (null != e) {
					e.printStackTrace();
				}
			}
			String content;
			try {
				content = new String(buffer, "utf-8");
			} catch (UnsupportedEncodingException e) {
				// not consider
				return;
			}
			String[] infors = content.split("\r\n");
			if (infors.length >= 4) {
				acData.userName = infors[0].substring(infors[0].indexOf('=') + 1);
				acData.userType = infors[2].substring(infors[2].indexOf('=') + 1);
				acData.userID = getUrlEncodedUtdid(ctx);
				if (infors.length == 5) {
					acData.zyeid = infors[4].substring(infors[4].indexOf('=') + 1);
				}
			}
		}
	}

	/**
	 * Missing keys load as empty strings. The zyeid is kept only when its decoded owner matches
	 * the loaded user name, so another user's zyeid is dropped.
	 */
	private void loadAccountFromPrefs(Context ctx, UserAccount acData) {
		acData.userID = getUrlEncodedUtdid(ctx);
		acData.kuser = SPHelper.getInstance().getString("Userk", "");
		acData.ktoken = SPHelper.getInstance().getString("UserKEN", "");
		acData.userName = SPHelper.getInstance().getString("UserName", "");
		acData.userType = SPHelper.getInstance().getString("UserType", "");
		acData.userNick = SPHelper.getInstance().getString("Nickname", "");
		acData.userAvatar = SPHelper.getInstance().getString("UserAvatar", "");
		acData.userPhone = SPHelper.getInstance().getString("UserPhone", "");
		acData.bindWechat = SPHelper.getInstance().getString("UserWechat", "");
		acData.bindQQ = SPHelper.getInstance().getString("UserQQ", "");

		String zyeidenced = SPHelper.getInstance().getString("UserZy", "");
		if (!TextUtils.isEmpty(zyeidenced)) {
			byte[] buffer = BASE64.decode(zyeidenced);

			if (null != buffer) {
				int DEFAULT_KEY = DeviceInfor.getIMEI().hashCode();
				try {
					Common.DataDecode(buffer, buffer.length, DEFAULT_KEY);
				} catch (Throwable e) {
					if (null != e) {
						e.printStackTrace();
					}
				}
				String json;
				try {
					json = new String(buffer, "utf-8");
					JSONObject obj = new JSONObject(json);
					String user = obj.optString(ZyeidKeys.ZYEID_USER);
					String zyId = obj.optString(ZyeidKeys.ZYEID);
					if (user.equals(acData.userName)) {
						acData.zyeid = zyId;
					}
				} catch (Throwable e) {
					if (null != e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * A session wins over zyeid: with a session the string starts with zysid=, else with zyeid=,
	 * else with &usr=. k-credentials are added as &ku and &kt when present. With no session, zyeid
	 * z, user u, type 1 and id d it gives zyeid=z&usr=u&rgt=1&p1=d.
	 */
	private void buildUrlParam() {
		final boolean hasK = hasKAccount();
		StringBuilder builder = new StringBuilder(hasK ? 135 : 96);
		if (hasToken()) {
			builder.append("zysid=").append(sessionId).append("&usr=").append(kAccount.userName).append("&rgt=").append(kAccount.userType).append("&p1=")
							.append(kAccount.userID);
		} else if (hasZyEid()) {
			builder.append("zyeid=").append(kAccount.zyeid).append("&usr=").append(kAccount.userName).append("&rgt=").append(kAccount.userType).append("&p1=")
							.append(kAccount.userID);
		} else {
			builder.append("&usr=").append(kAccount.userName).append("&rgt=").append(kAccount.userType).append("&p1=").append(kAccount.userID);
		}
		if (hasK) {
			builder.append("&ku=").append(kAccount.kuser).append("&kt=").append(kAccount.ktoken);
		}
		urlParam = builder.toString();
	}

	/**
	 * Any failure in getting or encoding the device id yields the fixed all-f id.
	 */
	private String getUrlEncodedUtdid(Context ctx) {
		String utdid = null;
		try {
			utdid = Util.urlEncode(UTDevice.getUtdid(ctx));
		} catch (Throwable e) {
			e.printStackTrace();
			utdid = "ffffffffffffffffffffffff";
		}
		return utdid;
	}

	/**
	 * Requests the user-info URL without a signature and returns the channel whose request has
	 * been started; the outcome arrives through the listener.
	 */
	public HttpChannel verifyLoginState(final VerifyLoginCallback callback) {
		HttpChannel httpChannel = new HttpChannel();
		httpChannel.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(BaseHttpRequest absHttpChannel, int event, Object object) {
				switch (event) {
				case HttpConstants.EVENT_ON_ERROR:
					if (callback != null) {
						callback.onVerifySuccess();
					}
					break;
				case HttpConstants.EVENT_ON_FINISH_STRING:
					final String result_error = (String) object;
					boolean isError = StringUtil.isEmptyNull(result_error);
					if (!isError) {
						try {
							JSONObject job = new JSONObject(result_error);
							int code = job.optInt("code");
							// Code 200 means logout here: APP.logout runs before the callback, and
							// the break skips onVerifySuccess.
							if (code == 200) {
								APP.logout();
								if (callback != null) {
									callback.onLogout();
								}
								break;
							}
							if (callback != null) {
								callback.onVerifySuccess();
							}
						} catch (JSONException e) {
							if (callback != null) {
								callback.onVerifySuccess();
							}
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
				}
			}
		});
		final String curUrl = URL.appendURLParamNoSign(URL.URL_USER_INFOR);
		httpChannel.getUrlString(curUrl);
		return httpChannel;
	}

	/**
	 * JSON keys of the scrambled zyeid record in the "UserZy" preference.
	 */
	class ZyeidKeys {
		public static final String ZYEID_USER = "user";
		public static final String ZYEID = "zyeid";
	}

	/**
	 * DesKey and Data are keys of the outer token JSON; the others are read from the decrypted
	 * inner JSON.
	 */
	class TokenJsonKeys {
		static final String DES_KEY = "DesKey";
		static final String DATA = "Data";
		static final String FLAG = "flag";
		static final String DEVICE_LIST = "device_list";
		static final String SESSION_ID = "session_id";
		static final String RSA_PUBLIC_KEY = "rsa_public_key";
		static final int VERSION = 10;
	}

	/**
	 * Keys of the login-record file: last holds the uid and the LoginType ordinal, phones holds
	 * the phone list.
	 */
	class LoginRecordKeys {
		public static final String LOGIN_UID = "uid";
		public static final String LOGIN_TYPE = "type";
		public static final String LAST_RECORD = "last";
		public static final String PHONE_LIST = "phones";
	}
}
