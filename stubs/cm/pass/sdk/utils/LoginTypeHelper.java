// Part of the operator sign-in SDK's stand-in: no operator sign-in can be had here, so the login type is always none ("-1").
package cm.pass.sdk.utils;

import android.content.Context;
import android.content.Intent;

public class LoginTypeHelper {

    public static String getLoginType(Context context) {
        return "-1";
    }

    /** The number without spaces, dashes or the +86 country prefix. */
    public static String formatMobileNumber(String number) {
        if (number == null) {
            return null;
        }
        String digits = number.replaceAll("[\\s-]", "");
        return digits.startsWith("+86") ? digits.substring(3) : digits;
    }

    /** Opens the SDK's login screen with what it shows and hands back. */
    public static void showLogin(Context context, String loginType, String appId, String appKey, String accessToken,
            String uniqueId, String account, String passId) {
        Intent intent = new Intent().setClassName(context, "cm.pass.sdk.activity.AuthActivity");
        intent.putExtra("loginType", loginType);
        intent.putExtra("appId", appId);
        intent.putExtra("appKey", appKey);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("uniqueid", uniqueId);
        intent.putExtra("account", account);
        intent.putExtra("passId", passId);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
