/*
 * Keeps each book's limited-free end time, in seconds, in a map keyed by book id. The map is saved
 * as a JSON array of {"a": id, "b": endTime} objects in a file under the internal cache directory.
 * The single instance loads that file once when first requested. add, remove and clear rewrite the
 * whole file only when the map changed. isLimitFree compares an end time, converted to
 * milliseconds, against the current server-or-phone time. checkLimitFreeToast does the same check,
 * then either posts a remaining-time message or removes the expired entry.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录限免小说，查询限免到期时间
 */
public class TempAssetManager {

    /**
     * The file name is the decimal hash code of the string, appended directly to the cache
     * directory path.
     */
    private static final String CACHE_PATH = PATH.getCacheDirInternal()
            + ".temp_asset".hashCode();

    private static final String KEY_BOOK_ID = "a";
    private static final String KEY_END_TIME = "b";

    private static TempAssetManager instance;

    /**
     * Book id to end time in seconds since the epoch; each comparison multiplies it by 1000.
     */
    private ConcurrentHashMap<String, Long> endTimes = new ConcurrentHashMap<String, Long>();

    /**
     * A missing or blank file leaves the map empty. A JSON error part-way through keeps the
     * entries already read.
     */
    private TempAssetManager() {
        String strData = FILE.readPathContent(CACHE_PATH);
        LOG.I("TempAssetManager", "readPathContent array.toString():" + strData);
        if (strData != null && !TextUtils.isEmpty(strData.trim())) {
            try {
                JSONArray array = new JSONArray(strData);
                int dataLength = array.length();
                for (int i = 0; i < dataLength; i++) {
                    JSONObject bookInfo = array.getJSONObject(i);
                    // A missing id becomes "" and a missing time becomes 0. An end time of 0 is
                    // never in the future, so such an entry never counts as limited-free.
                    endTimes.put(bookInfo.optString(KEY_BOOK_ID), bookInfo.optLong(KEY_END_TIME));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The instance is created only on the first call, when the cache file is read.
     */
    public static TempAssetManager getInstance() {
        if (instance == null) {
            synchronized (TempAssetManager.class) {
                if (instance == null) {
                    instance = new TempAssetManager();
                }
            }
        }
        return instance;
    }

    /**
     * put returns the previous value, so the file is written for a new book or a changed time
     * only. Adding the same id with the same time twice writes once.
     */
    public void add(String bookId, long endTime) {
        Long oldValue = endTimes.put(bookId, endTime);
        if (oldValue == null || endTime != oldValue.longValue()) {
            saveAll();//到期时间不相等，才保存
        }
    }


    public void clear() {
        endTimes.clear();
        saveAll();
    }

    /**
     * Removing an id that is not stored leaves the file untouched.
     */
    public void remove(String bookId) {
        Long mRemString = endTimes.remove(bookId);
        if(mRemString!=null){
            saveAll();
        }
    }

    //保存所有限免数据
    public void saveAll() {
        // Rebuilds the whole array from the map and overwrites the file. If a put fails, the
        // partly filled object is still added.
        JSONArray array = new JSONArray();
        Set<Map.Entry<String, Long>> set = endTimes.entrySet();
        Iterator<Map.Entry<String, Long>> iter = set.iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Long> entry = iter.next();
            String bookId = entry.getKey();
            Long discount_end_time = entry.getValue();

            JSONObject obj = new JSONObject();
            try {
                obj.put(KEY_BOOK_ID, bookId);
                obj.put(KEY_END_TIME, discount_end_time);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(obj);
        }
        FILE.writePathContent(CACHE_PATH, array.toString());
        LOG.I("TempAssetManager", "saveAll array.toString():" + array.toString());
    }

    /**
     * 查询是否是限免小说
     *
     * @param bookId
     * @return true, limit free
     */
    public boolean isLimitFree(String bookId) {
        Long endTime = endTimes.get(bookId);
        // End time in seconds times 1000 is compared with the current time in milliseconds. An end
        // time of 1000 means 1,000,000 ms, so the book is limited-free only while the clock reads
        // below that.
        return endTime != null && Util.getServerTimeOrPhoneTime() < endTime * 1000;
    }

    /**
     * 检测是否仍在限免期内，是则弹出剩余时间toast，已过期则移除
     *
     * @param bookId
     * @return true：仍在限免期内，已提示剩余时间
     */
    public boolean checkLimitFreeToast(String bookId) {
        // Returns true and posts a message when the end time is still ahead. An expired entry is
        // removed, which saves the file; an unknown id just returns false.
        boolean isShow = false;
        Long endTime = endTimes.get(bookId);

        if (endTime != null && endTime * 1000 > Util.getServerTimeOrPhoneTime()) {

            isShow = true;
            long edtTime = endTime * 1000 - Util.getServerTimeOrPhoneTime();//剩余时间，毫秒

            // Splits the remaining milliseconds into units by subtracting the larger ones. For
            // 90,061,000 ms: day 1, hourTemp 25, hour 1, min 1501 - 1440 - 60 = 1, sec 90,061 -
            // 86,400 - 3,600 - 60 = 1, so the text is days and hours: 1天1小时.
            long day = edtTime / (24 * 3600000);
            long hourTemp = edtTime / (3600000);

            long hour = hourTemp - 24 * day;
            long min = edtTime / (60000) - 24 * day * 60 - 60 * hour;
            long sec = edtTime / 1000 - 24 * day * 60 * 60 - 60 * hour * 60 - 60 * min;

            StringBuilder sb = new StringBuilder();
            sb.append("限免剩余时间：");
            if (day >= 1) {
                sb.append(day).append("天").append(hour).append("小时");
            } else if (hour >= 1) {
                sb.append(hour).append("小时").append(min).append("分钟");
            } else {
                sb.append(min).append("分").append(sec).append("秒");
            }
            // 2：toast 消息
            APP.sendMessageDelay(2, sb.toString(), 250);

        } else {
            // The time is read again here, so an entry that expires between reads may be neither
            // shown nor removed on this call.
            if (endTime != null && endTime * 1000 <= Util.getServerTimeOrPhoneTime()) {
                remove(bookId);//移除过期
            }

            isShow = false;
        }

        return isShow;
    }

}
