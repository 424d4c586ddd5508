/*
 * Tracks limited-time free periods for books, keyed by book id, and stores them in an internal
 * cache file. The constructor loads the file into endTimes. add and remove update the map and
 * rewrite the whole file only when an entry actually changes. requestAllLimitFreeData sends every
 * known id to the server at most once per day unless forced, rebuilds the map from the response
 * and saves it. isLimitFree and checkLimitFreeToast read the map and compare the end times with
 * the current server-or-phone clock.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.sign.SignHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeLimitManager {
    
    private static FreeLimitManager instance;
    
    /**
     * Maps a book id to the end of its free period. The value is multiplied by 1000 before being
     * compared with Util.getServerTimeOrPhoneTime(). A ConcurrentHashMap lets the HTTP callback
     * replace entries while other code reads them.
     */
    private ConcurrentHashMap<String, Long> endTimes = new ConcurrentHashMap<String, Long>();
    
    private FreeLimitManager() {
        
        String strData = FILE.readPathContent(CACHE_FILE);
        LOG.I("FreeLimitManager", "readPathContent array.toString():"+strData);
        // A missing or blank file leaves the map empty. A parse error keeps the entries read
        // before the bad element.
        if(strData != null && !TextUtils.isEmpty(strData.trim())){
            try {
                JSONArray array = new JSONArray(strData);
                int dataLength = array.length();
                for (int i = 0; i < dataLength; i++) {
                    JSONObject bookInfo = (JSONObject) array.getJSONObject(i);
                    // optString and optLong give an empty id and 0 for missing fields, and an end
                    // time of 0 never counts as free.
                    endTimes.put(bookInfo.optString(ID_KEY), bookInfo.optLong(END_TIME_KEY));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }  
    
    public static FreeLimitManager getInstance() {
        if (null == instance) {
            synchronized (FreeLimitManager.class) {
                if (null == instance) {
                    instance = new FreeLimitManager();
                }
            }
        }
        return instance;
    }
    
    public void add(String id, long time) {
        Long oldValue = endTimes.put(id, time);
        // put returns the previous value, so the file is rewritten only for a new id or a changed
        // end time.
        if(oldValue == null || time != oldValue) {
            saveAll();
        }
    }
    
    public void remove(String id) {
        if(endTimes.remove(id) != null) {
            saveAll();
        }
    }
    
    /**
     * Writes the full map as a JSON array of {ID_KEY: id, END_TIME_KEY: end time}, the same shape
     * the constructor reads.
     */
    public void saveAll() {
        JSONArray array = new JSONArray();
        Iterator<Entry<String, Long>> iterator = endTimes.entrySet().iterator();
        while(iterator.hasNext()) {
            Entry<String, Long> entry = iterator.next();
            String bid = entry.getKey();
            Long discount_end_time = entry.getValue();
            
            JSONObject obj = new JSONObject();
            try {
                obj.put(ID_KEY, bid);
                obj.put(END_TIME_KEY, discount_end_time);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(obj);
        }
        
        FILE.writePathContent(CACHE_FILE, array.toString());
        LOG.I("FreeLimitManager", "saveAll array.toString():"+array.toString());
    }

    private boolean needsRefresh() {
        // True when the stored date of the last successful refresh is not today's formatted date.
        // No stored date reads as "", which forces a refresh.
        return !SignHelper.getFormatToday().equalsIgnoreCase(SPHelperTemp.getInstance().getString(KEY_REQUEST_LIMIT_FREE_DATE, ""));
    }
    
    public boolean isLimitFree(String id) {
        Long endTime = endTimes.get(id);
        if (endTime != null && Util.getServerTimeOrPhoneTime() < endTime * 1000) {
            return true;
        }
        return false;
    }
    
    /**
     * Posts "bids=" plus the ids as UTF-8 to the free-time URL. The response is handled on events
     * from the HttpChannel. On code 0, listener.onBeforeSuccess runs before the list is parsed, so
     * a caller can clear old data first.
     */
    public void requestLimitFreeData(String bids, final LimitFreeListener listener) {
        HttpChannel mHttpChannel = new HttpChannel();

        HttpEventListener l = new HttpEventListener() {

            @Override
            public void onHttpEvent(BaseHttpRequest httpclient, int event, Object data) {
                switch (event) {
                    case 0: // error
                        LOG.e("requestLimitFreeData EVENT_ON_ERROR data:" + data);
                        if (listener != null)
                            listener.onError();
                        break;
                    case 5: // finished
                        LOG.e( "requestLimitFreeData data:" + data);
                        try {
                            String dataStr = (String) data;
                            JSONObject jsonObject = new JSONObject(dataStr);
                            int code = jsonObject.optInt("code", -1);
                            if (code == 0) {
                                if (listener != null)
                                    listener.onBeforeSuccess();

                                JSONObject bodyJson = jsonObject.optJSONObject("body");
                                JSONObject userJson = bodyJson.optJSONObject("userInfo");
                                boolean is_vip_user = false;
                                if (userJson != null) {
                                    if (userJson.optInt("is_vip_user") == 1)
                                        is_vip_user = true;
                                    else
                                        is_vip_user = false;
                                }

                                JSONArray bodyArray = bodyJson.optJSONArray("list");
                                int len = bodyArray == null ? 0 : bodyArray.length();
                                for (int j = 0; j < len; j++) {
                                    JSONObject contentObject = (JSONObject) bodyArray.optJSONObject(j);
                                    if (contentObject != null) {
                                        // An entry is kept only if it is marked free and has a
                                        // positive end time. VIP users also skip books flagged
                                        // is_vip_book, so a VIP user gets no entry for a VIP book.
                                        boolean ret = contentObject.optInt("is_free") == 1 && contentObject.optLong("discount_end_time") > 0;
                                        // The bitwise & evaluates both sides, but with booleans
                                        // the result equals &&.
                                        if (ret & (!is_vip_user || contentObject.optInt("is_vip_book") == 0)) {
                                            endTimes.put(contentObject.optString("bid"), contentObject.optLong("discount_end_time"));
                                        }
                                    }
                                }

                                if (listener != null)
                                    listener.onAfterSuccess();

                            } else if (listener != null) {
                                listener.onError();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 10: // server time from response header
                        Util.setServerTimeFromHeader(data);
                        break;
                }
            }
        };

        mHttpChannel.setOnHttpEventListener(l);
        try {
            mHttpChannel.getUrlString(URL.appendURLParam(URL.URL_BOOK_FREETIME), ("bids=" + bids).getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends every cached id, comma-joined: ids "12" and "34" give "12,34" once the trailing comma
     * is deleted. With no cached ids, no request is made.
     */
    public void requestAllLimitFreeData(boolean ignoreLongLimit) {
        if (ignoreLongLimit || needsRefresh()) {
            Iterator<Entry<String,Long>> iterator = endTimes.entrySet().iterator();
            StringBuilder bIds = new StringBuilder();
            while(iterator.hasNext()) {
                Entry<String,Long> entry = iterator.next();
                bIds.append(entry.getKey()).append(",");
            }
            if(bIds.length() > 0){
                bIds.deleteCharAt(bIds.length()-1);
                
                requestLimitFreeData(bIds.toString(), new LimitFreeListener() {
                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onBeforeSuccess() {
                        // Clearing before the list is parsed means books no longer reported as
                        // free are dropped, not kept with stale times.
                        endTimes.clear();
                    }

                    @Override
                    public void onAfterSuccess() {
                        // The date is stored only after a successful parse, so a failed request is
                        // retried on the next call the same day.
                        SPHelperTemp.getInstance().setString(KEY_REQUEST_LIMIT_FREE_DATE, SignHelper.getFormatToday());
                        saveAll();
                    }
                });
            }
        }
    }

    /**
     * 判断图书是否在限免期,并给出toast
     */
    public boolean checkLimitFreeToast(String id) {
        boolean limitFree = false;
        Long endTime = endTimes.get(id);
        // For example, leftTime = 90,061,000 gives dayLeft 1, hourLeft 25-24 = 1, minute
        // 1501-1440-60 = 1 and second 90061-86400-3600-60 = 1. The day branch then shows only days
        // and hours.
        if (endTime != null && endTime * 1000 > Util.getServerTimeOrPhoneTime()) {
            limitFree = true;
            long leftTime = (endTime * 1000 - Util.getServerTimeOrPhoneTime());
            long dayLeft = leftTime / (24 * 60 * 60 * 1000);
            long hourLeft = (leftTime / (60 * 60 * 1000)) - (24 * dayLeft);
            long mimuteLeft = (leftTime / (60 * 1000)) - (24 * dayLeft * 60) - (60 * hourLeft);
            long secondLeft = (leftTime / 1000) - (24 * dayLeft * 60 * 60) - (60 * hourLeft * 60) - (60 * mimuteLeft);

            StringBuilder msg = new StringBuilder();
            msg.append("\u9650\u514d\u5269\u4f59\u65f6\u95f4\uff1a");
            // Only the two largest units are shown: days and hours, hours and minutes, or minutes
            // and seconds.
            if (dayLeft >= 1) {
                msg.append(dayLeft).append("\u5929").append(hourLeft).append("\u5c0f\u65f6");
            } else if (hourLeft >= 1) {
                msg.append(hourLeft).append("\u5c0f\u65f6").append(mimuteLeft).append("\u5206\u949f");
            } else {
                msg.append(mimuteLeft).append("\u5206").append(secondLeft).append("\u79d2");
            }
            APP.sendMessageDelay(2, msg.toString(), 250);
        }
        return limitFree;
    }
    
    public static interface LimitFreeListener {
        public void onError();
        
        public void onBeforeSuccess();

        public void onAfterSuccess();
    }
    
    /**
     * The file name is the decimal hashCode of a fixed string, appended to the internal cache
     * directory.
     */
    private static final String CACHE_FILE = PATH.getCacheDirInternal() + ".book_limit_free".hashCode();
    /**
     * Short single-letter keys keep the cache file small. Changing them makes existing cache files
     * read back as empty ids with zero times.
     */
    private static final String ID_KEY = "a";
    private static final String END_TIME_KEY = "b";
    private static final String KEY_REQUEST_LIMIT_FREE_DATE = "request_free_limit_date";
    
}
