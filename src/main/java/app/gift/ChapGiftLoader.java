/*
 * Loads a book's chapter gift data over HTTP and turns it into a JNIChapterPatchItem for a chapter
 * page. requestChapGiftDetail asks for cached data and then the network, and both listeners parse
 * the JSON into giftResponse, which every other method reads. check2LoadNextChapGift records a
 * refresh flag and a pending gift, and loadJNIChapterPatchItem later uses them to pick which
 * received gift to show. When a network reply arrives during a refresh, message 411 is sent to the
 * current handler.
 */
package app.gift;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.chapadv.ChapterAdvHelper;
import com.torbedor.iReader.chapadv.ChapterAdvertise;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;

import java.util.List;

import org.json.JSONObject;

public class ChapGiftLoader {


    private ChapterAdvertise chapAdvertise;
    private String bookId = "";
    private GiftResponse giftResponse;
    private GiftResponse.GiftAuthor chapGiftAuthor;
    private GiftResponse.AuthorRankTag authorRankTag;

    /**
     * Set by check2LoadNextChapGift and cleared only in loadJNIChapterPatchItem once pendingGift
     * is used; while it is true, the cache listener returns false.
     */
    private boolean refreshRequested; // 用户主动刷新标志
    private GiftResponse.GiftItem pendingGift; // 等待展示的礼物

    /**
     * Accepts a network reply only when code is the string "0" and body exists. It then replaces
     * giftResponse, prefetches gift images and backgrounds, and copies ad images; any error is
     * logged.
     */
    private PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
        @Override
        public void onHttpEvent(int channelType, Object eventData, Object... params) {
            switch (channelType) {
                // Only EVENT_ON_FINISH_STRING is handled. eventData is then read as the JSON
                // response string.
                case HttpConstants.EVENT_ON_FINISH_STRING:
                    if (eventData == null) {
                        break;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject((String) eventData);
                        String code = jsonObject.getString("code");
                        if ("0".equals(code)) {
                            JSONObject body = jsonObject.optJSONObject("body");
                            if (body == null) {
                                break;
                            }
                            giftResponse = ChapGiftRenderer.parseSourceJson(String.valueOf(eventData));
                            ChapGiftRenderer.prefetchGiftImages(bookId, giftResponse);
                            ChapGiftRenderer.preloadGiftBackgrounds();
                            ChapterAdvHelper.copyAdImg();
                            if (refreshRequested) {
                                APP.getCurrHandler().sendEmptyMessage(411);
                            }
                        }
                    } catch (Exception e) {
                        LOG.E("chapGift", e.toString());
                    }
                    break;
            }
        }
    };
    private PluginRely.IPluginHttpCacheListener cacheListener = new PluginRely.IPluginHttpCacheListener() {
        @Override
        public <T> boolean isCacheAvailable(String cacheData, Object... params) {
            GiftResponse giftBody = null;
            try {
                JSONObject jsonObject = new JSONObject(cacheData);
                String code = jsonObject.getString("code");
                if (!("0".equals(code))) {
                    return false;
                }
                JSONObject body = jsonObject.optJSONObject("body");
                if (body == null) {
                    return false;
                }
                giftBody = ChapGiftRenderer.parseSourceJson(cacheData);
                if (giftBody != null) {
                    giftResponse = giftBody;
                    ChapGiftRenderer.prefetchGiftImages(bookId, giftResponse);
                }
            } catch (Throwable e) {}
            return !refreshRequested && giftBody != null && giftBody.mData != null && giftBody.mData.mGift != null;
        }

    };

    public ChapGiftLoader(String bookId) {
        this.bookId = bookId;
    }

    public void setmChapAdvertise(ChapterAdvertise mChapAdvertise) {
        this.chapAdvertise = mChapAdvertise;
    }

    /**
     * A fetch starts when refresh is true or the stored data lacks a gift box or any author;
     * otherwise only the flag and the pending gift are updated for the next patch item.
     */
    public void check2LoadNextChapGift(final boolean refresh, final GiftResponse.GiftItem giftItem) {
        refreshRequested = refresh;
        pendingGift = giftItem;
        if (refresh || giftResponse == null || giftResponse.mData == null || giftResponse.mData.mGift == null
                || giftResponse.mData.mGift.authorList == null|| giftResponse.mData.mGift.authorList.isEmpty()) {
            requestChapGiftDetail();
        }
    }

    public boolean isGiftSwitchOn() {
        return giftResponse != null && giftResponse.mData != null
                && giftResponse.mData.mGift != null
                && giftResponse.mData.mGift.giftSwitch == 1;
    }

    /**
     * A null or empty bookId sends nothing; the cached copy goes through cacheListener and the
     * network reply through httpListener.
     */
    public void requestChapGiftDetail() {
        if (!TextUtils.isEmpty(bookId)) {
            String url = ChapGiftRenderer.buildGiftUrl(URL.URL_CHAP_GIFT, bookId);
            PluginRely.getUrlString(
                    HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType(),
                    url, httpListener, cacheListener);
        }
    }

    public JNIChapterPatchItem loadJNIChapterPatchItem(int chapIndex) {
        JNIChapterPatchItem item = null;
        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
            return null;
        }
        final boolean isHS = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
        final boolean isMS = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        //** 横屏双页不处理
        if (isHS && isMS) {
            return null;
        }
        try {
            // The recheck after requestChapGiftDetail passes only if giftResponse has been filled
            // by the time that call returns; otherwise null is returned and a later call picks up
            // the data. A null gift box throws here and also gives null.
            if (giftResponse == null || giftResponse.mData == null ||
                    giftResponse.mData.mGift.authorList == null ||
                    giftResponse.mData.mGift.authorList.isEmpty()) {
                requestChapGiftDetail();
                if (giftResponse == null || giftResponse.mData == null ||
                        giftResponse.mData.mGift.authorList == null ||
                        giftResponse.mData.mGift.authorList.isEmpty()) {
                    return null;
                }
            }
            authorRankTag = giftResponse.mData.mGift.authorRankTag;
            chapGiftAuthor = giftResponse.mData.mGift.authorList.get(0);
            if (isGiftSwitchOn()) {
                GiftResponse.GiftItem gift = null;
                if( giftResponse.mData.mReceivedGift != null &&
                        !giftResponse.mData.mReceivedGift.isEmpty()) {
                    List<GiftResponse.GiftItem> giftList = giftResponse.mData.mReceivedGift;
                    final int chapGiftSize = giftList.size();
                    // Received gifts rotate by chapter: with 3 gifts, chapter index 7 picks index
                    // 1. A negative index throws inside the try and returns null.
                    int giftIndex = chapIndex % chapGiftSize;
                    // A pending gift from a user refresh is shown once, and clearing the flag
                    // makes later chapters go back to rotation.
                    if (refreshRequested && pendingGift != null) {
                        refreshRequested = false;
                        gift = pendingGift;
                    }else {
                        gift = giftList.get(giftIndex);
                    }
                }
                // gift stays null when no gifts have been received, but the source is still built
                // with the title and the first author.
                GiftSource source = new GiftSource(giftResponse.mData.mGift.sendGiftTitle,chapGiftAuthor, gift);
                item = ChapGiftRenderer.generateJNIChapterPatchItem(bookId, source, chapAdvertise, authorRankTag);
            }
        } catch (Throwable e) {
            LOG.E("chapGift", e.toString());
        }
        return item;
    }


    public GiftResponse.AuthorRankTag getAuthorRankTag() {
        return authorRankTag;
    }

    public GiftResponse.GiftAuthor getChapGiftAuthor() {
        return chapGiftAuthor;
    }
}
