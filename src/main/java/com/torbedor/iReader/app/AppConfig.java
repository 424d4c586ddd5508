package com.torbedor.iReader.app;

/**
 * 服务环境：1 测试，2 仿真，3 正式。
 */
public class AppConfig {

    /** 书城地址类型 */
    public static int sUrlType = 3;
    /** 消息主题类型：1 测试，3 正式 */
    public static int mTopicType = 3;
}
