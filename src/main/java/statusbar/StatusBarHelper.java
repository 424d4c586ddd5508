package statusbar;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Dark or light status bar icons. Where the system can't switch the icons to dark, white icons
 * would vanish on the app's light bars, so a dark cover is drawn behind them instead.
 */
public class StatusBarHelper {

    /** 0: icons can't be switched; 3: the platform's light-status-bar flag (Android 6 and later) */
    public static int mCurrentStatusBarType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 3 : 0;

    private static final int COVER_COLOR = 0x33000000;

    public static boolean supportSetStatusBarMode() {
        return mCurrentStatusBarType > 0;
    }

    public static boolean needDrawStatusBarCover() {
        return !supportSetStatusBarMode();
    }

    /**
     * Dark icons when darkIcons is true, light ones otherwise.
     */
    public static void setStatusBarMode(Activity activity, boolean darkIcons) {
        if (activity == null || activity.getWindow() == null || !supportSetStatusBarMode()) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (darkIcons) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public static int getStatusBarCoverColor() {
        return needDrawStatusBarCover() ? COVER_COLOR : 0;
    }

    /**
     * The status bar colour over a bar of dayColor: dayColor itself, darkened by the cover where
     * one is needed.
     */
    public static int getStatusBarCoverColor(int dayColor) {
        if (!needDrawStatusBarCover()) {
            return dayColor;
        }
        int r = (dayColor >> 16 & 0xFF) * 4 / 5;
        int g = (dayColor >> 8 & 0xFF) * 4 / 5;
        int b = (dayColor & 0xFF) * 4 / 5;
        return (dayColor & 0xFF000000) | r << 16 | g << 8 | b;
    }
}
