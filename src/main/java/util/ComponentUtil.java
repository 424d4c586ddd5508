package util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.torbedor.nocket.service.NocketService;

/**
 * Switches the push service on or off as a component, so the system does not restart it while
 * push is off.
 */
public class ComponentUtil {

    /**
     * @param state PackageManager.COMPONENT_ENABLED_STATE_ENABLED or _DISABLED
     */
    public static void setComponentEnabledSetting(Context context, int state) {
        if (context == null) {
            return;
        }
        try {
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, NocketService.class),
                    state, PackageManager.DONT_KILL_APP);
        } catch (Throwable e) {
            Logger.e(e);
        }
    }
}
