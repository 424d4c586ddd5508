/*
 * Holds the click action of one placement: an action type with its data string, plus three
 * optional report URLs. fromJson reads every field with opt methods, so missing keys become 0 or
 * an empty string, and an object is returned for any non-null input. Each needReport method only
 * tests whether its matching URL is non-empty.
 */
package admodel;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 代表一条广告的点击动作
 *
 */
public class AdAction {
    static final String CLICK_REPORT_URL_KEY = "click_report_url";
    static final String SHOW_REPORT_URL_KEY = "show_report_url";
    static final String INSTALL_REPORT_URL_KEY = "install_report_url";

    static final String ACTION_TYPE_KEY = "action_type";
    static final String DATA_KEY = "data";

    private String clickReportUrl;
    private String showReportUrl;
    private String installReportUrl;

    private int actionType;
    private String actionData;

    static AdAction fromJson(JSONObject obj) {
        if (obj == null)
            return null;

        AdAction action = new AdAction();
        try {
            action.actionType = obj.optInt(ACTION_TYPE_KEY);
            action.actionData = obj.optString(DATA_KEY);

            action.clickReportUrl = obj.optString(CLICK_REPORT_URL_KEY);
            action.showReportUrl = obj.optString(SHOW_REPORT_URL_KEY);
            action.installReportUrl = obj.optString(INSTALL_REPORT_URL_KEY);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return action;
    }

    public boolean needReportClickAction() {
        return !TextUtils.isEmpty(clickReportUrl);
    }

    public boolean needReportShowAction() {
        return !TextUtils.isEmpty(showReportUrl);
    }

    public boolean needReportInstallAction() {
        return !TextUtils.isEmpty(installReportUrl);
    }

    /**
     * An action counts only when the type is non-zero and the data is non-empty. Ad relies on this
     * to filter placements on platforms that have no show-time limit.
     */
    public boolean hasAction() {
        return actionType != 0 && !TextUtils.isEmpty(actionData);
    }

    public int getActionType() {
        return actionType;
    }

    public String getActionData() {
        return actionData;
    }

    public String getClickReportUrl() {
        return clickReportUrl;
    }

    public String getShowReportUrl() {
        return showReportUrl;
    }

    public String getInstallReportUrl() {
        return installReportUrl;
    }
}
