/*
 * Exposes an app-wide static broadcast bus: the string constants name actions, and each static
 * method forwards to one shared ActionObservable instance. Receivers register with an IntentFilter
 * listing the actions they want; senders build an Intent with one of these action strings and call
 * sendBroadcast or sendOrderedBroadcast. Delivery is a direct onReceive call inside the process,
 * not a system broadcast. A receiver keeps getting callbacks until it is unregistered or
 * garbage-collected.
 */
package com.torbedor.iReader.idea;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * <p>
 * Description: 广播事件管理类
 * <p>
 */
public class ActionManager
{

    /**
     * 周边书籍搜索
     */
    public static final String ACTION_BATCH_DOWNLOAD_ASSET = "action_batch_download_query_asset";
    /**
     * 周边下载书籍
     */
    public static final String ACTION_BATCH_DOWNLOAD_CHECK = "action_batch_download_check";
    /**
     * 周边下载添加书架
     */
    public static final String ACTION_BATCH_DOWNLOAD_ADD_BOOKSHELFT = "action_batch_download_add_bookshelf";
    /**
     * 界面关闭
     */
    public static final String ACTION_CLOSE = "ACTION_CLOSE";
    /**
     * 删除想法
     */
    public static final String ACTION_DEL_IDEA = "action_delete_idea";
    /**
     * wifi传书收到文件列表
     */
    public static final String ACTION_WIFI_RECEIVE_FILELIST = "ACTION_WIFI_RECEIVE_FILELIST";
    /**
     * 传送图书
     */
    public static final String ACTION_WIFI_SENDING = "ACTION_WIFI_SENDING";
    /**
     * 传送状态
     */
    public static final String ACTION_WIFI_SENDING_STATUS = "ACTION_WIFI_SENDING_STATUS";
    /**
     * 上次失败检查
     */
    public static final String ACTION_WIFI_SENDING_LAST_FAIL = "ACTION_WIFI_SENDING_LAST_FAIL";
    /**
     * 转换格式进度
     */
    public static final String ACTION_WIFI_SENDING_DUMPEPUB = "ACTION_WIFI_SENDING_DUMPEPUB";
    /**
     * 发送数据更新
     */
    public static final String ACTION_WIFI_SENDING_DATACHANGED = "ACTION_WIFI_SENDING_DATACHANGED";
    /**
     * 发送进度
     */
    public static final String ACTION_WIFI_SENDING_PROGRESS = "ACTION_WIFI_SENDING_PROGRESS";
    /**
     * 客户端退出
     */
    public static final String ACTION_WIFI_CLIENT_EXIT = "ACTION_WIFI_CLIENT_EXIT";
    /**
     * 服务器退出
     */
    public static final String ACTION_WIFI_SERVER_EXIT = "ACTION_WIFI_SERVER_EXIT";
    /**
     * 收到文件
     */
    public static final String ACTION_WIFI_RECEIVE_FILE = "ACTION_WIFI_RECEIVE_FILE";
    /**
     * 初始化广告
     */
    public static final String ACTION_INIT_AD = "ACTION_INIT_AD";
    /**
     * 显示JS推送窗口
     */
    public static final String ACTION_SHOW_JS_PUSH_DIALOG = "ACTION_SHOW_JS_PUSH_DIALOG";
    /**
     * 漫画检查
     */
    public static final String ACTION_CARTOON_CHECK = "action_cartoon_check";
    /**
     * 插件信息获取
     */
    public static final String ACTION_PLUGIN_INFO = "action_plugin_info";
    /**
     * 插件下载
     */
    public static final String ACTION_PLUGIN_DOWNLOAD = "action_plugin_download";
    /**
     * 插件安装
     */
    public static final String ACTION_PLUGIN_INSTALL = "action_plugin_install";
    /**
     * Single instance shared by every static method. Its map holds receivers only weakly, so a
     * caller must keep its own strong reference to a receiver for it to keep receiving.
     */
    private static ActionObservable observable = new ActionObservable();

    /**
     * 注册监听事件
     */
    public static void registerBroadcastReceiver(ActionObservable.ActionReceiver observer, IntentFilter mIntentFilter)
    {
        // Throws IllegalArgumentException on a null receiver or filter. Throws
        // IllegalStateException if the same receiver object is already registered, even with a
        // different filter.
        observable.registerBroadcastReceiver(observer, mIntentFilter);
    }

    /**
     * 注销监听事件
     */
    public static void unregisterBroadcastReceiver(ActionObservable.ActionReceiver observer)
    {
        // Also prunes entries whose receivers have already been garbage-collected.
        observable.unregisterBroadcastReceiver(observer);
    }

    /**
     * 注销所有监听事件
     */
    public static void unregisterAll()
    {
        // Drops every registration at once, including those made by unrelated callers.
        observable.unregisterAll();
    }

    /**
     * 发送监听事件，会根据优先级发送
     */
    public static boolean sendOrderedBroadcast(Intent intent)
    {
        // Returns true when some receiver set its abort flag, which stops delivery to every
        // lower-priority receiver after it.
        return observable.sendOrderedBroadcast(intent);
    }

    /**
     * 发送监听事件，无优先级
     */
    public static void sendBroadcast(Intent intent)
    {
        // Delivers to each matching receiver in map iteration order; priorities and abort flags
        // are not consulted.
        observable.sendBroadcast(intent);
    }
}
