/*
 * Holds the topic names that callers pass as the topic argument, which HttpUploader sends in its
 * topic form field.
 */
package app.logupload;

public class TopicConfig {

    /**
     * Same text as HttpUploader's topic form key. All fields except the failed.slient one are
     * mutable statics, so reassigning one changes the topic for every later reader in the process.
     */
    public static String REQUEST_HEAD_TOPIC = "topic";

    /**
     * 用户埋点静态数据
     */
    public static String CONFIG_TOPIC_STATIC_DATA = "android.ireader.user.static";
    /**
     * 用户埋点行为数据
     */
    public static String CONIFG_TOPIC_BEHAVIOR = "android.ireader.user.behavior";
    /**
     * A separate topic from the one above; the two differ only by the v2 suffix, so each caller
     * picks one by field.
     */
    public static String CONIFG_TOPIC_BEHAVIOR_2 = "android.ireader.user.behaviorv2";
    /**
     * 异常日志
     */
    public static String CONIFG_TOPIC_EXCEPTION = "android.ireader.exception";

    /**
     * 反馈日志
     */
    public static String CONFIG_TOPIC_CONNECT_LOG = "android.ireader.user.feedback";

    /**
     * 网络错误类日志
     */
    public static String CONFIG_TOPIC_CONNECT_ERR_LOG = "android.ireader.networking.exception";

    /**
     * 静默上报的失败日志
     */
    public static final String CONFIG_TOPIC_USER_FAILED_SLIENT = "android.ireader.failed.slient";

    /**
     * The treader topics sit beside the ireader ones; which family is sent depends only on the
     * field a caller passes.
     */
    public static String CONIFG_TOPIC_BEHAVIOR_TREADER = "android.treader.user.behavior";

    public static String CONIFG_TOPIC_EXCEPTION_TREADER = "android.treader.exception";

    /**
     * 点击日志
     */
    public static String CLICK_LOG_TOPIC = "android.ireader.clicklog";
    /**
     * 本地txt上传使用
     */
    public static String CONFIG_TOPIC_TXT_UPLOAD = "android.ireader.localtxt.upload";
    /**
     * 实时埋点统计的topic
     */
    public static String CONFIG_TOPIC_REALTIME = "android.ireader.realtime.event";

    /**
     * 失败重发
     */
    public static String CONFIG_TOPIC_REALTIME_REPAIR = "ireader.failed.resend";

    /**
     * 用户点击日志
     */
    public static String CONFIG_TOPIC_CLICK = "ireader.user.click";

    /**
     * 用户实时展示日志
     */
    public static String CONFIG_TOPIC_SHOW_RT = "ireader.user.shown.rt";

    /**
     * 用户展示日志
     */
    public static String CONFIG_TOPIC_SHOW = "ireader.user.shown";

    /**
     * 已安装应用列表
     */
    public static String CONFIG_TOPIC_INSTALLAPP = "ireader.user.allapps";

    /**
     * 客户端数据
     */
    public static String CONFIG_TOPIC_CLIENTDATA = "android.ireader.user.clientdata";

    /**
     * 用户体验数据
     */
    public static String CONFIG_TOPIC_USER_EXPERIENCE = "android.ireader.user.experience";

    /**
     * 失败日志
     */
    public static String CONFIG_TOPIC_USER_FAILED = "android.ireader.failed";

    /**
     * UC上报日志
     */
    public static String CONFIG_TOPIC_UC_REPORT = "app.reading_party.play";
    /**
     * 本地网文推荐统计topic
     */
    public static String BOOK_LOCAL_REC_TOPIC = "book.local.rec";
}
