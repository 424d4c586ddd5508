/*
 * A lazily created singleton that only writes the chosen location and push platform names to
 * preferences through SPHelper, under two fixed keys. A later write to the same key replaces the
 * earlier value.
 */
package thirdplatform;

import com.torbedor.iReader.DB.SPHelper;

/**
 * 第三方平台选择：服务端配置（消息通道任务 9）指定定位与推送所用的平台，如 "baidu"、"youmeng"，
 * 保存下来供下次启动时选用。
 */
public class ThirdPlatformManager {

    public static final String KEY_PLATFORM_LBS = "third_platform_lbs";
    public static final String KEY_PLATFORM_PUSH = "third_platform_push";

    private static ThirdPlatformManager instance;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized ThirdPlatformManager getInstance() {
        if (instance == null) {
            instance = new ThirdPlatformManager();
        }
        return instance;
    }

    public void changePlatFormLBS(String lbs) {
        SPHelper.getInstance().setString(KEY_PLATFORM_LBS, lbs);
    }

    public void changePlatFormPush(String push) {
        SPHelper.getInstance().setString(KEY_PLATFORM_PUSH, push);
    }
}
