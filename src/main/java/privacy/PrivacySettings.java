/*
 * Reads and writes the signed-in user's privacy settings over HTTP and pushes the author-notice
 * state back to the message-notification fragment. Each request builds a signed parameter map,
 * sends it with PluginRely.getUrlString and handles the result in a listener. A delivered body is
 * parsed into the shared authorNotice field, which a UI-thread runnable then binds to the view. A
 * network error or an unusable response ends in the same no-network toast. Every UI step is
 * skipped when the presenter's view or its activity is gone.
 */
package privacy;

import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.setting.ui.FragmentMessageNotification;
import com.torbedor.iReader.tools.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpConstants;
import notification.PrivacyPresenter;

/**
 * Holds no view of its own; all UI access goes through the presenter passed to the constructor.
 */
public class PrivacySettings {

    /**
     * 隐私设置类型，书籍
     */
    public static final int PRIVACY_SETTING_KINDS_BOOK = 1;

    /**
     * 隐私设置类型，动态
     */
    public static final int PRIVACY_SETTING_KINDS_DYNAMIC = 2;

    /**
     * 隐私设置类型，我的主页
     */
    public static final int PRIVACY_SETTING_KINDS_PROFILE = 3;

    /**
     * 隐私设置类型，作者推送消息
     */
    public static final int PRIVACY_SETTING_AUTHOR_PUSH = 4;

    /**
     * Request parameters are appended directly after the trailing question mark.
     */
    private final String privacyUrl = PluginRely.URL_BASE_PHP+ "/zyuc/api/homepage/home/privacy?";
    private final String setPrivacyUrl = PluginRely.URL_BASE_PHP + "/zyuc/api/homepage/home/setprivacy?";

    /**
     * Stays "0" until a response is parsed. The read path stores only "1" or "0". The set path
     * stores "1" for "open", "0" for "close", and any other author_notice string as it comes.
     */
    private String authorNotice = "0";//作者来信，默认为open是1

    private PrivacyPresenter presenter;

    public PrivacySettings(PrivacyPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Returns at once; the result arrives through the listener. On success the view is bound to
     * authorNotice, otherwise a toast is shown.
     */
    public void getPrivacyInfo() {
        Map<String, String> param = new HashMap<String, String>();
        param.put("usr", PluginRely.getUserName());
        // Sign parameters go into the same map before the URL is built, so they travel in the same
        // query string.
        PluginRely.addSignParam(param);

        String url = privacyUrl + Util.getUrledParamStr(param, "usr");

        url = PluginRely.appendURLParam(url);


        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int id, Object resultObj, Object... objects) {

                // EVENT_ON_ERROR is treated as a network failure and EVENT_ON_FINISH_STRING as a
                // delivered response. All other ids are ignored.
                switch (id) {
                    case HttpConstants.EVENT_ON_ERROR:
                        // Checked before posting and again inside the runnable, since the view can
                        // be detached between the two.
                        if (isViewAttached()) {
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isViewAttached()) {
                                        PluginRely.showToast(presenter.getView().getResources().getString(R.string.open_book_drm_no_net));
                                    }
                                }
                            });
                        }
                        break;

                    case HttpConstants.EVENT_ON_FINISH_STRING:

                        // Parsed before the UI hop, so the runnable only reads the flag and the
                        // updated authorNotice.
                        final boolean isSuccess = parseAuthorNotice(resultObj);

                        if (isViewAttached()) {
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isViewAttached()) {
                                        if (isSuccess) {
                                            presenter.getView().bindPrivacyStatus(authorNotice);
                                        } else {
                                            PluginRely.showToast(presenter.getView().getResources().getString(R.string.open_book_drm_no_net));
                                        }
                                    }
                                }
                            });
                        }

                        break;
                    default:
                        break;
                }
            }
        };
        PluginRely.getUrlString(true, url, listener, null);
    }


    /**
     * True only when the fragment exists and is still attached to an activity; getResources and
     * bindPrivacyStatus are called only after this holds.
     */
    private boolean isViewAttached() {
        return presenter.getView() != null && presenter.getView().getActivity() != null;
    }

    /**
     * 用户隐私设置
     *
     * @param kinds  隐私设置类型，见 PRIVACY_SETTING_* 常量
     * @param status 设置状态
     */
    public void setPrivacyInfo(int kinds, String status) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("usr", PluginRely.getUserName());
        PluginRely.addSignParam(param);
        // kinds is sent as its decimal string, so PRIVACY_SETTING_AUTHOR_PUSH becomes "4".
        param.put("kinds", kinds + "");
        param.put("status", status);

        String url = setPrivacyUrl + Util.getUrledParamStr(param, "usr");

        url = PluginRely.appendURLParam(url);


        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int id, Object resultObj, Object... objects) {

                switch (id) {
                    case HttpConstants.EVENT_ON_ERROR:
                        if (isViewAttached()) {
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isViewAttached()) {
                                        PluginRely.showToast(presenter.getView().getResources().getString(R.string.open_book_drm_no_net));
                                    }
                                }
                            });
                        }
                        break;

                    case HttpConstants.EVENT_ON_FINISH_STRING:

                        // Success here depends on the response code, not on the presence of a body
                        // as in the read path. The view is rebound even when authorNotice did not
                        // change.
                        final boolean isSuccess =  parseSetPrivacyResult(resultObj);

                        if (isViewAttached()) {
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isViewAttached()) {
                                        if (isSuccess) {
                                            presenter.getView().bindPrivacyStatus(authorNotice);
                                        } else {
                                            PluginRely.showToast(presenter.getView().getResources().getString(R.string.open_book_drm_no_net));
                                        }
                                    }
                                }
                            });
                        }

                        break;
                    default:
                        break;
                }
            }
        };
        PluginRely.getUrlString(true, url, listener, null);



    }


    /**
     * Returns true whenever the response is a JSON object holding a "body" object, whatever its
     * code. A null, non-string or empty result, or malformed JSON, returns false and leaves
     * authorNotice unchanged. Example: {"body":{"author_notice":"close"}} gives "0", while a body
     * without author_notice gives "1".
     */
    private boolean parseAuthorNotice(Object obj) {
        boolean isSuccess = false;

        if (obj == null || !(obj instanceof String) || TextUtils.isEmpty((String) obj)) {
            return isSuccess;
        }

        try {
            JSONObject root = new JSONObject((String) obj);
            JSONObject body = root.optJSONObject("body");

            if (body != null) {
                isSuccess = true;

                String opt = body.optString("author_notice");
                // optString yields an empty string for a missing key, so an absent author_notice
                // counts as open.
                if(StringUtil.isEmptyNull(opt)){
                    authorNotice = "1";
                }else if(opt.equals("open")){
                    authorNotice = "1";
                }else {
                    authorNotice = "0";
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * Treats code 0 as success; because optInt returns 0 for a missing key, a response with no
     * "code" also succeeds. Example: {"code":0,"body":{"author_notice":"open"}} sets "1", while
     * {"code":1} returns false and keeps the old value.
     */
    private boolean parseSetPrivacyResult(Object obj) {
        boolean isSuccess = false;

        if (obj == null || !(obj instanceof String) || TextUtils.isEmpty((String) obj)) {
            return isSuccess;
        }

        try {
            JSONObject root = new JSONObject((String) obj);
            int code = root.optInt("code");
            JSONObject body = root.optJSONObject("body");

            if (code == 0) {
                isSuccess = true;

                // Without a body the previous authorNotice stays, and that value is what the view
                // is rebound to.
                if(body != null){
                    // "open" and "close" are mapped to "1" and "0" as on the read path; a "1" or
                    // "0" is kept as it is.
                    String opt = body.optString("author_notice");
                    authorNotice = "open".equals(opt) ? "1" : "close".equals(opt) ? "0" : opt;
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isSuccess;
    }


}
