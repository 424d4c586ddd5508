/*
 * Launches online pages. Each method returns if it has no activity, whether that activity was
 * passed in or came from APP.getCurrActivity(). It then calls APP.clearBookStatus() and starts
 * either ActivityOnline with request code 4099, or ActivityWeb/ActivityWebNoTitle with request
 * code 24576. The url and any navigation, title-button or back-behaviour extras travel on the
 * Intent. Variants that wrap the launch in runOnUiThread can be called from a background thread.
 * startOnlineURLnew also routes page: and plugin: urls through UrlRouter instead of an Intent.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vellelor.iReader.ui.activity.ShowAdActivity;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.ActivityWebNoTitle;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.tools.Util;

public class OnlineUrlLauncher {

    public static final String IS_ONLINE = "isOnline";
    /**
     * Passed as naviIndex by startUrl, so pages opened that way always carry -1 rather than an
     * index chosen by the caller.
     */
    public static final int NAVI_HIDE_BOTTOM_BAR = -1;

    public OnlineUrlLauncher() {
    }

    public final static void startURL(String url) {

        // Delegates with an empty rightStr, so the rightStr extra is always present.
        startURL(url, "");
    }

    public final static void startURL(String url, String rightStr) {

        // The launching activity comes from APP rather than from a parameter. When no activity is
        // current, the call is dropped without any error.
        Activity act = APP.getCurrActivity();

        if (act == null) {
            return;
        }

        APP.clearBookStatus();

        Intent it = new Intent(act, ActivityOnline.class);
        it.putExtra("url", url);
        it.putExtra("rightStr", rightStr);

        // Request code 4099 is shared by every ActivityOnline launch in this class, so results
        // from these entries cannot be told apart by code alone.
        act.startActivityForResult(it, 4099);
        Util.setStartActivitTransition(act);
    }

    public final static void startURL(String url, int naviIndex, String rightStr) {

        Activity act = APP.getCurrActivity();
        if (act == null) {
            return;
        }

        APP.clearBookStatus();

        Intent it = new Intent(act, ActivityOnline.class);
        it.putExtra("url", url);
        it.putExtra("naviIndex", naviIndex);
        it.putExtra("rightStr", rightStr);

        act.startActivityForResult(it, 4099);
        Util.setStartActivitTransition(act);
    }

    public final static void startOnlineURL(Activity act, String url, String rightStr) {

        if (act == null) {
            return;
        }

        APP.clearBookStatus();

        Intent it = new Intent(act, ActivityOnline.class);
        it.putExtra("url", url);
        it.putExtra("rightStr", rightStr);

        act.startActivityForResult(it, 4099);
        Util.setStartActivitTransition(act);
    }

    /**
     * 联网启动Activity的时候，可以设置返回行为
     * @param activity
     * @param url
     * @param backAction
     */
    public final static void startOnlineURLWithBackAction(Activity activity, String url, int naviIndex, int backAction) {

        if (activity == null) {
            return;
        }
        APP.clearBookStatus();

        Intent it = new Intent(activity, ActivityOnline.class);
        it.putExtra("url", url);
        it.putExtra("naviIndex", naviIndex);
        // backAction is passed exactly as given, and this variant sets no rightStr extra.
        it.putExtra("backAction", backAction);
        activity.startActivityForResult(it, 4099);
        Util.setStartActivitTransition(activity);
    }

    public final static void startOnlineURLWith(Activity activity, String url) {

        if (activity == null) {
            return;
        }
        APP.clearBookStatus();

        Intent it = new Intent(activity, ActivityOnline.class);
        it.putExtra("url", url);
        activity.startActivityForResult(it, 4099);
        Util.setStartActivitTransition(activity);
    }

    public final static void startOnlineURL(final Activity act, final String url, final boolean haveDownloadManager) {

        if (act == null) {
            return;
        }

        APP.clearBookStatus();
        // The Intent is built and started inside the Runnable, on the UI thread. The null check
        // and clearBookStatus run beforehand on the calling thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent it = new Intent(act, ActivityWeb.class);
                it.putExtra("url", url);
                it.putExtra("haveDownloadManager", haveDownloadManager);
                act.startActivityForResult(it, 24576);
                Util.setStartActivitTransition(act);
            }
        });
    }

    public final static void startOnlineURL(final Activity act, final String url, final boolean haveDownloadManager,
            final boolean loadImmediate) {

        if (act == null) {
            return;
        }

        APP.clearBookStatus();
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent it = new Intent(act, ActivityWeb.class);
                it.putExtra("url", url);
                it.putExtra("haveDownloadManager", haveDownloadManager);
                // Only this overload sets the immediate extra; the three-argument form leaves it
                // off.
                it.putExtra("immediate", loadImmediate);

                act.startActivityForResult(it, 24576);
                Util.setStartActivitTransition(act);
            }
        });

    }

    public final static void startOnlineURLnew(final Activity act, final String url, final boolean needStartBookshelf,
            final boolean isShowBottomTab, final int naviIndex) {

        if (act == null) {
            return;
        }

        APP.clearBookStatus();
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null url fails both prefix tests and falls through to the ActivityWeb branch.
                // For example, page:CloudFragment goes to UrlRouter together with a Bundle, while
                // any url without those prefixes opens ActivityWeb.
                if (url != null && (url.startsWith("page:") || url.startsWith("plugin:"))) {
                    Bundle bundle = new Bundle();
                    // The Bundle key is startShelef, while the Intent branch uses
                    // needStartBookShelf. Receivers read each key as spelled, so keep both
                    // spellings when editing.
                    bundle.putBoolean("startShelef", needStartBookshelf);
                    if (act instanceof ShowAdActivity) {
                        // When started from ShowAdActivity, the route is started for a result with
                        // request code -1 and a true flag, and then the push_left_in/anim_none
                        // pair is applied. Other activities use the plain route with no explicit
                        // transition.
                        UrlRouter.startActivityOrFragmentForResult(act, url, bundle, -1, true);

                        Util.overridePendingTransition(act, R.anim.push_left_in, R.anim.anim_none);
                    } else {
                        UrlRouter.startActivityOrFragment(act, url, bundle);
                    }
                } else {
                    Intent it = new Intent(act, ActivityWeb.class);
                    it.putExtra("url", url);
                    it.putExtra("needStartBookShelf", needStartBookshelf);
                    act.startActivity(it);
                    Util.setStartActivitTransition(act);
                }
            }
        });
    }

    public final static void startOnlineURLFull(final Activity act, final String url) {

        if (act == null) {
            return;
        }

        APP.clearBookStatus();
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent it = new Intent();
                it.setClass(act, ActivityWebNoTitle.class);
                // This is the only method here that passes the url through URL.appendURLParam
                // before putting it on the Intent.
                it.putExtra("url", URL.appendURLParam(url));
                act.startActivityForResult(it, 24576);
                Util.setStartActivitTransition(act);

            }
        });
    }

    public final static void startUrl(final String url, boolean closeback) {

        // Uses the defaults: backfrom false, from empty, and the standard start transition.
        startUrl(url, closeback, false, "", true);
    }

    public final static void startUrl(final String url, boolean closeback, boolean backfrom, String from,
            boolean isEnableTransition) {

        Activity act = APP.getCurrActivity();
        if (act == null) {
            return;
        }

        APP.clearBookStatus();

        Intent it = new Intent(act, ActivityOnline.class);
        it.putExtra("url", url);
        it.putExtra("naviIndex", OnlineUrlLauncher.NAVI_HIDE_BOTTOM_BAR);
        it.putExtra("rightStr", "");
        it.putExtra("closeback", closeback);
        it.putExtra("backfrom", backfrom);
        it.putExtra("from", from);

        act.startActivityForResult(it, 4099);

        // When transitions are disabled, 0 is passed for both animation resources instead of the
        // standard start transition being applied.
        if (isEnableTransition) {
            Util.setStartActivitTransition(act);
        } else {
            Util.overridePendingTransition(act, 0, 0);
        }
    }
}
