package push.nocket;

import android.content.Context;

/**
 * “推拉”组件和宿主的接口
 * */
public interface NocketHost {
    /**
     * 获取宿主的渠道号
     */
    String getChannelId();

    Context getContext();

    String getVersionId();

    /**
     * 获取网络类型
     */
    int getNetType();

    /**
     * 用于接收预处理的消息
     * @param actionStr 行为的string
     * @param dataStr 附加的数据
     * @param actionId 行为id
     * @param url 跳转的地址
     */
    void pushRequest2S(String actionStr, String dataStr, int actionId, String url);

    void loadAccount();

    void wrapIgnoreThread(Thread thread);

    /**
     * 在宿主中弹出Toast
     * @param msg the msg to show
     */
    void showToast(final String msg);

    String getUserName();

    String getDeviceIdPath();

    String getTokenUrl();

    /**
     * @return 返回是否允许启动nocket
     */
    boolean getNocketSwitch();
}
