/*
 * An annotation with one int member, value(), and no target limit.
 */
package com.torbedor.iReader.reject;

/**
 * 标记插件可调用的接口自哪个版本起提供, 值为版本号
 */
public @interface VersionCode {
    int value();
}
