package com.torbedor.iReader.wifi.liteserver;

/**
 * Settings of a LiteServer: the port it listens on.
 */
public class ServerConfig {

    private int mPort = 10123;

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }
}
