// Part of the operator sign-in SDK's stand-in: the result of a client id request.
package callback;

public interface SmsCodeCallback {
    void onResult(boolean success, String resultCode, String resultDesc, String clientId);

    void onFailure(String resultCode, String resultDesc);
}
