// Part of the operator sign-in SDK's stand-in: the result of a token request.
package callback;

public interface AuthCallback {
    void onCallback(boolean success, String resultCode, String resultDesc, String uniqueId, String accessToken,
            String expiresIn, String mobileNumber, String refreshToken, String extra);
}
