package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.Platform.SharePageView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

/**
 * Share helpers: the picker's targets, the positions and types the statistics name, the default
 * link and cover, and the requests built from cards and pages.
 */
public class ShareUtil {

    /** The picker's targets, in its order. */
    static final String[] SHARE_TYPES = {"weixin", "weixin_friend", "qq", "qq_zone", "sina", "other"};

    private static final int CARD_WIDTH_DP = 360;

    public static String getShareType(int position) {
        return position >= 0 && position < SHARE_TYPES.length ? SHARE_TYPES[position] : "";
    }

    public static String getPosShelf() {
        return "shelf";
    }

    public static String getPosReading() {
        return "reading";
    }

    public static String getPosCloudnote() {
        return "cloudnote";
    }

    public static String getTypeNote() {
        return "note";
    }

    /** "book" for a book the store sells, "local" for an imported file. */
    public static String getBookType(BookItem item) {
        return item != null && item.mBookID > 0 ? "book" : "local";
    }

    public static String getDefaultShareURL() {
        return URL.URL_SHARE_BASE;
    }

    /** The store's default cover address, for a book with no cover of its own. */
    public static String getDefualtCoverStore() {
        return URL.URL_COVER_DOWNLOAD + "0";
    }

    /** The default cover as a local file, written once from the app's own picture. */
    public static String getDefaultCoverPath() {
        String path = PATH.getCacheDir() + "share_default_cover.png";
        if (!com.torbedor.iReader.tools.FILE.isExist(path)) {
            Bitmap bmp = android.graphics.BitmapFactory.decodeResource(APP.getResources(),
                    com.vellelor.xincao.midu.R.drawable.share_book_default_cover_icon);
            BitmapUtil.compress(bmp, path);
        }
        return path;
    }

    /** A speaker of "default" (or none given by the page) means no speaker in the text. */
    public static boolean isDefaultWebSpeaker(String speaker) {
        return "default".equalsIgnoreCase(speaker);
    }

    /** The digest card: its picture is the card view as shown. */
    public static MessageReq getDigstShareData(DigestData digest, View view) {
        MessageReqImage req = new MessageReqImage();
        req.mTitle = digest.mName;
        req.mContent = digest.mDigest;
        req.mSummary = digest.mDigest;
        req.mPos = "digest_card";
        req.mType = "digest";
        req.mImageURL = saveView(view);
        return req;
    }

    /** A subscription's share: {title, summary/desc, url, picUrl}. */
    public static MessageReq getSubscribeShareData(JSONObject subscribe) {
        MessageReqLink req = new MessageReqLink();
        req.mTitle = subscribe.optString("title");
        req.mSummary = subscribe.optString("summary", subscribe.optString("desc"));
        req.mContent = req.mSummary;
        req.mLinkURL = subscribe.optString("url");
        req.mImageURL = subscribe.optString("picUrl");
        req.mPos = "subscribe";
        req.mType = "subscribe";
        return req;
    }

    /** The note card's request: its texts from the bundle, its picture the page drawn. */
    public static MessageReqNote getReqFromBundle(SharePageView page, Bundle bundle) {
        MessageReqNote req = new MessageReqNote(bundle.getString(UIShareCard.KEY_TITLE),
                bundle.getString(UIShareCard.KEY_DIGEST), bundle.getString(UIShareCard.KEY_IDEA),
                getPosReading(), getTypeNote(), "");
        req.mBookName = bundle.getString(UIShareCard.KEY_BOOKNAME);
        req.mBookId = bundle.getString(UIShareCard.KEY_BOOKID);
        req.mChapterId = bundle.getString(UIShareCard.KEY_CHAPTER_ID);
        req.mAuthor = bundle.getString(UIShareCard.KEY_AUTHOR);
        req.mBookUrl = bundle.getString(UIShareCard.KEY_BOOK_URL);
        req.mIconPath = bundle.getString(UIShareCard.KEY_IMG_PATH);
        req.isHideEdit = true;
        String path = saveView(page);
        req.mImageURL = path != null ? path : bundle.getString(UIShareCard.KEY_IMG_URL);
        return req;
    }

    /** Opens the comment card of a book: its name, author, text, comment and cover. */
    public static void shareBookCommentPic(String name, String author, String content, String comment,
                                           String bookId, String coverPath, int type) {
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        Bundle bundle = UIShareCard.initBundle(name, name, bookId, null, comment, content, author, "",
                "", coverPath, 0, type);
        new UIShareCard(activity, 0, null, bundle, UIShareCard.ShareContentType.SHARE_TYPE_COMMENT).show();
    }

    /** Draws the view (laid out at the card width when it is not shown yet) into a cache file. */
    private static String saveView(View view) {
        if (view == null) {
            return null;
        }
        if (view.getWidth() == 0) {
            int width = Util.dipToPixel(view.getContext(), CARD_WIDTH_DP);
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        String path = PATH.getCacheDir() + "share_" + System.currentTimeMillis() + ".jpg";
        boolean saved = BitmapUtil.compress(bitmap, path);
        BitmapUtil.recycle(bitmap);
        return saved && !TextUtils.isEmpty(path) ? path : null;
    }
}
