// Stand-in for the Umeng push SDK's message (no push service here): it wraps the message's JSON.
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {

    private final JSONObject raw;

    public UMessage(JSONObject raw) {
        this.raw = raw;
    }
}
