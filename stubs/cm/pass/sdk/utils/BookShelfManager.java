// Part of the operator sign-in SDK's stand-in: its sign-in never succeeds, so no sign-in is saved and none is found.
package cm.pass.sdk.utils;

import android.content.Context;

import cm.pass.sdk.bean.LoginInfo;

public class BookShelfManager {

    private static final BookShelfManager INSTANCE = new BookShelfManager();

    public static BookShelfManager getInstance(Context context) {
        return INSTANCE;
    }

    public void saveLoginInfo(String accessToken, String uniqueId, String mobileNumber, String expiresIn,
            String refreshToken, String loginType) {
    }

    /** Not signed in. */
    public LoginInfo getLoginInfo() {
        return null;
    }

    /** Not signed in. */
    public LoginInfo getSilentLoginInfo() {
        return null;
    }
}
