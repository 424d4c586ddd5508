// Part of the operator sign-in SDK's stand-in: the result of an account request.
package callback;

import java.util.Map;

public interface ResultCallback {
    void onResult(boolean success, String resultCode, String resultDesc, Map<String, String> result);
}
