/*
 * Sends a share request to the Weixin app through its open SDK. onShare first checks the network,
 * whether the app is installed and whether its API is supported, and reports any failure through
 * onFail with code 6. buildMessage then fills a SendMessageToWX.Req whose body depends on the
 * request's runtime class: a file or web page for a book, a web page for a link, an image object
 * for a note or image, and plain text for anything else. A builder returns false when it throws,
 * and onShare then sends nothing.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.Bitmap;

import com.vellelor.xincao.midu.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.thirdAuthor.WXApiHelper;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpConstants;

public class WeixinShare extends BaseShare {
	/**
	 * Every thumbnail is scaled to this square size in pixels, whatever the source's aspect ratio.
	 */
	private final static int THUMB_SIZE = 106;

	public WeixinShare(Context context, MessageReq message) {
		super(context, message);
	}

	@Override
	public void onShare() {
		// Without a network the share fails here, before the SDK is touched.
		if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
			onFail(6, context.getString(R.string.share_fail));
			return;
		}
		IWXAPI api = WXApiHelper.createIWXAPI(context);
		boolean timeLine = WXApiHelper.isWXSupportAPITimeLine(context, api);
		boolean weixinInstall = WXApiHelper.isWXSupportAPI(context, api);
		// The order of these three checks decides which message the user sees: not installed
		// first, then API too old, then timeline unsupported, which matters only for
		// WEIXIN_FRIEND.
		if (!WXApiHelper.isWXAppInstalled(context, api)) {
			onFail(6, context.getString(R.string.WXAppInstalled_noSpace));
			return;
		}
		if (!weixinInstall) {
			onFail(6, context.getString(R.string.WXAppInstalled_api_low_friend_fail));
			return;
		}
		if (weixinInstall && request.mEnum == ShareEnum.WEIXIN_FRIEND && !timeLine) {
			onFail(6, context.getString(R.string.WXAppInstalled_api_low_friend_fail));
			return;
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// afterFriendShare runs only for WEIXIN_FRIEND and only after the message has been built,
		// just before sendReq hands it to the app; a failed build skips both calls.
		if (buildMessage(req)) {
			if (request.mEnum == ShareEnum.WEIXIN_FRIEND) {
				afterFriendShare();
			}
			api.sendReq(req);
		}
	}

	private boolean buildMessage(SendMessageToWX.Req req) {
		WXMediaMessage msg = new WXMediaMessage();
		req.message = msg;
		// WEIXIN_FRIEND posts to the timeline scene, and every other enum value goes to a chat
		// session.
		req.scene = request.mEnum == ShareEnum.WEIXIN_FRIEND ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		// Title and description are set as defaults here; the builders may override them.
		msg.title = request.mTitle;
		msg.description = request.mContent;
		boolean ret = false;
		if (request instanceof MessageReqBook) {// 微信图书分享
			ret = buildBookMessage(req, msg);
		} else if (request instanceof MessageReqLink) {// 微信连接分享
			ret = sendLink(req, msg);
		} else if (request instanceof MessageReqNote) {// 微信书摘分享
			ret = sendNote(req, msg);
		} else if (request instanceof MessageReqImage) {
			ret = sendImage(req, msg);
		} else {
			// For any other request type the text body is mContent while the preview description
			// becomes mSummary, and this branch cannot fail.
			WXTextObject textObj = new WXTextObject();
			textObj.text = request.mContent;
			req.transaction = newTransaction("text");
			msg.description = request.mSummary;
			msg.mediaObject = textObj;
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean isSessionValid() {
		// The session always counts as valid and author() is empty, so no authorization step runs
		// before onShare in this class.
		return true;
	}

	@Override
	public void author() {

	}

	private boolean buildBookMessage(SendMessageToWX.Req req, WXMediaMessage msg) {
		boolean ret = false;
		try {
			MessageReqBook book = (MessageReqBook) request;
			// When the book's bitmap is unusable by BitmapUtil.isRecycle, the default cover is
			// used instead, and the result is then scaled to the thumbnail size.
			Bitmap bmp = book.getImage();
			if (BitmapUtil.isRecycle(bmp))
				bmp = VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0);
			bmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			// For WEIXIN_FRIEND, a book that has a file but no link gets the default share URL.
			// The file branch below requires WEIXIN, so the timeline always receives a web page.
			if (book.hasFile() && StringUtil.isEmptyNull(book.mLinkURL) && request.mEnum == ShareEnum.WEIXIN_FRIEND) {// 朋友圈
				book.mLinkURL = ShareUtil.getDefaultShareURL();
			}

			// 微信发送图书
			if (book.hasFile() && StringUtil.isEmptyNull(book.mLinkURL) && request.mEnum == ShareEnum.WEIXIN) {
				// A file larger than 10485760 bytes (10 MiB) is not sent: the listener gets status
				// 5 and false comes back, so onShare sends nothing.
				if (FILE.getSize(book.mFilePath) > 10485760L) {
					mListener.onShareStatus(request, 5, "");
					return ret;
				}
				// As a file attachment, the scaled bitmap goes in through setThumbImage and
				// extInfo carries the file's name.
				WXAppExtendObject appdata = new WXAppExtendObject();
				req.transaction = newTransaction("appdata");
				appdata.filePath = book.mFilePath;
				appdata.extInfo = FILE.getName(book.mFilePath);
				msg.setThumbImage(bmp);
				msg.mediaObject = appdata;
			} else {
				// 微信发送网页图书
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = book.mLinkURL;
				req.transaction = newTransaction("webpage");
				msg.thumbData = BitmapUtil.bmpToByteArray(bmp, true);
				// Once its bytes are in thumbData, the scaled bitmap is recycled, since the
				// message refers only to the bytes.
				bmp.recycle();
				msg.mediaObject = webpage;
				msg.title = request.mTitle;
			}
			ret = true;
		} catch (Exception e) {
		}
		return ret;
	}

	public boolean sendImage(SendMessageToWX.Req req, WXMediaMessage msg) {
		boolean ret = false;
		try {
			WXImageObject appdata = new WXImageObject();
			MessageReqImage image = (MessageReqImage) request;
			Bitmap bmp = image.getImage();
			if (BitmapUtil.isRecycle(bmp))
				bmp = VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0);
			bmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			// The image object gets a path only for a local image; for any other image this method
			// sets nothing but the thumbnail bytes.
			if (image.isLocal()) {
				appdata.setImagePath(image.mImageURL);
			}
			msg.thumbData = BitmapUtil.bmpToByteArray(bmp, true);
			req.transaction = newTransaction("img");
			BitmapUtil.recycle(bmp);
			msg.mediaObject = appdata;
			ret = true;
		} catch (Exception e) {
		}
		return ret;
	}

	public boolean sendLink(SendMessageToWX.Req req, WXMediaMessage msg) {
		boolean ret = false;
		try {
			MessageReqLink link = (MessageReqLink) request;
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = link.mLinkURL;
			req.transaction = newTransaction("webpage");
			Bitmap bmp = link.getImage();
			// A link without a usable image goes out with no thumbnail, where books and images
			// would fall back to the default cover.
			if (!BitmapUtil.isRecycle(bmp)) {
				bmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
				msg.thumbData = BitmapUtil.bmpToByteArray(bmp, true);
			}
			BitmapUtil.recycle(bmp);
			msg.mediaObject = webpage;
			ret = true;
		} catch (Exception e) {
		}
		return ret;
	}

	public boolean sendNote(SendMessageToWX.Req req, WXMediaMessage msg) {
		boolean ret = false;
		try {
			WXImageObject appdata = new WXImageObject();
			MessageReqImage image = (MessageReqImage) request;
			Bitmap bmp = image.getImage();
			if (BitmapUtil.isRecycle(bmp))
				bmp = VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0);
			bmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			// Unlike sendImage, this method sets the image path from mImageURL whether or not the
			// image is local.
			appdata.setImagePath(image.mImageURL);
			msg.thumbData = BitmapUtil.bmpToByteArray(bmp, true);
			req.transaction = newTransaction("img");
			BitmapUtil.recycle(bmp);
			msg.mediaObject = appdata;
			ret = true;
		} catch (Exception e) {
		}
		return ret;
	}

	private String newTransaction(String type) {
		if (type == null)
			return String.valueOf(System.currentTimeMillis());
		// The id is the type prefix followed by the current time in milliseconds, e.g. "img" at
		// 123456 ms gives "img123456". Two requests of the same type within the same millisecond
		// get equal ids.
		return type + System.currentTimeMillis();
	}

}
