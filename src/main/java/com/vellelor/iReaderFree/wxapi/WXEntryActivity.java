/*
 * Receives callbacks from the WeChat SDK. Both onCreate and onNewIntent pass the current intent to
 * IWXAPI.handleIntent, which calls back onReq or onResp. A request either opens WelcomeActivity or
 * turns a shared app message into a local file that is opened through WelcomeActivity. A response
 * that ThirdAuthorManager does not take is treated as a share result, which is recorded in Share
 * and shown as a toast. Every handled path finishes this activity.
 */
package com.vellelor.iReaderFree.wxapi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.xincao.midu.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorManager;
import com.torbedor.iReader.thirdAuthor.WXApiHelper;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.IOException;

public class WXEntryActivity extends ActivityBase implements IWXAPIEventHandler {
	public WXEntryActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI api = WXApiHelper.registerWx(getApplicationContext());
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so the getIntent call below hands the new one to the SDK and
		// not the one that first created the activity.
		setIntent(intent);
		IWXAPI api = WXApiHelper.registerWx(getApplicationContext());
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			openWelcome();
			break;
		// The cast is safe for the SDK's show-message request type. Other request types fall to
		// default and are ignored.
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
			// 拿到回传的显示信息的信息
			handleShowMessage(showReq);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// When ThirdAuthorManager reports that it handled the response, the share bookkeeping is
		// skipped. The activity still finishes below.
		if (!ThirdAuthorManager.weixinResultCallBack(resp)) {
			String result;
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				result = APP.getString(R.string.share_success);
				Share.getInstance().onShareWxSuccess();
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result = APP.getString(R.string.user_cancel);
				break;
			// Auth denied and every unlisted code show the same failure message.
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = APP.getString(R.string.share_fail);
				break;
			default:
				result = APP.getString(R.string.share_fail);
				break;
			}
			// The raw error code is stored before recycle, whatever its value.
			Share.getInstance().setSharedStatus(resp.errCode);
			Share.getInstance().recycle();
			APP.showToast(result);
		}
		finish();
	}

	private void openWelcome() {
		Intent intent = new Intent(WXEntryActivity.this, WelcomeActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Resolves the target file from extInfo (the new file name) and filePath. If either is empty,
	 * or the joined name would leave the prefix FILE.getPath gives for filePath, the method opens
	 * WelcomeActivity without data. Any exception, such as a failed cast of mediaObject, is
	 * printed, and finally always finishes the activity.
	 */
	private void handleShowMessage(ShowMessageFromWX.Req showReq) {
		try {
			WXMediaMessage msg = showReq.message;
			WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;

			String name = obj.extInfo;
			if (TextUtils.isEmpty(obj.filePath) || TextUtils.isEmpty(name)
					|| !isInDirectory(FILE.getPath(obj.filePath), FILE.getPath(obj.filePath) + name)) {
				Intent intent = new Intent(WXEntryActivity.this, WelcomeActivity.class);
				startActivity(intent);
				return;
			}
			File objfile = new File(obj.filePath);
			if (objfile != null && objfile.exists()) {
				String newPathName = FILE.getPath(obj.filePath) + name;
				// The rename is skipped when the path already has the target name. Its boolean
				// result is ignored, so the exists check below decides whether the file is passed
				// on.
				if (!obj.filePath.equals(newPathName)) {
					File ReName = new File(newPathName);
					objfile.renameTo(ReName);
				}

				File fileNew = new File(newPathName);
				if (fileNew != null && fileNew.exists()) {
					Intent intent = new Intent(WXEntryActivity.this, WelcomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Uri path = Uri.fromFile(fileNew);
					intent.setData(path);
					startActivity(intent);
				} else {
					Intent intent = new Intent(WXEntryActivity.this, WelcomeActivity.class);
					startActivity(intent);
				}
			} else {
				String newPathName = FILE.getPath(obj.filePath) + name;
				File fileNew = new File(newPathName);
				if (fileNew != null && fileNew.exists()) {
					Intent intent = new Intent(WXEntryActivity.this, WelcomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Uri path = Uri.fromFile(fileNew);
					intent.setData(path);
					startActivity(intent);
				} else {
					Intent intent = new Intent(WXEntryActivity.this, WelcomeActivity.class);
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			finish();
		}
	}

	/**
	 * Canonical paths resolve ".." and symlinks before the prefix test. Appending the separator
	 * stops "/a/bc" from counting as inside "/a/b". For example, dir /a/b and name ../c give
	 * target /a/c, which does not start with /a/b/, so the result is false. An IOException also
	 * gives false.
	 */
	private static boolean isInDirectory(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
