/*
 * Constant codes and broadcast action strings for notices, with no behaviour of their own.
 */
package com.torbedor.iReader.service;


public class NotificationConstants {

    public static final int ACTION_LINKED_WITHIN = 1;// 内链

    public static final int ACTION_LINKED_OUTSIDE = 2;

    public static final int ACTION_SYS_NOTICE = 3;

    public static final String INTENTFILTER_NOTICE_ADD = "com.torbedor.iReader.service.notice.add";

    public static final String INTENTFILTER_NOTICE_REMOVE = "com.torbedor.iReader.service.notice.remove";

    public static final String INTENTFILTER_NOTICE_CLEAR = "com.torbedor.iReader.service.notice.clear";

    public static final String INTENT_NOTICE_ITEM = "INTENT_NOTICE_ITEM";

    /**
     * The values 1 to 3 here repeat those of ACTION_LINKED_WITHIN, ACTION_LINKED_OUTSIDE and
     * ACTION_SYS_NOTICE, so a bare int does not show which group it came from; compare it only
     * against the group of the field it was read from.
     */
    public static final int NOTICE_ACTION_SYS = 1;// android系统通知栏

    public static final int NOTICE_ACTION_PERSON = 2;// 个人通知

    public static final int NOTICE_ACTION_OPERATING = 3;// 运营通知

    public static final int ACTION_PERSON_ACTIVATION = 4;

    public static final int ACTION_PERSON_UPDATE = 5;

    public static final int ACTION_APP_PAGE = 6;

    public static final int ACTION_APP_DOWN = 7;

    public NotificationConstants() {
    }

}
