// Stand-in for the OAuth helper library of the note export (no third-party sign-in here):
// keeps each service's access token in the app's preferences.
package oauth;

import android.content.Context;
import android.content.SharedPreferences;

public class TokenStore {

    private static final String PREFS = "oauth_tokens";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void keepAccessToken(Context context, String service, OAuthToken token) {
        prefs(context).edit().putString(service + "_token", token.getToken())
                .putLong(service + "_expires", token.getExpiresAt()).apply();
    }

    /** The kept token, or null when there is none. */
    public static OAuthToken readAccessToken(Context context, String service) {
        String token = prefs(context).getString(service + "_token", null);
        return token == null ? null : new OAuthToken(token, prefs(context).getLong(service + "_expires", 0));
    }
}
