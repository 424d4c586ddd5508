package com.torbedor.iReader.message.data;

/**
 * Result of a data fetch, called on the network thread.
 */
public interface DataCallback<T> {

    void onComplete(T result);

    void onFail(Exception ex);
}
