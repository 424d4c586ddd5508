/*
 * Fixed Chinese tip and toast texts for opening, buying, login, network errors, chapter downloads
 * and backup or restore. As static final String literals they are compile-time constants, so
 * callers hold inlined copies and must be rebuilt to see a changed text.
 */
package com.torbedor.iReader.app;

/**
 * 提示文字。
 */
public class AppStrings {

    public static final String STR_OPENING_TIP = "正在打开，请稍候…";
    public static final String STR_DEALING_TIP = "正在处理，请稍候…";
    public static final String STR_ADD_BOOKSHELF_SUCC = "已加入书架";
    public static final String STR_AUTHORIZE_SUCESS = "授权成功";
    public static final String STR_PACK_ACCEPT_SUCCESS = "购买成功";
    public static final String STR_SMS_LOGIN_SUCC = "登录成功";
    public static final String STR_SMS_LOGIN_FAIL = "短信登录失败";
    public static final String STR_TIP_NET_ERROR = "网络错误，请检查网络后重试";
    public static final String STR_DOWNLOAD_FAIL = "下载失败";
    public static final String STR_CHAP_DOWNLOADING = "章节正在下载";
    public static final String STR_CHAP_DOWN_FEE_INFO = "正在获取章节信息…";
    public static final String STR_CHAP_DOWN_BUY_FAIL = "章节购买失败";
    /**
     * Progress texts for local backup and restore come first, then those for cloud backup and
     * restore; the four constants after them give the outcome of either.
     */
    public static final String STR_BACKUP_DATA = "正在备份数据";
    public static final String STR_WAITING_BACKUP = "正在备份，请稍候";
    public static final String STR_WAITING_RESTORE = "正在恢复，请稍候";
    public static final String STR_ONLINE_BACK_UP = "正在备份到云端…";
    public static final String STR_ONLINE_BACK_RESTORE = "正在从云端恢复…";
    public static final String STR_BACKUP_SUCCESS = "备份成功";
    public static final String STR_BACKUP_ERROR = "备份失败";
    public static final String STR_RESTORE_SUCCESS = "恢复成功";
    public static final String STR_RESTORE_ERROR = "恢复失败";
}
