/*
 * Holds the status code and string data of an error-status event.
 */
package com.torbedor.iReader.module.idriver.net.bean;

/**
 * 错误状态
 */
public class DATA_ON_ERR_STATUS {
    public int statusCode;
    public String data;
}
