/*
 * Lists the network calls the host makes through the network module's binder. These are text,
 * byte, file and form-post requests whose events reach an IHttpListener, plus helpers to add
 * signing parameters, append URL parameters without signing and read the PHP base URL.
 */
package com.torbedor.iReader.module.idriver.net;

import com.torbedor.iReader.module.idriver.IBinder;

import java.util.Map;

/**
 * IDriver
 * 网络模块: each request returns a handle that cancelHttpChannel takes.
 */
public interface INetBinder extends IBinder {
    int getUrlString(String url, byte[] request, int postWay, IHttpListener listener);

    int getUrlString(String url, Map header, IHttpListener listener);

    int getUrlByteArray(String url, byte[] request, IHttpListener listener);

    int getUrlFile(String url, String pathSave, IHttpListener listener);

    int onPost(String postUrl, Map<String, String> ps, IHttpListener listener);

    void cancelHttpChannel(int hashCode);

    void addSignParam(Map<String, String> urlSign);

    String appendURLParamNoSign(String urlString);

    String getPhpBaseUrl();
}
