/*
 * Holds a serializable push message: its id, title, icon address, content, action, expiry and raw
 * data strings. It also carries a network condition code and a PushStyle describing the message's
 * look. The integer constants name action, network and message type codes; PushItem only holds
 * them. Both constructors create an empty PushStyle, which setStyle then fills from JSON.
 */
package com.torbedor.iReader.thirdplatform.push;

import java.io.Serializable;

import org.json.JSONObject;

public class PushItem implements Serializable {
    /**
     * A fixed id lets serialized items be read back as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 6884880080924702285L;

    // 推送的行为
    public static final int ACTION_LINK_OUTSIDE = 1; // 外部链接
    public static final int ACTION_LINK_WITHIN = 2;
    public static final int ACTION_START_SHELF = 3; // 启动书架
    public static final int ACTION_APP_DOWNLOAD = 4;
    public static final int ACTION_APP_PAGE = 5; // 应用详情页
    public static final int ACTION_SAFE_MODE = 6; // 安全模式
    public static final int ACTION_REFRESH_PULL = 7;
    public static final int ACTION_MSG_CHANNEL = 8; // 消息中心频道推送
    public static final int ACTION_APM_CHANNAL = 9;
    public static final int ACTION_ADD_BOOK_SHELF = 99;

    /**
     * Network condition codes; mPushNet holds one of these kinds of value.
     */
    public static final int NET_WIFI = 1;
    public static final int NET_NOT_WIFI = 2;
    public static final int NET_ALL = 3;

    public static final int TYPE_TOASE = 1; // toast
    public static final int TYPE_MSG_CENTER = 2; // 旧消息中心
    public static final int TYPE_NEW_MSG_CENTER = 3; // 新消息中心
    public static final int TYPE_BREAK_PAY = 4;
    public static final int TYPE_FORCE_TEST = 2; // 强测
    public static final int TYPE_UPDATE_NOTIFY = 6; // 更新通知
    public static final int TYPE_UPLOAD_HTTP_LOG = 1;   //传输HttpLog

    /**
     * 推送ID
     */
    public String mPushID;

    /**
     * 推送标题
     */
    public String mPushTitle;

    /**
     * 推送的标题图标
     */
    public String mPushIconURL;

    /**
     * 推送内容
     */
    public String mPushContent;

    /**
     * 推送的行为
     */
    public String mPushAction;

    /**
     * 推送消息的失效时间
     */
    public String mPushInvaidTime;

    public String mPushData;

    public String mPushExtralStr;

    /**
     * 推送启动类型，Wifi启动类型和流量启动类型
     */
    public int mPushNet;

    /**
     * 推送样式
     */
    public PushStyle mPushStyleData;

    /**
     * The style object is created here, so mPushStyleData is non-null on creation; fields not
     * passed as arguments stay null.
     */
    public PushItem(String id, String title, String content, String action) {
        mPushStyleData = new PushStyle();

        mPushID = id;
        mPushTitle = title;
        mPushContent = content;
        mPushAction = action;
    }

    public PushItem() {
        mPushStyleData = new PushStyle();
    }

    /**
     * Delegates to PushStyle.onParser, which replaces the style type and, when styleJson is
     * non-null, the colors.
     */
    public void setStyle(String pushStyleType, JSONObject styleJson) {
        mPushStyleData.onParser(pushStyleType, styleJson);
    }
}
