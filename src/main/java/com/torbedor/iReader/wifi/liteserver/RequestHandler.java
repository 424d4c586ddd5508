/*
 * Route contract: isAccept tests a request URI, and handle writes the whole response.
 */
package com.torbedor.iReader.wifi.liteserver;

public interface RequestHandler {
    public boolean isAccept(String uri);

    public void handle(String uri, RequestContext rc) throws Exception;
}
