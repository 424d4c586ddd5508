// Part of the operator sign-in SDK's stand-in: finds the SDK's resources by name in the app's package.
package cm.pass.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ResourceUtils {

    public static int getLayout(Context context, String name) {
        return getLayoutId(context, name);
    }

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getDrawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static AppInfo getAppInfo(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return new AppInfo(String.valueOf(context.getPackageManager().getApplicationLabel(info)));
    }

    /** What the login screen shows of the app. */
    public static class AppInfo {
        private final String appName;

        AppInfo(String appName) {
            this.appName = appName;
        }

        public String getAppName() {
            return appName;
        }
    }
}
