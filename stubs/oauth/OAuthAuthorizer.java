// Stand-in for the OAuth helper library of the note export (no third-party sign-in here): the
// service's authorization page cannot be reached, so every authorization ends in onError.
package oauth;

import android.app.Activity;

public abstract class OAuthAuthorizer {

    private String clientId;
    private String clientSecret;
    private String redirectUrl;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    protected abstract String getAuthorizeUrl();

    protected abstract String getAccessUrl();

    public void authorize(Activity activity, OAuthCallback callback) {
        callback.onError();
    }
}
