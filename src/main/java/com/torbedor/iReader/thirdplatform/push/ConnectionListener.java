package com.torbedor.iReader.thirdplatform.push;

/**
 * The handler that the Umeng push agent hands its messages to. The agent is a stand-in here
 * that delivers none, so there is nothing for it to handle yet.
 */
public class ConnectionListener {

    private static final ConnectionListener INSTANCE = new ConnectionListener();

    public static ConnectionListener getInstance() {
        return INSTANCE;
    }
}
