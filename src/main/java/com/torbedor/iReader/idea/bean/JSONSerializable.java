/*
 * Marks objects that can turn themselves into a JSON object.
 */
package com.torbedor.iReader.idea.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可转成上传给服务器的 JSON 的对象。
 */
public interface JSONSerializable {

	JSONObject getJSONObject() throws JSONException;
}
