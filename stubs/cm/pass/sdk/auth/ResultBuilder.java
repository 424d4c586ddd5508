// Part of the operator sign-in SDK's stand-in: builds the JSON result that its TokenListeners get.
package cm.pass.sdk.auth;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultBuilder {

    public static JSONObject build(String resultCode, String resultDesc) {
        return build(resultCode, resultDesc, (Map<String, String>) null);
    }

    /** The result with each entry of the request's answer beside the code. */
    public static JSONObject build(String resultCode, String resultDesc, Map<String, String> result) {
        JSONObject json = new JSONObject();
        try {
            if (result != null) {
                for (Map.Entry<String, String> entry : result.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
            json.put("resultcode", resultCode);
            json.put("resultdesc", resultDesc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /** A token result; passId is the refresh token or the account's pass id, as the caller has it. */
    public static JSONObject build(String resultCode, String accessToken, String uniqueId, String expiresIn,
            String resultDesc, String passId) {
        JSONObject json = build(resultCode, resultDesc);
        try {
            json.put("accessToken", accessToken);
            json.put("uniqueid", uniqueId);
            json.put("expiresIn", expiresIn);
            json.put("passId", passId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
