/*
 * Builds a pool of ads from a server response and chooses one ad for a position. createFromJson
 * accepts the response only when its code is 0 and keeps each ad that parses. getAdByPosition
 * collects each ad's valid placement and drops those at their daily show cap in the shared
 * history. It then prefers the group with the lowest positive order and picks from it by weighted
 * chance.
 */
package admodel;

import android.text.TextUtils;

import ad.DeviceUtils;

import com.torbedor.ad.AdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 表示广告数据，备选池子
 *
 */
public class AdPool {
	private static final String KEY_LABEL = "Key";
	private static final String DATA_LABEL = "Data";
	private static final String BODY_KEY = "body";
    private static final String CODE_KEY = "code";
    private static final String DATA_KEY = "data";

    private List<Ad> ads = new ArrayList<Ad>();

    private AdPool() {
    }

    /**
     * Returns null when the response is rejected, has no data entries, or anything throws. A pool
     * whose entries all fail to parse is returned empty, not null.
     */
    public static AdPool createFromJson(String content) {

        AdPool adPool = null;
        try {
            JSONArray array = parseResponse(content);
            if (array != null && array.length() > 0) {
                adPool = new AdPool();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    Ad ad = Ad.fromJson(obj);
                    if (ad != null)
                        adPool.ads.add(ad);
                }
            }
        } catch (Throwable e) {
            adPool = null;
        }
        return adPool;
    }

    public AdPlacementItem getAdByPosition(String position) {

        if (ads == null)
            return null;

        AdPlacementItem selectItem = null;
        // The history comes from the AdManager singleton; when it is null, no daily caps are
        // checked.
        AdHistory history = AdManager.getInstance().getHistory();
        List<AdPlacementItem> validAds = new ArrayList<AdPlacementItem>();
        long now = DeviceUtils.fixedNow();
        for (int i = 0; i < ads.size(); i++) {
        	Ad item = ads.get(i);
        	if ( null == item) {
        		continue;
        	}
            Placement placement = item.getValidPlacement(position);
            if(placement != null) {
            	// Caps apply only to push types with a show limit. For example, daytimes 3 with a
            	// count of 3 today skips the ad, while daytimes 0 means no cap.
            	if(placement.isShowTimeLimit() && history != null){
                    int shortTimes = history.getShowTimes(now, item.getAdId(), position);
                    int daytimes = placement.getSchedule().getDayTimes();
                    
                    if(daytimes != 0 && shortTimes != 0 && shortTimes >= daytimes)//已经超出推送次数无资格列入备选	
                        continue;
                }
                validAds.add(new AdPlacementItem(item, placement));
            }
        }
        
        if(!validAds.isEmpty()) {
        	List<AdPlacementItem> validOrdered = sortByOrder(validAds);
        	// When no candidate has a positive order, the ordered group is empty and the draw
        	// falls back to all candidates.
        	selectItem = validOrdered.isEmpty() ? pickRandom(validAds) : pickRandom(validOrdered);
        }
        return selectItem;
    }

    /**
     * 获取该广告池中，还没有准备好的广告
     */
    public List<Ad> getResNotReadyAds() {
    	List<Ad> unPrepared = new ArrayList<Ad>();
    	if (null != ads) {
    		for (int i = 0; i < ads.size(); i++) {
    			Ad ad = ads.get(i);
    			if (null != ad && ad.isResourceNotPrepared()) {
    				unPrepared.add(ad);
    			}
			}
    	}
    	return unPrepared;
    }

    //只获取排序后第一个大于0的order对应的广告
    private List<AdPlacementItem> sortByOrder(List<AdPlacementItem> items) {
    	int temp = 0;
    	// Sorts the caller's list in place, ascending by order, so validAds is reordered too. For
    	// example, orders 0, 5, 2, 2 sort to 0, 2, 2, 5; the 0 is skipped, both 2s are kept, and
    	// the loop stops at 5.
    	Collections.sort(items);
    	List<AdPlacementItem> temp_ads = new ArrayList<AdPlacementItem>();
    	for (int i = 0; i < items.size(); i++) {
			AdPlacementItem ads = items.get(i);
			int order = ads.getPlacement().getDecision().getOrder();
			if(order > 0) {
				if(temp == 0) {
					temp = order;
					temp_ads.add(ads);
				} else if(temp == order){
					temp_ads.add(ads);
				} else 
					break;
			}
		}
    	
    	return temp_ads;
    }
    
    //按chance加权随机选取，chance总和为0时等概率选取
    private AdPlacementItem pickRandom(List<AdPlacementItem> items) {
    	// The list must be non-empty, because nextInt(0) throws; getAdByPosition only passes lists
    	// that are non-empty.
    	int count = items.size();
    	Random r = new Random();
    	int totalOpps = 0;
    	for (int i = 0; i < count; i++) {
			totalOpps += items.get(i).getPlacement().getDecision().getChance();
		}
    	
    	// When every chance is 0, there is no weight to use, so each item is equally likely.
    	if(totalOpps == 0) {
    		int index = r.nextInt(count);
    		return items.get(index);
    	}
    	
    	// Walks the cumulative weights. For example, chances 30 and 70 give a total of 100; a draw
    	// of 45 minus 30 leaves 15, and 15 minus 70 goes negative, so the second item is chosen.
    	int value = r.nextInt(totalOpps);
    	for (int i = 0; i < count; i++) {
			value -= items.get(i).getPlacement().getDecision().getChance();
			if(value < 0)
				return items.get(i);
		}
    	
    	return null;
    }

    /**
     * Returns body.data only when code is 0. Invalid JSON or a missing key is printed and yields
     * null.
     */
    private static JSONArray parseResponse(String json) {
        JSONArray array = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                int code = obj.getInt(CODE_KEY);
                if (code == 0) {
                    array = obj.getJSONObject(BODY_KEY).getJSONArray(DATA_KEY);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return array;
    }
}
