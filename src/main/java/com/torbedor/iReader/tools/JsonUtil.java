package com.torbedor.iReader.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.exception.JSONCodeException;

import java.util.List;

/**
 * JSON through fastjson. Text in the server's envelope, {"code":0,"msg":"","body":...}, gives its
 * body; any other text is parsed whole.
 */
public class JsonUtil {

	private static final String CODE = "code";
	private static final String MSG = "msg";
	private static final String BODY = "body";

	/**
	 * The body of an envelope as JSON text; a non-zero code throws JSONCodeException. Text that is no
	 * envelope is returned as it is.
	 */
	public static String getBodyObject(String text) throws JSONCodeException {
		String trimmed = text == null ? "" : text.trim();
		if (!trimmed.startsWith("{")) {
			return text;
		}
		JSONObject root = JSON.parseObject(trimmed);
		if (!root.containsKey(CODE) || !(root.containsKey(MSG) || root.containsKey(BODY))) {
			return text;
		}
		int code = root.getIntValue(CODE);
		if (code != 0) {
			throw new JSONCodeException(code, root.getString(MSG));
		}
		Object body = root.get(BODY);
		return body == null ? null : JSON.toJSONString(body);
	}

	/** Malformed text throws an org.json JSONException. */
	public static <T> T parseObject(String text, Class<T> clazz) throws JSONCodeException, org.json.JSONException {
		try {
			String json = getBodyObject(text);
			return json == null ? null : JSON.parseObject(json, clazz);
		} catch (com.alibaba.fastjson.JSONException e) {
			throw new org.json.JSONException(e.getMessage());
		}
	}

	public static <T> List<T> parseArray(String text, Class<T> clazz) throws JSONCodeException {
		String json = getBodyObject(text);
		return json == null ? null : JSON.parseArray(json, clazz);
	}

	public static String toJSONString(Object object) {
		return JSON.toJSONString(object);
	}
}
