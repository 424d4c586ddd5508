/*
 * Routes share requests. onShare sends one request either to the note card (NOTE) or to a
 * BaseShare built for the platform. That share is kept as current so WeChat's later answer through
 * onShareWxSuccess can finish it, and starting another share releases it first. shareWeb turns a
 * page JSON into a MessageReqLink and either shares straight to the platform it names or opens
 * UIShare, which calls back into onShare. shareBook first fetches that JSON from the server, then
 * runs shareWeb on the UI thread.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.Context;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

/**
 * Starts shares: to one platform, through the platform picker (UIShare) for web pages and books,
 * or through the note card for notes. It keeps the share that is running and the last outcome.
 */
public class Share {

    /**
     * Created lazily in the synchronized getInstance, so all callers share one Share.
     */
    private static Share instance;

    /**
     * The share in progress: replaced in onShare and cleared by recycle.
     */
    private BaseShare current;
    /**
     * -1 until setSharedStatus is called; only stored and read here.
     */
    private int sharedStatus = -1;

    public static synchronized Share getInstance() {
        if (instance == null) {
            instance = new Share();
        }
        return instance;
    }

    /** Shares the request to the platform, or opens the note card for ShareEnum.NOTE. */
    public void onShare(Context context, ShareEnum target, MessageReq req, ShareStatus listener) {
        if (target == ShareEnum.NOTE) {
            // A NOTE target needs a MessageReqNote and an Activity context, or these casts throw;
            // the listener is not used on this path.
            MessageReqNote note = (MessageReqNote) req;
            UIShareCard card = new UIShareCard((Activity) context, 0, null,
                    UIShareCard.initBundle(note.mTitle, note.mBookName, note.mBookId, note.mChapterId,
                            note.mSummary, note.mContent, note.mAuthor, note.mBookUrl, note.mImageURL,
                            note.mIconPath, 0, note.mNoteType), note.mShareType);
            card.show();
            return;
        }
        req.mEnum = target;
        // Timeline special form: only when the listener is a ShareOption asking for it and a
        // summary exists, the summary replaces the title.
        if (target == ShareEnum.WEIXIN_FRIEND && listener instanceof ShareOption
                && ((ShareOption) listener).isWxFriendSpecial() && !StringUtil.isEmptyNull(req.mSummary)) {
            req.mTitle = req.mSummary;
        }
        BaseShare share = createShare(context, target, req);
        // No handler (OTHER, for one) reports status 2 with an empty message, so the base
        // ShareStatus shows no toast.
        if (share == null) {
            if (listener != null) {
                listener.onShareStatus(req, 2, "");
            }
            return;
        }
        // The previous share is released before the new one is stored, so a late answer for it can
        // no longer reach its listener.
        recycle();
        current = share;
        share.setListener(listener);
        // start() authorizes first, shows the edit dialog, or shares at once, as BaseShare
        // decides.
        share.start();
    }

    /**
     * Each pair (WEIXIN and WEIXIN_FRIEND, QQ and QQ_ZONE) gets one handler class; req.mEnum, set
     * in onShare before this call, tells which one was picked.
     */
    private static BaseShare createShare(Context context, ShareEnum target, MessageReq req) {
        switch (target) {
            case WEIXIN:
            case WEIXIN_FRIEND:
                return new WeixinShare(context, req);
            case QQ:
            case QQ_ZONE:
                return new QqShareHandler(context, req);
            case WEIBO:
                return new WeiboShareHandler(context, req);
            case SMS:
                return new SmsShareHandler(context, req);
            default:
                return null;
        }
    }

    /**
     * Shares a web page described as {title, summary, url, picUrl, shareType, Speaker, isEdit,
     * attract: {type, pos}}: to shareType's platform when it names one, else through the picker.
     */
    public void shareWeb(Activity activity, JSONObject json, ShareStatus listener) {
        if (activity == null || json == null) {
            return;
        }
        MessageReqLink req = new MessageReqLink();
        req.mTitle = json.optString("title");
        req.mSummary = json.optString("summary");
        req.mContent = req.mSummary;
        req.mLinkURL = json.optString("url");
        req.mImageURL = json.optString("picUrl");
        req.mSpeaker = json.optString("Speaker");
        // A missing "isEdit" counts as false, so by default the text is not edited; a
        // BookShareHandler listener overrides this with its own flag whatever the JSON says.
        req.isHideEdit = !json.optBoolean("isEdit", false);
        if (listener instanceof BookShareHandler) {
            req.isHideEdit = ((BookShareHandler) listener).isBookShelfMoreBookHideEdit();
        }
        // "attract" is optional; without it mType and mPos stay null.
        JSONObject attract = json.optJSONObject("attract");
        if (attract != null) {
            req.mType = attract.optString("type");
            req.mPos = attract.optString("pos");
        }
        // "sina" gives WEIBO and shares at once; a missing or unknown type gives null and, like
        // NOTE, opens the picker.
        ShareEnum target = ShareEnum.fromType(json.optString("shareType"));
        if (target != null && target != ShareEnum.NOTE) {
            onShare(activity, target, req, listener);
            return;
        }
        UIShare ui = new UIShare(activity);
        ui.setShareData(req);
        ui.setShareStatus(listener);
        ui.show();
    }

    /**
     * Asks the server for the book's share page (title, summary, link and cover), then lets the
     * user pick where to share it.
     */
    public void shareBook(final Context context, String id, String cid, String bookType, String pos,
                          final OnShareSuccessListener listener) {
        // Needs an Activity for runOnUiThread and shareWeb; a null or empty id returns with no
        // message.
        if (!(context instanceof Activity) || StringUtil.isEmptyNull(id)) {
            return;
        }
        // Null parts become empty: id "12", cid null, type "book", pos null gives
        // "&bid=12&cid=&type=book&pos=".
        String url = URL.URL_SHARE_BASE + "&bid=" + id + "&cid=" + (cid == null ? "" : cid)
                + "&type=" + (bookType == null ? "" : bookType) + "&pos=" + (pos == null ? "" : pos);
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, final Object data) {
                if (eventType == HttpConstants.EVENT_ON_ERROR) {
                    APP.showToast(com.vellelor.xincao.midu.R.string.tip_net_error);
                } else if (eventType == HttpConstants.EVENT_ON_FINISH_STRING) {
                    final JSONObject body;
                    try {
                        JSONObject root = new JSONObject((String) data);
                        // A missing code counts as -1, so only code 0 with a body goes on; a parse
                        // error, a non-zero code or a missing body each end in the share_fail
                        // toast.
                        body = root.optInt("code", -1) == 0 ? root.optJSONObject("body") : null;
                    } catch (Exception e) {
                        APP.showToast(com.vellelor.xincao.midu.R.string.share_fail);
                        return;
                    }
                    if (body == null) {
                        APP.showToast(com.vellelor.xincao.midu.R.string.share_fail);
                        return;
                    }
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A fresh ShareStatus keeps the failure toasts and turns status 0 into
                            // onShareSuccesss for the caller.
                            shareWeb((Activity) context, body, new ShareStatus() {
                                @Override
                                public void onShareStatus(MessageReq req, int status, String msg) {
                                    super.onShareStatus(req, status, msg);
                                    if (status == 0 && listener != null) {
                                        listener.onShareSuccesss();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
        // Only sends the request; the listener above does the rest when the answer arrives.
        channel.getUrlString(URL.appendURLParam(url));
    }

    /** The book share of a store page, by the book's id. */
    public void shareBook(Context context, String id, String uri, OnShareSuccessListener listener) {
        // Shares with an empty chapter, type and position.
        shareBook(context, id, "", "", "", listener);
    }

    /** WeChat answered a share as done; its answer comes through WXEntryActivity. */
    public void onShareWxSuccess() {
        // Only the current share is finished. onSuccess clears its listener, so a repeated answer
        // reaches nobody, and with no share running the answer is dropped.
        if (current != null) {
            current.onSuccess();
        }
    }

    public int getSharedStatus() {
        return sharedStatus;
    }

    public void setSharedStatus(int status) {
        sharedStatus = status;
    }

    /** Drops the share that is running. */
    public void recycle() {
        // release only clears the share's listener; dropping the reference ends the share here.
        if (current != null) {
            current.release();
            current = null;
        }
    }
}
