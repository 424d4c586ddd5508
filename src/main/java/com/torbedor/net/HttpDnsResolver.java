package com.torbedor.net;

/**
 * {@link HttpDns}的别名
 */
public class HttpDnsResolver extends HttpDns {
}
