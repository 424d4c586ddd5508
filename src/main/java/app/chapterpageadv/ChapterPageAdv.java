/*
 * Holds the ad items parsed from the server's JSON array; each item has an id, an image URL, a
 * link and the chapter numbers to place it in. The String overload parses text and delegates to
 * the JSONArray overload, which builds the item list.
 */
package app.chapterpageadv;

import android.text.TextUtils;


import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChapterPageAdv {
    public List<ChapterPageAdvItem> mChapPageAdvItems;

    static class ChapterPageAdvItem {
        public int mAdId; // 广告id
        public String mAdImage; // 广告图片地址
        public String mAdUrl; // 广告跳转链接
        public int[] mChaps; // 章节数组

        ChapterPageAdvItem() {
        }
    }

    public ChapterPageAdv() {
    }

    /**
     * Returns null for empty text or text that is not a JSON array; the exception is swallowed.
     */
    public static ChapterPageAdv parse(String jsonStr) {
        ChapterPageAdv mcap = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONArray jsonArray = new JSONArray(jsonStr);
                mcap = parse(jsonArray);
            } catch (Exception e) {
            }
        }
        return mcap;
    }

    /**
     * Returns null only for a null array. An entry that is not an object makes optJSONObject
     * return null, the next call throws, and parsing stops with the items read so far kept.
     */
    public static ChapterPageAdv parse(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        ChapterPageAdv mChapPageAdv = new ChapterPageAdv();
        try {
            mChapPageAdv.mChapPageAdvItems = new ArrayList<ChapterPageAdvItem>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                ChapterPageAdvItem item = new ChapterPageAdvItem();
                JSONObject obj = jsonArray.optJSONObject(i);
                item.mAdId = obj.optInt("id");
                item.mAdImage = obj.optString("img");
                item.mAdUrl = obj.optString("andUrl");
                JSONArray chap = obj.optJSONArray("chaps");
                // A missing or empty "chaps" leaves mChaps null, which updateChapterPageAdv treats
                // as nothing to place; a non-numeric entry becomes 0 through optInt.
                if (chap!= null && chap.length() > 0) {
                    item.mChaps = new int[chap.length()];
                    for (int j = 0; j < chap.length(); ++j) {
                        item.mChaps[j] = chap.optInt(j);
                    }
                }
                mChapPageAdv.mChapPageAdvItems.add(item);
            }
        } catch (Exception e) {
        }
        return mChapPageAdv;
    }
}
