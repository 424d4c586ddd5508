package com.torbedor.iReader.message.data;

/**
 * A server reply: its result code (0 is success), its message and its body.
 */
public class DataResult<T> {

    public int code;
    public String msg;
    public T body;
}
