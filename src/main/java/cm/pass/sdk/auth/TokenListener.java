/*
 * Callback that receives each JSON result from AuthnHelper.
 */
package cm.pass.sdk.auth;

import org.json.JSONObject;

public interface TokenListener {
    void onGetTokenComplete(JSONObject jsonObject);
}
