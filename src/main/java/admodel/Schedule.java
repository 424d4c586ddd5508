/*
 * Parses a placement's delivery limits: life cycles, daily windows and a daily show cap. Invalid
 * entries are dropped one by one. The whole schedule is null if either list ends up empty or any
 * of the three keys is missing, so a returned schedule always has at least one entry of each kind.
 */
package admodel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 代表一条广告的投放限制信息
 *
 */
public class Schedule {
    static final String LIFECYCLE_KEY = "lifecycle";
    static final String DAILY_KEY = "daily";
    static final String DAYTIMES_KEY = "daytimes";

    private int dayTimes;
    private List<LifeCycle> lifeCycles = new ArrayList<LifeCycle>();
    private List<DailyTime> dailys = new ArrayList<DailyTime>();

    private Schedule() {
    }

    static Schedule fromJson(JSONObject obj) {
        if (obj == null)
            return null;
        Schedule schedule = null;
        try {
            // Both arrays are required; getJSONArray throws when one is missing, and the catch
            // returns null.
            JSONArray ljs = obj.getJSONArray(LIFECYCLE_KEY);
            JSONArray djs = obj.getJSONArray(DAILY_KEY);

            List<LifeCycle> cycleList = new ArrayList<LifeCycle>();
            for (int i = 0; i < ljs.length(); i++) {
                JSONObject cObj = ljs.getJSONObject(i);
                if (cObj != null) {
               	 	LifeCycle cycle = LifeCycle.fromJson(cObj);
               	 	if(cycle != null)
               	 		cycleList.add(cycle);
                }
            }

            List<DailyTime> timeList = new ArrayList<DailyTime>();
            for (int i = 0; i < djs.length(); i++) {
                JSONObject dObj = djs.getJSONObject(i);
                if (dObj != null) {
                    DailyTime dailyTime = DailyTime.fromJson(dObj);
                    if(dailyTime != null)
                    	timeList.add(dailyTime);
                }
            }
            
            // This check guarantees the non-empty lists that Placement's time checks rely on.
            if(cycleList.isEmpty() || timeList.isEmpty())
            	return null;
            
            schedule = new Schedule();
            schedule.dailys = timeList;
            schedule.lifeCycles = cycleList;
            // The cap is read last, and a missing value throws, making the whole schedule null. A
            // cap of 0 means AdPool applies no daily limit.
            schedule.dayTimes = obj.getInt(DAYTIMES_KEY);
        } catch (Throwable e) {
            schedule = null;
            e.printStackTrace();
        }
        return schedule;
    }

    public List<DailyTime> getDailys() {
        return dailys;
    }

    public List<LifeCycle> getLifeCycles() {
        return lifeCycles;
    }

    public int getDayTimes() {
        return dayTimes;
    }
}
