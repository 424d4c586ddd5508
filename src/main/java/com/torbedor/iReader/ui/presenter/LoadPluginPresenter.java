/*
 * Shows a loading screen while a plugin is downloaded and installed, then opens the plugin's entry
 * page in its place. The URL, plugin id and version come from the fragment arguments, and
 * PluginInstallManager is asked for the plugin info on creation and on every resume. Plugin
 * broadcasts for the matching id come back through actionReceiver on the fragment's handler. They
 * update the progress text or, after installation, start the target activity or fragment once.
 * Failures fall back to a web page where a URL allows it, or report the action to the view. The
 * receiver is registered in onActivityCreated and unregistered in onDestroy.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.plugin.dync.PluginEnter;
import com.torbedor.iReader.plugin.dync.PluginInstallManager;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.LoadPluginActivity;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public class LoadPluginPresenter extends FragmentPresenter<LoadPluginFragment> {


    /**
     * Argument keys; PLUGIN_ID and PLUGIN_ACTION_SUCCESS are also read from broadcast extras.
     */
    public static final String URL = "url";

    public static final String PLUGIN_ID = "pluginId";

    public static final String PLUGIN_VERSION = "pluginVersion";

    public static final String PLUGIN_ACTION_SUCCESS = "actionSuccess";

    private String url;

    private String pluginId;

    private double pluginVersion;

    /**
     * Set once an entry page is opened, so repeated install broadcasts do not open it again.
     */
    private boolean pluginEntered;

    public LoadPluginPresenter(LoadPluginFragment view) {
        super(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_plugin_download");
        intentFilter.addAction("action_plugin_install");
        intentFilter.addAction("action_plugin_info");
        // Registering before the info request below means its download and install broadcasts
        // reach the receiver.
        ActionManager.registerBroadcastReceiver(actionReceiver, intentFilter);
        if (mView.getArguments() != null) {
            url = mView.getArguments().getString(URL);
            pluginId = mView.getArguments().getString(PLUGIN_ID);
            pluginVersion = mView.getArguments().getDouble(PLUGIN_VERSION);
        }

        // Without a plugin id the loader closes itself: by finishing LoadPluginActivity, or by
        // removing the fragment from its cover manager.
        if (StringChecks.isEmpty(pluginId)) {
            if (mView.getActivity() instanceof LoadPluginActivity) {
                mView.getActivity().finish();
            } else {
                if (mView.getCoverFragmentManager() != null) {
                    mView.getCoverFragmentManager().finishFragment(mView);
                }
            }
        }

        // "isload" defaults to true, so the request here is skipped only when the argument is
        // explicitly false.
        if (mView.getArguments().getBoolean("isload", true)) {
            PluginInstallManager.getInstance().downloadPluginInfo(pluginId, pluginVersion, false);
        }

        // Shows the current progress at once, without waiting for the first download broadcast.
        mView.updateProgress(String.valueOf(PluginInstallManager.getInstance().getDownloadProgress(pluginId)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requested again on every resume, so returning to the screen retries the plugin info.
        PluginInstallManager.getInstance().downloadPluginInfo(pluginId, pluginVersion, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(actionReceiver);
    }

    private ActionObservable.ActionReceiver actionReceiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Only broadcasts whose plugin id matches, ignoring case, are handled; the work is
            // posted to the fragment's handler.
            if (intent.getExtras() != null) {
                String installPluginId = intent.getExtras().getString(PLUGIN_ID);
                if (installPluginId.equalsIgnoreCase(pluginId)) {

                    mView.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (mView != null) {
                                // A missing success extra counts as success; only an explicit
                                // false goes to handlePluginIntent.
                                if (!intent.getBooleanExtra(PLUGIN_ACTION_SUCCESS, true)) {
                                    handlePluginIntent(intent);
                                } else if ("action_plugin_download".equalsIgnoreCase(intent.getAction())) {
                                    // A download broadcast only refreshes the progress text.
                                    mView.updateProgress(String.valueOf(PluginInstallManager.getInstance().getDownloadProgress(pluginId)));
                                } else if ("action_plugin_install".equalsIgnoreCase(intent.getAction()) && !pluginEntered) {
                                    PluginEnter pluginEnter = UrlRouter.getPluginEnter(url, mView.getArguments());
                                    if (pluginEnter != null && mView != null) {
                                        // Enter type 1 opens an activity; the target is skipped
                                        // when it is LoadPluginActivity itself, since that would
                                        // reopen this loading screen.
                                        if (1 == pluginEnter.mEnterType
                                                && pluginEnter.mEnterClass != LoadPluginActivity.class) {
                                            mView.startActivity(pluginEnter.makeIntent(mView.getActivity()));
                                            mView.getActivity().overridePendingTransition(0, 0);
                                            // The loader closes 400 ms after the target starts:
                                            // the host activity finishes, or the fragment is
                                            // removed without animation.
                                            mView.getHandler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mView != null) {
                                                        if (mView.getActivity() instanceof LoadPluginActivity) {
                                                            mView.getActivity().finish();
                                                        } else {
                                                            mView.finishWithoutAnimation();
                                                        }
                                                    }
                                                }
                                            }, 400);
                                            pluginEntered = true;
                                        } else if (2 == pluginEnter.mEnterType
                                                && pluginEnter.mEnterClass != LoadPluginFragment.class) {
                                            // Enter type 2 replaces this fragment with the
                                            // plugin's fragment and carries over the request code;
                                            // a null fragment is reported through
                                            // enterPluginError.
                                            BaseFragment fragment = pluginEnter.makeFragment();
                                            if (fragment != null) {
                                                fragment.setRequestCode(mView.getRequestCode());
                                                mView.getCoverFragmentManager().replaceFragment((BaseFragment) mView, fragment);
                                            } else {
                                                PluginInstallManager.getInstance().enterPluginError(pluginId);
                                            }
                                            // Set even when the fragment could not be made. For
                                            // any other enter type nothing opens and the flag
                                            // stays false.
                                            pluginEntered = true;
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    // Falls back to the web page when the plugin is missing or failed to install; otherwise reports the error.
    private void handlePluginIntent(Intent intent) {
        String action = intent.getAction();
        // Reads as (info with "noPlugin" true) or any install failure; other failures go straight
        // to onError.
        if ("action_plugin_info".equalsIgnoreCase(action)
                && intent.getBooleanExtra("noPlugin", false)
                || "action_plugin_install".equalsIgnoreCase(action)) {
            if (!StringChecks.isEmpty(url)) {
                // Inside LoadPluginActivity the URL opens in ActivityOnline with the same URL
                // extra, and the loader finishes without a transition.
                if (mView.getActivity() instanceof LoadPluginActivity) {
                    Intent it = new Intent(mView.getActivity(), ActivityOnline.class);
                    it.putExtra(URL, url);
                    mView.startActivity(it);
                    Util.overridePendingTransition(mView.getActivity(), 0, 0);
                    mView.getActivity().finish();
                    return;
                } else {
                    // As a fragment, only URLs beginning with "http" in any case are replaced by a
                    // WebFragment built from the same arguments.
                    if (mView.getCoverFragmentManager() != null
                            && url.toLowerCase().startsWith("http")) {
                        mView.getCoverFragmentManager().replaceFragment(mView, WebFragment.newInstance(mView.getArguments()));
                        return;
                    }
                }
            }
        }
        // Reached for other actions, an empty URL, or when no web fallback applies.
        mView.onError(action);
    }


    public void downloadPlugin(String action) {
        // Retries only the info and download steps; install failures are not retried here.
        if ("action_plugin_info".equalsIgnoreCase(action)
                || "action_plugin_download".equalsIgnoreCase(action)
                ) {
            PluginInstallManager.getInstance().downloadPluginInfo(pluginId, pluginVersion, false);
        }
    }
}
