/*
 * Result of an action call that fastjson serializes as msg, code and body, while httpMsg is kept
 * out of the JSON.
 */
package com.torbedor.iReader.wifi.liteserver;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * action响应结果
 */
public class ActionResponse<T extends Serializable> implements Serializable{
    @JSONField(name = "msg")
    public String msg;
    @JSONField(name = "code")
    public int code;
    @JSONField(name = "body")
    public T body;

    @JSONField(serialize=false)
    public StringBuilder httpMsg;

    public ActionResponse() {
    }
}
