/*
 * Fetches a DRM token for one cartoon chapter and blocks the calling thread until an asynchronous
 * callback delivers the outcome into the shared DrmLockToken. tryLoadDRM builds post data,
 * including the message type and vip code read back from a locally saved expand file, then posts
 * it. On success it writes the decoded token and a new expand file. tryLoadDRMTimeStamp uses the
 * same wait around a timestamp request. Callbacks set the status and notify, and waitForToken
 * waits only while tokenStatus is -1. The lock token must therefore be fresh or reset before each
 * call, or the wait returns at once with the previous result.
 */
package com.torbedor.iReader.cartoon;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.core.drm.DrmTimeStampListener;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class CartoonDrmLoader {

	public static final String DRM_KEY_TOKEN = "token";
	public static final String DRM_KEY_MSGTYPE = "msgtype";
	private final String DRM_KEY_VIPCODE = "vipCode";

	public static final int DRM_RE_MAX_SIZE = 1;
	private int msgType;
	protected String vipCode;
	
	private static final String KEY_BOOK_ID = "bookId";
	private static final String KEY_DEV_ID = "devId";
	private static final String KEY_USR_NAME = "usrName";
	private static final String KEY_CHAPTER_ID = "chapterId";
	private static final String KEY_TYPE = "type";
	private static final String KEY_FID = "fid";
	private static final String KEY_VIP_CODE = "vipCode";
	
	private String bookId;
	private int chapterId;
	private boolean tokenExpired;
	/**
	 * Caller-supplied monitor shared between the waiting thread and the callbacks.
	 */
	public DrmLockToken mLockToken;

	/**
	 * Holds the "code" from the last parsed response. It is forwarded as the status code when no
	 * token is returned.
	 */
	private int responseCode;

	private String errorMsg;

	private CachedHttpClient httpRequest;

	/**
	 * Set only when the response code is nonzero. It is passed on as dialogShowType.
	 */
	private int errorStatus;

	public static class DrmLockToken {
		public static final int TOKEN_SUCCESS = 0x01;
		public static final int TOKEN_DOWNLOAD_SUCCESS = 0x02;
		public static final int TOKEN_UPDATE_SUCCESS = 0x03;
		public static final int TOKEN_DOWNLOAD_ERROR = 0x04;
		public static final int TOKEN_UPDATE_ERROR = 0x05;

		/**
		 * -1 means no result yet; waitForToken blocks only in that state.
		 */
		public int tokenStatus = -1;
		public int statuCode;
		public String msg;
		public int msgType;
		public int dialogShowType;

		/**
		 * Restores every field to -1 or an empty message so the next waitForToken call will block
		 * again.
		 */
		protected void reset() {
			tokenStatus = -1;
			statuCode = -1;
			msg = "";
			msgType = -1;
			dialogShowType = -1;
		}

	}

	public CartoonDrmLoader(String mBookId, int mPaintId, boolean isTokenExpire, DrmLockToken lockToken) {
		bookId = mBookId;
		chapterId = mPaintId;
		tokenExpired = isTokenExpire;
		mLockToken = lockToken;
	}

	public void tryLoadDRMTimeStamp() {
		DRMHelper helper = new DRMHelper();
		helper.setDRMTimeStampListener(new DrmTimeStampListener() {

			@Override
			public void onError(String errMsg) {
				// A failed timestamp fetch is reported as an update error with the fixed code
				// 4352.
				notifyToken(DrmLockToken.TOKEN_UPDATE_ERROR, 4352, "");
			}

			@Override
			public void onComplete(String timestampStr) {
				notifyToken(DrmLockToken.TOKEN_UPDATE_SUCCESS, 0, "");
			}
		});
		helper.getTimeStamp();
		// If the callback already fired before this point, tokenStatus is no longer -1 and the
		// call returns without waiting.
		waitForToken();
	}

	public void tryLoadDRM() {
		Map<String, String> postData = buildPostData();

		CachedHttpClient httpClient = new CachedHttpClient(new HttpChannelListener() {

			@Override
			public void onHttpEvent(int eventType, Object obj) {
				switch (eventType) {
				// Event 0 is a transport failure, reported with code -1 and the event object as
				// the message.
				case 0:
					notifyToken(DrmLockToken.TOKEN_DOWNLOAD_ERROR, -1, obj == null ? null
							: (String) obj);
					break;
				case 5:
					// A null or empty token means the parse failed or the server returned a
					// nonzero code. The failure carries the response code, message, the msgType
					// loaded for the request and the server status.
					String drmStr = parseDrmToken((String) obj);

					if (!TextUtils.isEmpty(drmStr)) {
						notifyToken(DrmLockToken.TOKEN_DOWNLOAD_SUCCESS, 0, "");
					} else {
						notifyTokenFull(DrmLockToken.TOKEN_DOWNLOAD_ERROR, responseCode, errorMsg, msgType, errorStatus);
					}
					break;
				}
			}
		});
		httpRequest = httpClient;

		httpClient.onPost(URL.appendURLParamNoSign(URL.URL_DRM_TOKEN_CARTOON_DOWNLOAD), postData);

		waitForToken();
	}

	private Map<String, String> buildPostData() {
		ArrayMap<String, String> postData = new ArrayMap<String, String>();
		postData.put(KEY_BOOK_ID, bookId);
		postData.put(KEY_CHAPTER_ID, String.valueOf(chapterId));
		postData.put(KEY_DEV_ID, Util.urlEncode(DeviceInfor.getDeviceId()));
		postData.put(KEY_USR_NAME, Account.getInstance().getUserName());
		AccountLoginBase.addSignParam(postData);

		// Must run before KEY_TYPE is added, since it sets msgType and vipCode. vipCode is sent
		// only when non-empty.
		loadDrmMsgType();

		postData.put(KEY_TYPE, String.valueOf(msgType));
		postData.put(KEY_FID, String.valueOf(46));
		if (!StringUtil.isEmptyNull(vipCode)) {
			postData.put(KEY_VIP_CODE, vipCode);
		}
		return postData;
	}

	private void loadDrmMsgType() {
		// Defaults to 0 when no expand file exists. A parse failure is only logged, keeping 0 for
		// msgType and the prior vipCode. A non-numeric bookId throws NumberFormatException out of
		// this method.
		msgType = 0;
		String pathDrmExpand = DrmPaths.getDRMExpandDownloadPath(Integer.parseInt(bookId), chapterId);
		if (FILE.isExist(pathDrmExpand)) {
			String content = FILE.read(pathDrmExpand);
			try {
				JSONObject jsonObj = (JSONObject) new JSONTokener(content).nextValue();
				msgType = jsonObj.optInt(DRM_KEY_MSGTYPE);
				vipCode = jsonObj.optString(DRM_KEY_VIPCODE);
			} catch (Exception e) {
				LOG.E("CartoonDRM", "getDrmMsgTypeAndVipCode");
			}
		}
	}

	private String parseDrmToken(String read) {
		String tokenStr = null;
		try {
			JSONObject jsonObj = new JSONObject(read);
			int code = jsonObj.getInt("code");

			responseCode = code;
			// On code 0 the token comes from body.token, while type and vipCode are read from the
			// top level. On any other code, status and msg are kept for the failure report. A
			// missing key or bad JSON returns null.
			if (code == 0) {
				tokenStr = jsonObj.getJSONObject("body").getString(DRM_KEY_TOKEN);

				int msgType = jsonObj.optInt("type");
				String vipCode = jsonObj.optString(DRM_KEY_VIPCODE);

				// The boolean result is ignored, so a failed write still counts as success.
				saveDrmFile(tokenStr, msgType, vipCode);
			} else {
				errorStatus = jsonObj.optInt("status");
				errorMsg = jsonObj.optString("msg");
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.E("CartoonDRM", "parseDRMTokenType");
		}

		return tokenStr;
	}

	/**
	 * Writes the Base64-decoded token bytes to the token path. It then writes a JSON object with
	 * the raw token, msgtype and vipCode to the expand path, which loadDrmMsgType reads on the
	 * next request.
	 */
	private boolean saveDrmFile(String sourceToken, int msgType, String vipCode) {
		try {
			String pathDrmToken = DrmPaths.getDRMTokenDownloadPath(Integer.parseInt(bookId), chapterId);
			FILE.writeFile(BASE64.decode(sourceToken), pathDrmToken);

			JSONObject o = new JSONObject();
			o.putOpt(DRM_KEY_TOKEN, sourceToken);
			o.putOpt(DRM_KEY_MSGTYPE, msgType);
			o.putOpt(DRM_KEY_VIPCODE, vipCode);
			String pathDrmExpand = DrmPaths.getDRMExpandDownloadPath(Integer.parseInt(bookId), chapterId);

			ensureDir(pathDrmExpand);
			FILE.writeFile(o.toString().getBytes(), pathDrmExpand);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.E("CartoonDRM", "writeDrmFile");
			return false;
		}
		return true;
	}

	private void ensureDir(String pathDrmExpand) {
		// Creates the parent directory by cutting at the last separator, for example "/a/b/c"
		// gives "/a/b".
		FILE.createDir(pathDrmExpand.substring(0, pathDrmExpand.lastIndexOf(File.separator)));
	}


	private void notifyToken(int status, int code, String msg) {
		synchronized (mLockToken) {
			mLockToken.tokenStatus = status;
			mLockToken.statuCode = code;
			mLockToken.msg = msg;
			// notify wakes a single waiter.
			mLockToken.notify();
		}
	}

	private void notifyTokenFull(int status, int code, String msg, int msgType, int dialogShowType) {
		synchronized (mLockToken) {
			mLockToken.tokenStatus = status;
			mLockToken.statuCode = code;
			mLockToken.msg = msg;
			mLockToken.msgType = msgType;
			mLockToken.dialogShowType = dialogShowType;
			mLockToken.notify();
		}
	}

	private void waitForToken() {
		synchronized (mLockToken) {
			try {
				// -1 means no result has been delivered yet
				if (mLockToken.tokenStatus == -1) {
					// Waits once with no timeout. An interrupt is printed and the method returns
					// with whatever status is set.
					mLockToken.wait();
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

}
