/*
 * Shares books, links, notes and images to QQ friends or Qzone through the Tencent SDK, and
 * authorizes the QQ account when no session exists. onShare routes each request subclass to its
 * own builder. Each builder fills a Bundle of SDK keys and calls shareToQQ, shareToQzone or
 * publishToQzone with the shared qqListener. That listener turns the SDK result into onSuccess,
 * onFail or a recycle of the Share singleton. The result arrives only if the hosting activity
 * forwards its results to onActivityResult, and the WAP checks read isMobileNetwork as it was at
 * the last isSessionValid call.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.vellelor.xincao.midu.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.torbedor.iReader.account.AccountBindCallback;
import com.torbedor.iReader.account.BindAccountTask;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.OAuthBundler;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpConstants;

import java.util.ArrayList;

/**
 * 分享到QQ好友及QQ空间
 * 
 */
public class QqShareHandler extends BaseShare {

    /**
     * Shared by every share path and by onActivityResult; a cancel reports neither success nor
     * failure, it only recycles the Share singleton.
     */
    private IUiListener qqListener = new IUiListener() {

        @Override public void onComplete(Object response) {
            onSuccess();
        }

        @Override public void onError(UiError e) {
            // Falls back to a fixed message when the SDK passes no error object.
            onFail(2, e != null ? e.errorMessage : "QQ分享有问题");
        }

        @Override public void onCancel() {
            Share.getInstance().recycle();
        }

    };

    /**
     * Runs after the QQ OAuth bind started by author(). With a valid session it resumes the share,
     * opening the editor first unless the request hides it. Without a session, a failed bind only
     * shows a toast, while a bind reported as successful becomes onFail.
     */
    private AccountBindCallback bundCallback = new AccountBindCallback() {

        @Override public void onBundStart() {
        }

        @Override public void onBundComplete(boolean success, int errno, String mErrorMsg) {
            if (!isSessionValid() && !success) {
                APP.showToast(R.string.authorize_failure);
            } else if (isSessionValid()) {
                if (!request.isHideEdit) {
                    onEdit();
                } else {
                    onShare();
                }
            } else {
                onFail(2, context.getString(R.string.authorize_failure));
            }
        }

        @Override public void onBundCancel() {
        }
    };

    /**
     * Set only as a side effect of isSessionValid: true for the two WAP network types, and false
     * until isSessionValid has run.
     */
    private boolean isMobileNetwork;

    private Tencent tencent;

    public QqShareHandler(Context context, MessageReq req) {
        super(context, req);
        // The Tencent instance is built from the app key that ThirdAuthorManager holds for "qq",
        // looked up through the application context.
        tencent = Tencent.createInstance(ThirdAuthorManager.platformKey(APP.getAppContext(), "qq"), context);
    }

    @Override public boolean isSessionValid() {
        int type = Device.getNetType(context);
        // Recomputed on each validity check so the WAP restrictions in shareBook, shareImage and
        // shareNote see the current network.
        isMobileNetwork = type == HttpConstants.NET_TYPE_UNIWAP || type == HttpConstants.NET_TYPE_3G_CMWAP;
        return ThirdAuthorManager.isSessionValid(context, "qq");
    }

    @Override public void onShare() {
        // Book, note and image requests return into their own builders. Only link requests and
        // plain MessageReq objects reach the generic Bundle below, and plain requests arrive with
        // an empty link and image.
        String linkURL = "", imageURL = "";
        if (request instanceof MessageReqBook) {
            MessageReqBook book = (MessageReqBook) request;
            linkURL = book.mLinkURL;
            imageURL = book.mImageURL;
            shareBook(book);
            return;
        } else if (request instanceof MessageReqLink) {
            MessageReqLink link = (MessageReqLink) request;
            linkURL = link.mLinkURL;
            imageURL = link.mImageURL;
        } else if (request instanceof MessageReqNote) {
            MessageReqNote note = (MessageReqNote) request;
            linkURL = note.mBookUrl;
            imageURL = note.mImageURL;
            shareNote(note);
            return;
        } else if (request instanceof MessageReqImage) {
            MessageReqImage image = (MessageReqImage) request;
            imageURL = image.mImageURL;
            shareImage(image);
            return;
        }

        Bundle params = new Bundle();
        params.putString("appName", context.getString(R.string.app_name));
        // The summary falls back to the content when it is null or empty; every builder below
        // repeats this rule.
        params.putString("summary", StringUtil.isEmptyNull(request.mSummary) ? request.mContent : request.mSummary);
        params.putString("title", request.mTitle);

        // Qzone gets the default URL here when the link is empty; the friends branch applies its
        // own default when it sets targetUrl.
        if (request.mEnum == ShareEnum.QQ_ZONE) {
            if (StringUtil.isEmpty(linkURL)) {
                linkURL = ShareUtil.getDefaultShareURL();
            }
        }

        if (request.mEnum == ShareEnum.QQ_ZONE) {
            ArrayList<String> imageUrls = new ArrayList<String>();
            // An empty list is still sent when there is no image.
            if (!StringUtil.isEmptyNull(imageURL)) {
                imageUrls.add(imageURL);
            }

            params.putStringArrayList("imageUrl", imageUrls);
            params.putString("targetUrl", linkURL);
            params.putInt("req_type", 1);

            tencent.shareToQzone((Activity) context, params, qqListener);
        } else {
            if (!StringUtil.isEmptyNull(imageURL)) {
                if (imageURL.toLowerCase().startsWith("http://")) {
                    params.putString("imageUrl", imageURL);
                } else if (FILE.isExist(imageURL)) {
                    params.putString("imageUrl", imageURL);
                }
            }

            params.putString("targetUrl", StringUtil.isEmptyNull(linkURL) ? ShareUtil.getDefaultShareURL() : linkURL);
            params.putInt("req_type", 1);
            params.putInt("cflag", 2);
            tencent.shareToQQ((Activity) context, params, qqListener);
        }
    }

    /**
     * Unlike notes and images, local books on a WAP network are not refused. Their cover is
     * swapped for a remote one: the default store cover for book id 0, otherwise
     * URL_COVER_DOWNLOAD with the id appended, so id 42 gives that URL followed by 42.
     */
    private void shareBook(MessageReqBook book) {
        if (isMobileNetwork && book.isLocal()) {
            if (book.mBookId == 0) {
                book.mImageURL = ShareUtil.getDefualtCoverStore();
            } else if (book.mBookId != 0) {
                book.mImageURL = URL.URL_COVER_DOWNLOAD + book.mBookId;
            }
        }
        Bundle params = new Bundle();
        params.putString("appName", context.getString(R.string.app_name));
        params.putString("summary", StringUtil.isEmptyNull(request.mSummary) ? request.mContent : request.mSummary);
        params.putString("title", request.mTitle);
        String linkURL = StringUtil.isEmptyNull(book.mLinkURL) ? ShareUtil.getDefaultShareURL() : book.mLinkURL;
        // The handler's hashCode is appended as a uique parameter, so the link differs for each
        // handler instance.
        linkURL = linkURL + "&uique=" + hashCode();
        if (request.mEnum == ShareEnum.QQ_ZONE) {
            // A book without an image gets the default cover path on both branches.
            if (!book.hasImage()) {
                book.mImageURL = ShareUtil.getDefaultCoverPath();
            }
            // For local books Qzone is given a file instead of the URL. The bitmap loaded for the
            // image URL is compressed into the cache directory under the MD5 of that URL and then
            // recycled, and that path replaces mImageURL on the request.
            if (book.isLocal()) {
                String path = PATH.getCacheDir() + MD5.getMD5(book.mImageURL);
                Bitmap bitmap = VolleyLoader.getInstance().get(book.mImageURL, 0, 0);
                BitmapUtil.compress(bitmap, path);
                BitmapUtil.recycle(bitmap);
                book.mImageURL = path;
            }

            ArrayList<String> imageUrls = new ArrayList<String>();
            if (!StringUtil.isEmptyNull(book.mImageURL)) {
                imageUrls.add(book.mImageURL);
            }

            params.putStringArrayList("imageUrl", imageUrls);
            params.putString("targetUrl", linkURL);
            params.putInt("req_type", 1);

            tencent.shareToQzone((Activity) context, params, qqListener);
        } else {
            if (!book.hasImage()) {
                book.mImageURL = ShareUtil.getDefaultCoverPath();
            }

            params.putString("imageUrl", book.mImageURL);
            params.putString("targetUrl", linkURL);
            params.putInt("req_type", 1);
            params.putInt("cflag", 2);

            tencent.shareToQQ((Activity) context, params, qqListener);
        }
    }

    /**
     * Local images on a WAP network are refused with share_qq_wap_fail before any Bundle is built.
     */
    private void shareImage(MessageReqImage image) {
        if (isMobileNetwork && image.isLocal()) {
            onFail(2, context.getString(R.string.share_qq_wap_fail));
            return;
        }

        Bundle params = new Bundle();
        params.putString("appName", context.getString(R.string.app_name));
        params.putString("summary", StringUtil.isEmptyNull(request.mSummary) ? request.mContent : request.mSummary);
        params.putString("title", request.mTitle);
        String linkURL = image.mLinkURL;
        if (StringUtil.isEmpty(linkURL)) {
            linkURL = ShareUtil.getDefaultShareURL();
        }

        if (request.mEnum == ShareEnum.QQ_ZONE) {
            ArrayList<String> imageUrls = new ArrayList<String>();
            if (!StringUtil.isEmptyNull(image.mImageURL)) {
                imageUrls.add(image.mImageURL);
            }

            // Qzone images go through publishToQzone with req_type 3. The share link is placed
            // under imageLocalUrl, and extMap carries fixed scene and callback strings.
            params.putInt("req_type", 3);
            params.putStringArrayList("imageUrl", imageUrls);
            params.putString("imageLocalUrl", linkURL);
            //多种分享场景 扩展字段
            Bundle extParams = new Bundle();
            extParams.putString("hulian_extra_scene", "分享场景");
            extParams.putString("hulian_call_back", "回调信息");
            params.putBundle("extMap", extParams);
            tencent.publishToQzone((Activity) context, params, qqListener);
        } else {
            // Local images use imageLocalUrl and network images use imageUrl. An image that is
            // neither gets no image key and no req_type before shareToQQ is called.
            if (image.isLocal()) {
                params.putString("imageLocalUrl", image.mImageURL);
                params.putInt("req_type", 5);
            } else if (image.isNet()) {
                params.putString("imageUrl", image.mImageURL);
                params.putInt("req_type", 5);
            }
            tencent.shareToQQ((Activity) context, params, qqListener);
        }
    }

    private void shareNote(MessageReqNote note) {
        // Applies the same WAP refusal as shareImage, here to local notes.
        if (isMobileNetwork && note.isLocal()) {
            onFail(2, context.getString(R.string.share_qq_wap_fail));
            return;
        }

        Bundle params = new Bundle();
        params.putString("appName", context.getString(R.string.app_name));
        params.putString("summary", StringUtil.isEmptyNull(request.mSummary) ? request.mContent : request.mSummary);
        params.putString("title", request.mTitle);
        String linkURL = note.mBookUrl;
        if (StringUtil.isEmpty(linkURL)) {
            linkURL = ShareUtil.getDefaultShareURL();
        }

        if (request.mEnum == ShareEnum.QQ_ZONE) {
            ArrayList<String> imageUrls = new ArrayList<String>();
            if (!StringUtil.isEmptyNull(note.mImageURL)) {
                imageUrls.add(note.mImageURL);
            }

            params.putInt("req_type", 3);
            params.putStringArrayList("imageUrl", imageUrls);
            params.putString("imageLocalUrl", linkURL);
            //多种分享场景 扩展字段
            Bundle extParams = new Bundle();
            extParams.putString("hulian_extra_scene", "分享场景");
            extParams.putString("hulian_call_back", "回调信息");
            params.putBundle("extMap", extParams);
            tencent.publishToQzone((Activity) context, params, qqListener);
        } else {
            // For friends the note image is always sent as imageLocalUrl with req_type 5, whether
            // or not it is a local file.
            params.putString("imageLocalUrl", note.mImageURL);
            params.putInt("req_type", 5);
            tencent.shareToQQ((Activity) context, params, qqListener);
        }
    }

    /**
     * Starts the QQ OAuth bind; bundCallback resumes the share when it completes, and
     * mAccountChangeCallback decides whether an account switch is allowed.
     */
    @Override public void author() {
        BindAccountTask bundler = new BindAccountTask();
        bundler.setBundingCallback(bundCallback);
        bundler.setAccountChangeCallback(mAccountChangeCallback);
        OAuthBundler callbackBundler = new OAuthBundler(bundler);
        callbackBundler.tryAuthorBundler(context, "qq");
    }

    public IAccountChangeCallback mAccountChangeCallback = new IAccountChangeCallback() {

        @Override public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            // Allows the bind when no account was signed in or the same account signs in again;
            // switching to a different user returns false.
            return StringUtil.isEmpty(oldUserName) || (!StringUtil.isEmpty(oldUserName) && oldUserName.equals(newUserName));
        }

        @Override public boolean onAfterAccountChange(String oldUserName, String newUserName) {
            return true;
        }
    };

    /**
     * Must be called from the hosting activity's onActivityResult, otherwise qqListener never
     * receives the SDK result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (tencent != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
    }
}
