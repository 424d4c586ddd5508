// Stand-in for the OAuth helper library of the note export (no third-party sign-in here):
// an access token and when it expires.
package oauth;

import android.os.Bundle;
import android.text.TextUtils;

public class OAuthToken {

    private final String token;
    /** Expiry in milliseconds since the epoch, 0 for none. */
    private final long expiresAt;

    public OAuthToken(String token, long expiresAt) {
        this.token = token;
        this.expiresAt = expiresAt;
    }

    /** Reads "access_token" and "expires_in" (seconds from now) as an authorization returns them. */
    public static OAuthToken fromBundle(Bundle bundle) {
        String token = bundle.getString("access_token");
        long expiresIn = 0;
        try {
            expiresIn = Long.parseLong(bundle.getString("expires_in", "0"));
        } catch (NumberFormatException e) {
            expiresIn = 0;
        }
        return new OAuthToken(token, expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0);
    }

    public String getToken() {
        return token;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(token) && (expiresAt == 0 || System.currentTimeMillis() < expiresAt);
    }
}
