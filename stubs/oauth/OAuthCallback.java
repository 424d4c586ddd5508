// Stand-in for the OAuth helper library of the note export (no third-party sign-in here):
// the outcome of an authorization.
package oauth;

import android.os.Bundle;

public interface OAuthCallback {

    void onComplete(Bundle values);

    void onError();

    void onCancel();
}
