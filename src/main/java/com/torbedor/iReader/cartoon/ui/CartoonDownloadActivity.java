/*
 * Routes cartoon download messages to the download manager and to the subclass's
 * handleDownloadResult. Finish and error codes first notify CartoonDownloadManager, three other
 * codes only pass the result on, and code 204 cancels a download using the string in obj and arg1.
 * Codes not handled here fall through to ActivityBase.
 */
package com.torbedor.iReader.cartoon.ui;

import android.os.Message;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;

abstract class CartoonDownloadActivity extends ActivityBase {

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		switch (msg.what) {
		case 910003:
			CartoonDownloadResult downloadResultF = (CartoonDownloadResult) msg.obj;
			CartoonDownloadManager.getInstance().onUIFinish(downloadResultF);
			handleDownloadResult(downloadResultF);
			handled = true;
			break;
		case 910004:
			CartoonDownloadResult downloadResultE = (CartoonDownloadResult) msg.obj;
			CartoonDownloadManager.getInstance().onUIError(downloadResultE);
			handleDownloadResult(downloadResultE);
			handled = true;
			break;
		case 910005:
		case 910006:
		case 910007:
			CartoonDownloadResult downloadResult = (CartoonDownloadResult) msg.obj;
			handleDownloadResult(downloadResult);
			handled = true;
			break;
		case 204:
			CartoonDownloadManager.getInstance().cancel((String) msg.obj, msg.arg1);
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.handleMessage(msg);
	}

	/**
	 * Receives the CartoonDownloadResult from msg.obj; for finish and error codes it runs after
	 * the manager's onUIFinish or onUIError.
	 */
	protected abstract void handleDownloadResult(CartoonDownloadResult downloadResult);
	
}
