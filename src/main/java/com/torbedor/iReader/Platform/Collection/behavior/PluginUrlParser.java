/*
 * Makes a session id from a random UUID with its dashes removed, which leaves 32 hex characters.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import java.util.UUID;

/**
 * 行为上报的会话标识
 */
public class PluginUrlParser {

    /** 每次创建上报器生成一个新的会话 id */
    public static String createSessionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
