/*
 * Holds the result of a fee query for one or more chapters of a book. It copies selected fields
 * into an Android Bundle and back, so the result can travel between components. The first chapter
 * id stands in wherever a single id is needed.
 */
package voice.fee;

import android.os.Bundle;

import java.util.ArrayList;

public class ChapterAsset {

    /**
     * The list may be null or empty. getFirstChapterId then yields -1.
     */
    public ArrayList<Integer> mChapterId;
    public int mBookId;
    public int mType;
    public String mMediaUrl;
    public String mToken;
    public String mTokenType;
    public String mVipCode;
    public Exception mError;
    public boolean mIsDownload;
    public boolean mIsBuy;
    public boolean mIsCacheAsset;
    public int mStatus;
    public int mQuality;

    public static Bundle bean2Bundle(ChapterAsset entity) {
        if (entity == null)
            return null;
        Bundle bundle = new Bundle();
        bundle.putInt("mBookId", entity.mBookId);
        // Stores both the full list and its first entry under separate keys. With an empty list,
        // "mChapterId" holds -1.
        bundle.putIntegerArrayList("mChapterIds", entity.mChapterId);
        bundle.putInt("mChapterId", entity.getFirstChapterId());
        bundle.putString("mMediaUrl", entity.mMediaUrl);
        bundle.putString("mToken", entity.mToken);
        bundle.putString("mType", entity.mTokenType);
        bundle.putSerializable("mError", entity.mError);
        bundle.putBoolean("mIsDownload", entity.mIsDownload);
        bundle.putBoolean("mIsBuy", entity.mIsBuy);
        bundle.putBoolean("mIsCacheAsset", entity.mIsCacheAsset);
        bundle.putInt("mStatus", entity.mStatus);
        return bundle;
    }

    public static ChapterAsset bundle2Bean(Bundle bundle) {
        if (bundle == null)
            return null;
        ChapterAsset entity = new ChapterAsset();
        entity.mBookId = bundle.getInt("mBookId");
        entity.mChapterId = bundle.getIntegerArrayList("mChapterIds");
        entity.mMediaUrl = bundle.getString("mMediaUrl");
        entity.mToken = bundle.getString("mToken");
        // Casts only when a value is present, so mError stays null otherwise.
        if (bundle.getSerializable("mError") != null)
            entity.mError = (Exception) bundle.getSerializable("mError");
        entity.mIsDownload = bundle.getBoolean("mIsDownload");
        entity.mIsBuy = bundle.getBoolean("mIsBuy");
        return entity;
    }

    /**
     * For example, [12, 13] gives 12, while null or [] gives -1.
     */
    public int getFirstChapterId() {
        if (mChapterId != null && mChapterId.size() > 0) {
            return mChapterId.get(0);
        }
        return -1;
    }
}
