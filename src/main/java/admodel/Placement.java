/*
 * Parses one placement of an ad, made of a position id, a push decision, a schedule and an action,
 * and decides whether it is eligible now. All four keys are required, and parsing also returns
 * null when the schedule or decision fails. Eligibility needs the current time inside one daily
 * window and inside one life cycle. compareTo orders placements by decision order, which drives
 * the sort in AdPool.
 */
package admodel;

import ad.DeviceUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 表示数据中的广告播出信息
 *
 */
public class Placement implements Comparable<Placement> {

    static final String POS_ID_KEY = "pos_id";
    static final String DECISION_KEY = "decision";
    static final String SCHEDULE_KEY = "schedul";
    static final String ACTION_KEY = "action";

    private int positionId;
    private PushDecision decision;
    private AdAction action;
    private Schedule schedule;

    private Placement() {

    }

    /**
     * The position is stored as an int and compared with the caller's string, so "07" never
     * matches position 7.
     */
    public String getPositionId() {
        return String.valueOf(positionId);
    }

    public PushDecision getDecision() {
        return decision;
    }

    public AdAction getAction() {
        return action;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    static Placement fromJson(JSONObject obj) {
        if (obj == null)
            return null;

        Placement placement = null;
        try {
            // getInt and getJSONObject throw on a missing key, and the catch turns that into null.
            int pos_id = obj.getInt(POS_ID_KEY);
            JSONObject actionObj = obj.getJSONObject(ACTION_KEY);
            JSONObject scheduleObj = obj.getJSONObject(SCHEDULE_KEY);
            JSONObject decisionObj = obj.getJSONObject(DECISION_KEY);
            Schedule schedule = Schedule.fromJson(scheduleObj);
            PushDecision decision = PushDecision.fromJson(decisionObj);
            AdAction action = AdAction.fromJson(actionObj);
            if (schedule == null || decision == null)
                return null;
            
            placement = new Placement();
            placement.positionId = pos_id;
            placement.decision = decision;
            placement.schedule = schedule;
            placement.action = action;
        } catch (Throwable e) {
            placement = null;
            e.printStackTrace();
        }
        return placement;
    }
    
    //是否有资格加入备选的标准是是否在投放的有效期里
    public boolean isInTimeLimit() {
    	boolean ret = false;
    	if (null == decision || !isInDaliyTime()) {//不在投放的每一天的时间段内
        	return ret;
        }
        //判断是否在投放生命周期内
        List<LifeCycle> cycles = schedule.getLifeCycles();
        FOREACH:
        for (LifeCycle lifeCycle : cycles) {
            if (null != lifeCycle && lifeCycle.isInLifeCycle()) {
            	ret = true;
                break FOREACH;
            }
        }
        return ret;
    }
    
    //判断是否在投放的每一天的投放时间段内
    public boolean isInDaliyTime() {
    	// An empty window list would allow any time of day, although Schedule never yields an
    	// empty list.
    	boolean ret = true;
        List<DailyTime> dailys = schedule.getDailys();
        if (dailys.size() != 0) {
        	ret = false;
            Date now = new Date(DeviceUtils.fixedNow());
            FOREACH:
            for (DailyTime dailyTime : dailys) {
                if (dailyTime.isInDaily(now)) {
                	ret = true;
                    break FOREACH;
                }
            }
        }
        return ret;
    }
    
    public boolean isShowTimeLimit() {
    	return decision.isLimitShowTime();
    }
    
    @Override
    public int compareTo(Placement another) {
    	// Equal objects compare as 0; otherwise the result is the difference in order, so order 1
    	// against order 3 gives -2 and sorts first.
    	return equals(another) ? 0 : decision.getOrder() - another.decision.getOrder();
    }
}
