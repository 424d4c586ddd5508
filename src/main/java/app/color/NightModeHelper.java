/*
 * Shows a one-time banner at the bottom of an activity offering to open the reader settings, and
 * tells whether the local clock is in night hours. The banner is skipped when automatic night
 * switching is on, and a counter kept in SPHelperTemp limits how often it appears. The banner is a
 * view added straight to the activity's WindowManager, so nothing removes it for free. Three paths
 * can remove it: a five-second timer on the application handler, the activity being destroyed, or
 * a tap on the action text. Each path cancels the others where it can, so the view is removed only
 * once.
 */
package app.color;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.Calendar;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

public class NightModeHelper {

    /**
     * Key under which SPHelperTemp stores how many times the banner has been shown. Its value is
     * compared with NIGHT_SNACKBAR_COUNT.
     */
    public static final String NIGHT_MODE_SNACKBAR_KEY = "night_mode_snackbar_key";
    // 进入夜间模式的snackbar弹框只显示一次
    public static final int NIGHT_SNACKBAR_COUNT = 1;

    public static boolean mAutoNightIsValid = true;

    public static void refreshActivityNight() {
    }

    public static void showNightSnackbar(Activity activity) {
        if (activity == null) {
            return;
        }
        //使用自动切换功能时不显示弹窗
        if (ConfigMgr.getInstance().getGeneralConfig().mAutoNightSwitch) {
            return;
        }
        // The count is saved before the banner is built. With the limit of 1, the first call
        // stores 1 and shows the banner, and every later call reads 1 and returns.
        int snackbarShowCount = SPHelperTemp.getInstance().getInt(NIGHT_MODE_SNACKBAR_KEY, 0);
        if (snackbarShowCount < NIGHT_SNACKBAR_COUNT) {
            SPHelperTemp.getInstance().setInt(NIGHT_MODE_SNACKBAR_KEY, ++snackbarShowCount);
        } else {
            return;
        }

        // The views are built with the application context. The text colour comes from the
        // activity's resources.
        final RelativeLayout mRootView = new RelativeLayout(APP.getAppContext());
        mRootView.setBackgroundColor(0xff888888);

        final TextView snackbar_text = new TextView(APP.getAppContext());
        snackbar_text.setGravity(Gravity.CENTER);
        snackbar_text.setText(APP.getString(R.string.night_snackbar_message));
        snackbar_text.setTextSize(16);
        snackbar_text.setTextColor(activity.getResources().getColor(R.color.color_dark_text_primary));
        // Both texts sit in a 50dp-high row, centred vertically. The message is anchored left with
        // a 20dp margin and the action is anchored right with a 20dp margin.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Util.dipToPixel(APP.getAppContext(), 50));
        rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl.addRule(RelativeLayout.CENTER_VERTICAL);
        rl.leftMargin = Util.dipToPixel(APP.getAppContext(), 20);

        mRootView.addView(snackbar_text, rl);

        final TextView actionText = new TextView(APP.getAppContext());
        actionText.setGravity(Gravity.CENTER);
        actionText.setText(APP.getString(R.string.night_snackbar_action));
        actionText.setTextSize(COMPLEX_UNIT_SP, 16);
        actionText.setTextColor(0xff0000ff);
        RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Util.dipToPixel(APP.getAppContext(), 50));
        rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl1.addRule(RelativeLayout.CENTER_VERTICAL);
        rl1.rightMargin = Util.dipToPixel(APP.getAppContext(), 20);

        mRootView.addView(actionText, rl1);

        // The banner gets its own window of the activity's application type. FLAG_NOT_FOCUSABLE
        // keeps key input with the activity's own window while the banner shows.
        final WindowManager mWm = activity.getWindowManager();
        final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
        mParams.gravity = Gravity.BOTTOM;
        mParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.windowAnimations = R.style.autoNightAnim;
        mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mParams.alpha = 1;
        mWm.addView(mRootView, mParams);

        //五秒钟后隐藏此弹框
        final Runnable dismissRun = new Runnable() {
            @Override
            public void run() {
                // The token check skips removal when the view is no longer attached.
                // WindowManager.removeView throws on a view it does not hold.
                if (mRootView.getWindowToken() != null) {
                    mWm.removeView(mRootView);
                }
            }
        };
        // The shared application handler outlives the activity, so the destroy and click paths
        // must remove this runnable themselves.
        IreaderApplication.getInstance().getHandler().postDelayed(dismissRun, 5000);

        // Callbacks registered on the Application receive events for every activity, which is why
        // onActivityDestroyed filters for the one that owns the banner.
        final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle b) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a != activity) {
                    return;
                }
                // The pending dismiss is cancelled first so it cannot run after teardown. The view
                // is then detached synchronously, and the callback unregisters itself so the
                // Application stops holding it.
                IreaderApplication.getInstance().getHandler().removeCallbacks(dismissRun);
                if (mRootView.getWindowToken() != null) {
                    mWm.removeViewImmediate(mRootView);
                }
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);

        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the timer and unregistering the callback before removing the view
                // stops either from trying to remove it again. The settings screen is then opened
                // with setting_type "default".
                IreaderApplication.getInstance().getHandler().removeCallbacks(dismissRun);
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                mWm.removeView(mRootView);
                Intent intent = new Intent(activity, ActivityReaderSetting.class);
                intent.putExtra("setting_type", "default");
                activity.startActivity(intent);
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    /**
     * Uses the device's default time zone. The night range wraps midnight: hour 23 or 3 returns
     * true, while hour 7 or 21 returns false.
     */
    public static boolean isNightTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        LOG.I("isNightTime", "isNightTime hour:" + hour);
        return hour >= 22 || hour < 7;
    }
}
