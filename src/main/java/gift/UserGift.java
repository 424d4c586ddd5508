/*
 * Holds one gift's server fields and derived image path, plus the SharedPreferences key prefixes
 * that callers append a user name to.
 */
package gift;

public class UserGift {

    public boolean isPop;// 是否弹框

    public boolean isLogin;

    public long time;

    public String imgUrl;// 图片下载地址

    public String imgPath;// 图片存储路径

    public String goUrl;// 跳转链接

    public static final String SP_KEY_REQUEST_TIME = "gift_request_time"; //sp请求时间标记

    public static final String SP_KEY_CLOSE = "gift_close_";

    public UserGift() {

    }

    /**
     * 在原跳转链接后追加参数 &pk=get_gift
     */
    public String getJumpUrl() {
        // For example, a goUrl of "a?id=1" gives "a?id=1&pk=get_gift".
        return goUrl + "&pk=get_gift";
    }
}
