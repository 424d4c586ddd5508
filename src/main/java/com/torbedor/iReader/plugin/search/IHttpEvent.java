package com.torbedor.iReader.plugin.search;

/**
 * Told the outcome of a request a plugin makes through PluginRely.startHttpGet.
 */
public interface IHttpEvent {

    /** The response, as text */
    void onHttpEventSuccess(Object data);

    void onHttpEventError(int code, String message);
}
