package com.torbedor.iReader.message.data;

/**
 * Result of a message action (mark read, delete...), called on the network thread. Success means
 * the server answered; its code is in the data.
 */
public interface ActionCallback<T> {

    void onActionSuccess(T data);

    void onActionFailed(T data);
}
