// Part of the operator sign-in SDK's stand-in: the operator's sign-in service can't be had, so every request is refused.
package cm.pass.sdk.utils;

import android.content.Context;

import callback.AuthCallback;
import callback.ResultCallback;
import callback.SmsCodeCallback;

/**
 * Each refusal reaches the callback before the request method returns, on the caller's thread, and
 * fetchClientId answers through onFailure rather than onResult.
 */
public class HttpHelper {

    /** The SDK's code for a service that can't be reached. */
    static final String NOT_AVAILABLE = "102101";
    static final String NOT_AVAILABLE_DESC = "sign-in service not available";

    /** Nothing to bring up: no request goes out. */
    public static void prepare(Context context) {
    }

    public static void release(Context context) {
    }

    public static void requestAccessToken(Context context, String code, String clientId, String loginType,
            String appId, String appKey, String baseUrl, int networkType, AuthCallback callback) {
        refuse(callback);
    }

    public static void requestAccessToken(Context context, String authCode, String clientId, String appKey,
            String redirectUrl, AuthCallback callback) {
        refuse(callback);
    }

    public static void fetchClientId(Context context, SmsCodeCallback callback) {
        callback.onFailure(NOT_AVAILABLE, NOT_AVAILABLE_DESC);
    }

    public static void requestSmsCode(String appId, String phoneNumber, String type, ResultCallback callback) {
        refuse(callback);
    }

    public static void requestAuthnOrder(String appId, String wabpsub, String accessToken, String uniqueId,
            String passId, ResultCallback callback) {
        refuse(callback);
    }

    public static void requestUserInfo(String appId, String accessToken, String uniqueId, ResultCallback callback) {
        refuse(callback);
    }

    public static void requestStatus(String appId, String accessToken, String uniqueId, ResultCallback callback) {
        refuse(callback);
    }

    public static void requestBill(String appId, String accessToken, String uniqueId, ResultCallback callback) {
        refuse(callback);
    }

    private static void refuse(AuthCallback callback) {
        callback.onCallback(false, NOT_AVAILABLE, NOT_AVAILABLE_DESC, null, null, null, null, null, null);
    }

    private static void refuse(ResultCallback callback) {
        callback.onResult(false, NOT_AVAILABLE, NOT_AVAILABLE_DESC, null);
    }
}
