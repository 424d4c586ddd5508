/*
 * Turns a server JSON reply into a result holding an integer code, a message and a body array.
 * parseArray parses the text through parseJson and copies the three fields. When the text is not a
 * JSON object, the result keeps code -1, so isCodeOk reports false.
 */
package app.chapterpageadv;


import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResult {
    public static final int STATUS_OK = 0;

    /** 返回码 */
    public int code = -1;
    public String msg;

    public JSONArray bodyArray;

    public ApiResult() {
    }

    /**
     * 是否返回码 OK
     *
     * @return true/false
     */
    public boolean isCodeOk() {
        return code == STATUS_OK;
    }

    public static ApiResult parseArray(String jsonStr) {
        ApiResult data = new ApiResult();
        JSONObject json = parseJson(jsonStr);
        if (json != null) {
            try {
                // optInt gives 0 when "code" is missing or not a number, so a reply without a code
                // counts as OK.
                data.code = json.optInt("code");
                data.msg = json.optString("msg");
                data.bodyArray = json.optJSONArray("body");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * 解析结果
     *
     * @param jsonStr 服务端返回的内容
     * @return JSONObject，解析失败时为 null
     */

    private static JSONObject parseJson(String jsonStr) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
