/*
 * Shared constants for the ad module: negative failure codes with message strings, link prefixes,
 * ad source names, position IDs, launch origins and screen types, and the string keys for commands
 * and Bundle parameters.
 */
package com.torbedor.iReader.module.idriver.ad;


public class ADConst {

    // AdFetcher failed code

    public static final int AD_FAILED_CODE_UNKNOWN = -1001;   //未知错误
    public static final String AD_FAILED_MSG_UNKNOWN = "未知错误";

    public static final int AD_FAILED_CODE_LOST_RESOURCES = -1002; //关键资源缺失
    public static final String AD_FAILED_MSG_LOST_RESOURCES = "关键资源缺失";

    public static final int AD_FAILED_CODE_NET_ERR = -1003; //网络错误
    public static final String AD_FAILED_MSG_NET_ERR = "网络错误";

    public static final int AD_FAILED_CODE_NO_AD = -1004; //无广告
    public static final String AD_FAILED_MSG_NO_AD = "无广告";

    public static final int AD_FAILED_CODE_JSON_ERR = -1005; //JSON解析错误
    public static final String AD_FAILED_MSG_JSON_ERR = "数据解析失败";

    public static final int AD_FAILED_CODE_IMAGE_ERR = -1006; //图片下载错误
    public static final String AD_FAILED_MSG_IMAGE_ERR = "图片下载失败";

    public static final int AD_FAILED_CODE_RENDER_FAIL = -1007; //原生模板广告渲染失败
    /**
     * The message paired with AD_FAILED_CODE_RENDER_FAIL is named ..._RENDER_ERR rather than
     * ..._RENDER_FAIL, so match the pairs by position in this list, not by suffix.
     */
    public static final String AD_FAILED_MSG_RENDER_ERR = "原生模板广告渲染失败";

    public static final int AD_FAILED_CODE_NO_NATIVE_EXPRESS = -1008; //无原生模板
    public static final String AD_FAILED_MSG_NO_NATIVE_EXPRESS = "没有模板数据返回";

    public static final int AD_FAILED_CODE_REQUEST_FREQUENT = -1009; //请求过于频繁
    public static final String AD_FAILED_MSG_REQUEST_FREQUENT = "请求过于频繁";

    public static final int AD_FAILED_CODE_AD_INFO_INVALID = -1010; //广告信息无效
    public static final String AD_FAILED_MSG_AD_INFO_INVALID = "无广告信息或广告信息无效";

    /**
     * Ends the run of failure codes, which fall by one from -1001 to -1011. Unlike the codes
     * before it, AD_FAILED_CODE_KY has no message constant here, so callers must supply their own
     * text.
     */
    public static final int AD_FAILED_CODE_KY = -1011; // 快游异常
    /**
     * 广告数据
     */
    public static final String KEY_LINK_PREFIX_AD_CHAPTER_END = "iReaderAdChapterEnd://";//章节末广告key
    /**
     * Both link prefixes end in "://" and differ only after "iReaderAd", so anything that
     * recognises them must compare the whole prefix.
     */
    public static final String KEY_LINK_PREFIX_AD_INSERT = "iReaderAdInsert://"; //插入广告key

    /**
     * 广告源
     */
    public static final String AD_SOURCE_KUAIYOU = "KUAIYOU";   // 快游广告源
    public static final String AD_SOURCE_TT = "TT";   // 头条广告源
    public static final String AD_SOURCE_GDT = "GDT"; // 广点通广告源
    public static final String AD_SOURCE_GDTYS = "GDTYS"; // 广点通优选广告源
    public static final String AD_SOURCE_WAYA = "WAYA";
    /**
     * This is the only lower-case source value, so a case-sensitive match against an upper-case
     * spelling would not find it.
     */
    public static final String AD_SOURCE_UNKNOWN = "unknown"; // 未知广告源
    /**
     * 阅读页判断用户是否是vip用户
     */
    public static final String VIP_USER = "vip";

    /**
     * 广告插入点ID
     */
    public static final String POSITION_ID_SCREEN = "SCREEN";  //开屏广告
    /**
     * These seven position IDs, SCREEN through TIPS, are the ones AdUtil.initAdStrategy loads
     * strategies for. A position added here gets no strategy until it is also added there.
     */
    public static final String POSITION_ID_READEND = "READEND"; //书末广告
    public static final String POSITION_ID_BOOK_DETAIL_CIRCLE = "BOOK_DETAIL_CIRCLE"; //书籍详情页信息流广告
    public static final String POSITION_ID_PAGES = "PAGES"; //段落广告

    public static final String POSITION_ID_CHAPTEREND = "CHAPTEREND";  //章节末广告
    public static final String POSITION_ID_CLASS = "CLASS"; //分类广告
    public static final String POSITION_ID_TIPS = "TIPS"; //免广券提示


    /**
     * 快游相关的参数
     */
    public static final String CUSTOM_VIEW_SKIP = "custom_view_skip";


    public static final String POSITION_INIT_FROM_BOOK_STORE = "BOOK_STORE";  //书城
    public static final String POSITION_INIT_FROM_BOOK_BROWSER = "BOOK_BROWSER"; //书架
    public static final String POSITION_INIT_FROM_BOOK_DETAIL = "BOOK_DETAIL"; //书籍详情页信息流广告

    public static final String POSITION_SCREEN_TYPE_COLD = "SCREEN_TYPE_COLD"; //冷启动
    public static final String POSITION_SCREEN_TYPE_HOT = "SCREEN_TYPE_HOT"; //暖启动
    public static final String POSITION_SCREEN_TYPE_REST = "SCREEN_TYPE_REST"; //休息页开屏

    //插入开屏业务
    public static final String COMMAND = "transact_command";
    public static final String COMMAND_CLICK_AD = "click_ad";
    public static final String COMMAND_GET_HTML = "get_html";
    public static final String COMMAND_GET_BANNER_HEIGHT = "get_banner_height";
    public static final String COMMAND_GET_REST_TIME = "get_rest_time";
    public static final String COMMAND_GET_TT_VIDEO_SKIP_VIEW_SHOW_DELAY = "get_tt_video_skip_view_show_delay";

    public static final String PARAM_HTML = "html";
    public static final String PARAM_PAGE_INDEX = "page_index";
    @Deprecated
    public static final String IS_SHOW_PARAM_POSITION_ID = "position_id";
    /**
     * IS_SHOW_PARAM_POSITION_ID holds the same string, "position_id", so a Bundle written with
     * either key is read back by the other. The deprecated name can therefore be replaced without
     * changing stored data.
     */
    public static final String PARAM_POSITION_ID = "position_id";
    public static final String PARAM_INIT_SOURCE_FROM = "init";
    public static final String PARAM_CHAPTER_INDEX = "chapter_index";
    public static final String PARAM_IS_CHAPTER_LAST_PAGE = "is_chapter_last_page";
    public static final String PARAM_BOOK_ID = "book_id";
    public static final String PARAM_BOOK_NAME = "book_name";

    @Deprecated
    public static final String COMMAND_PARAM_BANNER_HEIGHT = "command_param_banner_height";
    /**
     * This key differs from the deprecated COMMAND_PARAM_BANNER_HEIGHT ("banner_height" versus
     * "command_param_banner_height"). Switching a writer or a reader from one to the other
     * therefore loses the value unless both sides change together.
     */
    public static final String PARAM_BANNER_HEIGHT = "banner_height";
    public static final String PARAM_TT_VIDEO_SKIP_VIEW_SHOW_DELAY = "tt_video_skip_view_show_delay";
    public static final String PARAM_REST_TIME = "rest_time";

    public static final String PARAM_IS_NEXT_FLIP = "is_next_flip";

    public static final String PARAM_SCREEN_TYPE = "screen_type";

    public static final String PARAM_INTERVAL_TIME = "interval_time";

    public ADConst() {
    }

}
