/*
 * Holds the shared integer codes and string keys for notes ("ideas"): access levels, URL query
 * parameter names and their integer values, JSON field names for server replies, note records and
 * user info, and response codes.
 */
package com.torbedor.iReader.idea;

/**
 * 笔记分享常量
 */

public class IdeaConstants {
    /**
     * Integer access levels, distinct from the boolean onlyForSelf flag that IdeaDialog passes
     * around.
     */
    public static final int IDEA_PRIVATE = 1;
    public static final int IDEA_PUBLIC = 2;

    public static final String URL_IDEA_QUERYTYPE = "queryType";
    public static final String URL_PARA_USER = "usr";
    public static final String URL_PARA_BOOKID = "bookId";
    public static final String URL_PARA_CHAPTERID = "chapterId";
    /**
     * The group-id parameter is sent under the key "value", not under a name containing "group".
     */
    public static final String URL_PARA_GROUPID = "value";
    public static final String URL_PARA_STEP = "step";
    public static final String URL_PARA_UUIDS = "uuids";
    public static final String URL_PARA_PAGE = "page";
    public static final String URL_PARA_SIZE = "size";
    public static final String URL_PARA_STARTCHAPTER = "startChapterId";
    public static final String URL_PARA_FETCHTYPE = "fetchData";

    /**
     * Integer values that go with the query and fetch parameters above; the two pairs reuse 1, so
     * they are only meaningful next to their own parameter.
     */
    public static final int URL_IDEA_QUERYTYPE_PARAGRAPH = 1;
    public static final int URL_IDEA_QUERYTYPE_ALL = 2;
    public static final int URL_PARA_FETCHNUM = 0;
    public static final int URL_PARA_FETCHDATA = 1;
    // JSON
    public static final String JSON_ACCESS_TYPE = "access_type";  // 笔记分享权限
    public static final String JSON_CONTENT = "content";    // 分享的内容
    public static final String JSON_CODE = "code";      // 请求响应码
    public static final String JSON_UNIQUECHECK = "uniq_check"; // 服务器返回笔记唯一标识码
    public static final String JSON_CHAPTER_COUNTS = "chapter_counts";
    public static final String JSON_CIRCLEID = "circle_id";
    public static final String JSON_FLOOR = "floor";
    public static final String JSON_TOPIC_ID = "topic_id";
    public static final String JSON_MSG = "msg";
    public static final String JSON_BODY = "body";
    public static final String JSON_ICON = "icon";
    public static final String JSON_CDN = "cdn";
    public static final String JSON_LIKED = "liked";
    public static final String JSON_LIKE_NUM = "like_num";


    /**
     * Negative, so it cannot collide with RESPONSE_OK (0).
     */
    public static final int ERROR_INVALID_JSON = -9999; // json格式问题

    public static final int RESPONSE_OK = 0;    // 笔记保存成功

    /**
     * JSON_PERCENT_CHAPTERID holds the same string as URL_PARA_CHAPTERID, and
     * JSON_PERCENT_UNIQUECHECK ("uniquecheck") differs from JSON_UNIQUECHECK ("uniq_check"), so
     * these keys are not interchangeable.
     */
    public static final String JSON_PERCENT_CHAPTERID = "chapterId";//笔记章节
    public static final String JSON_PERCENT_SUMMARY = "summary";//笔记内容
    public static final String JSON_PERCENT_POSSTART = "positionstart";
    public static final String JSON_PERCENT_POSEND = "positionend";
    public static final String JSON_PERCENT_SCALE = "scale";//笔记写在书上的位置
    public static final String JSON_PERCENT_REMARK = "remark";//笔记想法
    public static final String JSON_PERCENT_UNIQUECHECK = "uniquecheck";
    public static final String JSON_PERCENT_MARKTIME = "marktime";
    public static final String JSON_PERCENT_NOTETYPE = "notesType";//全书章节笔记记录
    public static final String JSON_PERCENT_CHAPTERNAME = "chaptername"; //笔记章节名
    //user info
    public static final String JSON_USER_INFO = "user_info";
    public static final String JSON_NICKNAME = "nick_name";
    public static final String JSON_AVATARFRAME ="avatarFrame";
    public static final String JSON_AVATAR = "avatar";
    /**
     * The user id key is "user", while the URL user parameter is "usr".
     */
    public static final String JSON_USER_ID = "user";

    public static final String JSON_IS_VIP = "is_vip";
    public static final String JSON_ISAUTHOR = "is_author";
    public static final String JSON_LEVEL = "level";
    public static final String JSON_DATA = "data";
}
