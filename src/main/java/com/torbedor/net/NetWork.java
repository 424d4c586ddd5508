package com.torbedor.net;

/**
 * 当前网络类型, 取值见{@link HttpConstants}中NET_TYPE_*, -1为无网络
 */
public interface NetWork {
    int getNetWorkType();
}
