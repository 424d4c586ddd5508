/*
 * Holds the bytes received so far against the announced content length.
 */
package com.torbedor.iReader.module.idriver.net.bean;

/**
 * 接收进度
 */
public class DATA_ON_RECV {
    public int recvLength;
    public int contentLength;
}
