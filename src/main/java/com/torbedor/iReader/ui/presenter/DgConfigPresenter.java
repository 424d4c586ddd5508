/*
 * Keeps the debug settings picked on DgConfigFragment in its public fields. The constructor reads
 * each one from SPHelper, falling back to the values AppConfig, Device and URL hold now, and the
 * fragment then changes the fields. saveDGConfig writes them back and pushes the URL and topic
 * types into AppConfig. resetDgConfig overwrites the stored keys and sets AppConfig back to type
 * 3.
 */
package com.torbedor.iReader.ui.presenter;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.AppConfig;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the debug environment choices of DgConfigFragment until they are saved to SPHelper or reset.
 */
public class DgConfigPresenter extends FragmentPresenter<DgConfigFragment> {

    private static final String KEY_URL_TYPE = "dg_url_type";
    private static final String KEY_TOPIC_TYPE = "dg_topic_type";
    private static final String KEY_SIMULATE = "dg_simulate_configure";
    private static final String KEY_CHANNEL = "dg_channel";
    private static final String KEY_VERSION = "dg_inner_version";
    private static final String KEY_CUSTOM_HOST = "dg_custom_host";

    /**
     * Display label for each URL type the fragment can pick, keyed 1 to 3.
     */
    public Map<Integer, String> mUrlTypeMap = new HashMap<>();
    public int mUrlType;
    public int mTopicType;
    public String mBasePhp;
    public String mChannel;
    public String mVersion;
    public String mSimulateConfigure;

    public DgConfigPresenter(DgConfigFragment view) {
        super(view);
        mUrlTypeMap.put(1, "灰度环境");
        mUrlTypeMap.put(2, "仿真环境");
        mUrlTypeMap.put(3, "正式环境");
        SPHelper sp = SPHelper.getInstance();
        // Each setting falls back to the value now in use, so with nothing stored the screen opens
        // on the live configuration.
        mUrlType = sp.getInt(KEY_URL_TYPE, AppConfig.sUrlType);
        mTopicType = sp.getInt(KEY_TOPIC_TYPE, AppConfig.mTopicType);
        mSimulateConfigure = sp.getString(KEY_SIMULATE, "");
        mChannel = sp.getString(KEY_CHANNEL, Device.CUSTOMER_ID);
        mVersion = sp.getString(KEY_VERSION, Device.APP_UPDATE_VERSION);
        mBasePhp = sp.getString(KEY_CUSTOM_HOST, URL.URL_BASE_PHP);
    }

    /** Empty fields keep the values stored before. */
    public void saveDGConfig(String simulate, String channel, String innerVersion, String customHost) {
        SPHelper sp = SPHelper.getInstance();
        // The two type fields are written on every save, unlike the text settings below, which are
        // skipped when null or empty.
        sp.setInt(KEY_URL_TYPE, mUrlType);
        sp.setInt(KEY_TOPIC_TYPE, mTopicType);
        if (!TextUtils.isEmpty(simulate)) {
            sp.setString(KEY_SIMULATE, simulate);
        }
        if (!TextUtils.isEmpty(channel)) {
            sp.setString(KEY_CHANNEL, channel);
        }
        if (!TextUtils.isEmpty(innerVersion)) {
            sp.setString(KEY_VERSION, innerVersion);
        }
        if (!TextUtils.isEmpty(customHost)) {
            sp.setString(KEY_CUSTOM_HOST, customHost);
        }
        // Only the two types take effect at once through AppConfig; the text settings are only
        // stored here, and this presenter's own fields are left as they were.
        AppConfig.sUrlType = mUrlType;
        AppConfig.mTopicType = mTopicType;
    }

    public void resetDgConfig() {
        SPHelper sp = SPHelper.getInstance();
        // Overwrites all six keys this presenter reads.
        for (String key : new String[]{KEY_URL_TYPE, KEY_TOPIC_TYPE, KEY_SIMULATE, KEY_CHANNEL, KEY_VERSION, KEY_CUSTOM_HOST}) {
            sp.setString(key, null);
        }
        // 3 is the key of the last label in mUrlTypeMap; the presenter's fields keep their old
        // values.
        AppConfig.sUrlType = 3;
        AppConfig.mTopicType = 3;
    }
}
