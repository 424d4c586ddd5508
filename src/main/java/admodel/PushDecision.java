/*
 * Parses a placement's push strategy of type, order and chance, and all three are required. Type 2
 * forces order to 0, so such placements never join the ordered group in AdPool. Type 1 forces
 * chance to 100. Types 1 and 3 are the only ones subject to the daily show cap.
 */
package admodel;

import org.json.JSONObject;

/**
 * 代表一次广告推送策略
 *
 */
public class PushDecision {
    static final String PUSH_TYPE_KEY = "push_type";
    static final String ORDER_KEY = "order";
    static final String CHANCE_KEY = "chance";

    static final int PUSH_TYPE_ZERO = 0;
    static final int PUSH_TYPE_ONE = 1;
    static final int PUSH_TYPE_TWO = 2;
    static final int PUSH_TYPE_THREE = 3;

    private int order;
    private int chance;
    private int pushType;

    private PushDecision() {
    }

    static PushDecision fromJson(JSONObject obj) {
        if (obj == null)
            return null;
        PushDecision decision = null;

        try {
            int push_type = obj.getInt(PUSH_TYPE_KEY);
            int order = obj.getInt(ORDER_KEY);
            int chance = obj.getInt(CHANCE_KEY);

            decision = new PushDecision();

            decision.pushType = push_type;
            // For example, type 2 with order 4 stores 0, and type 1 with chance 5 stores 100.
            decision.order = (push_type == PushDecision.PUSH_TYPE_TWO) ? 0 : order;// type2忽略order
            decision.chance = (push_type == PushDecision.PUSH_TYPE_ONE) ? 100 : chance; // type1忽略chance
        } catch (Throwable e) {
            decision = null;
        }
        return decision;
    }

    public int getOrder() {
        return order;
    }
    
    public int getChance() {
        return chance;
    }
    
    public boolean isLimitShowTime() {
    	return pushType == PUSH_TYPE_ONE || pushType == PUSH_TYPE_THREE;
    }

}
