/*
 * Loads the discover page data over HTTP, parses it into DiscoverItems and binds it to
 * DiscoverFragment on the UI thread. A cached copy, when the channel offers one, goes through
 * isCacheAvailable first and can fill the view before the network reply arrives. The requesting
 * and dataFetched flags make bindData a no-op while a request is running or after a network load
 * has succeeded. An account change clears dataFetched and empties the view, so the next onResume
 * or tab message loads the data again. Per-item red points are tracked by storing the last clicked
 * focus id in SPHelper.
 */
package com.torbedor.iReader.ui.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.discover.DiscoverItems;
import com.torbedor.iReader.discover.DiscoverUrls;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.DiscoverFragment;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpCacheAvailableListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.util.Map;

import org.json.JSONException;

public class DiscoverPresenter extends FragmentPresenter<DiscoverFragment>
implements HttpCacheAvailableListener, HttpEventListener{

    public static final String TAG = "DiscoverPresenter";
    private HttpChannel httpChannel;
    private Activity activity;
    /**
     * True from the start of a request in bindData until onHttpEvent sees an error or a finished
     * string, which blocks overlapping requests.
     */
    private boolean requesting;
    private DiscoverItems discoverData;
    /**
     * Set only by a parsed network response, even one with an empty list; cleared only by an
     * account change.
     */
    private boolean dataFetched;

    private IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String paramString1, String paramString2) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldAccount, String newAccount) {
            // Clearing the flag lets the next bindData refetch for the new account; the view is
            // emptied on the UI thread so the old account's items stop showing.
            dataFetched = false;
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isViewAttached()) {
                        bindEmptyView();
                    }
                }
            });
            return false;
        }
    };


    public DiscoverPresenter(DiscoverFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        activity = getView().getActivity();
        Account.getInstance().addGlobalAccountChangeCallback(accountChangeCallback);
    }

    @Override
    public void onDestroy() {
        Account.getInstance().removeGlobalAccountChangeCallback(accountChangeCallback);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View v, Bundle bundle) {
        // The empty list gives the fragment something to show until the request finishes.
        bindEmptyView();
        bindData();
    }

    private void bindEmptyView() {
        getView().bindView(new DiscoverItems());
    }

    @Override
    public void onResume() {
        // After a successful network load this does nothing, so resuming refetches only after an
        // account change or after a load that failed or came only from cache.
        bindData();
        TaskMgr.getInstance().uploadTasks();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
        // scroll the discover page back to the top and reload it
        case 910030:
            // With no view attached, result stays false and the message goes to the superclass
            // instead.
            if(isViewAttached()) {
                getView().scrollToTop();
                // Reload happens only if data has not been fetched yet; otherwise the tab press
                // just scrolls to the top.
                bindData();
                result = true;
                Map<String, String> eventMap = new ArrayMap<>();
                eventMap.put("page_type", "tab_bar");
                eventMap.put("cli_res_type", "fn_tab");
                eventMap.put("cli_res_id", "2");
                eventMap.put("act_type", "top");
                BEvent.clickEvent(eventMap, true, null);
            }
            break;
        default:
            break;
        }
        if(!result) {
            result = super.handleMessage(msg);
        }
        return result;
    }

    public void onItemClick(LineItemData itemData) {
        // Items without a URL do nothing, and their red point stays as it is.
        if(!TextUtils.isEmpty(itemData.url)) {
            jumpWebPage(Util.pinUrlParam(itemData.url,"pca=discovery"));
            if(itemData.focus.isShow) {
                // Storing the focus id makes hasShowRedPoint return false for this focus until the
                // server sends a different id.
                SPHelper.getInstance().setInt(getRedPointFocusKey(itemData), itemData.focus.id);
            }
        }
    }

    public void jumpWebPage(String url) {
        UrlRouter.startActivityOrFragment(activity, URL.appendURLParamNoSign(url), null);
    }

    public boolean hasShowRedPoint(String focusKey, LineItemData.FocusInfo focusInfo) {
        // Example: focus id 5 with nothing stored reads the default 0, so the point shows; after a
        // click 5 is stored and it hides; a new id 6 shows it again.
        return focusInfo.isShow && SPHelper.getInstance().getInt(focusKey, 0) != focusInfo.id;
    }

    public String getRedPointFocusKey(LineItemData itemData) {
        // One key per item id, e.g. id 12 gives "discover_red_point_12".
        return "discover_red_point_" + itemData.id;
    }

    public void bindData() {
        if(dataFetched || requesting) {
            return;
        }
        requesting = true;
        // A fresh channel for each request, with this presenter receiving both the HTTP events and
        // the cache check.
        httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(this);
        httpChannel.setOnHttpCacheAvailableListener(this);
        httpChannel.getUrlString(URL.appendURLParamNoSign(DiscoverUrls.URL_DATA),
                11, 1);
    }

    @Override
    public void onHttpEvent(BaseHttpRequest client, int event, Object msg) {
        // Only an error or a finished string clears requesting; other events leave the request
        // marked as running.
        switch (event) {
        case HttpConstants.EVENT_ON_ERROR:
            requesting = false;
            break;
        case HttpConstants.EVENT_ON_FINISH_STRING:
            requesting = false;
            String data = (String) msg;
            parseDiscoverData(data, false);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean isCacheAvailable(String data) {
        // The return value tells the channel whether the cache yielded a non-empty list.
        return parseDiscoverData(data, true);
    }

    // Only a network response marks the data as fetched; cached data is shown but refetched later.
    private boolean parseDiscoverData(String json,boolean isCache) {
        try {
            // discoverData is replaced even when the list is empty, but the view is rebound only
            // for a non-empty list.
            discoverData = new DiscoverItems(json);
            if(!isCache) {
                dataFetched = true;
            }

            if(discoverData.mList.size() != 0) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isViewAttached()) {
                            getView().bindView(discoverData);
                        }
                    }
                });
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JSONCodeException e) {
            e.printStackTrace();
            // Server error codes are shown as a toast only for network data; cache failures stay
            // silent.
            if(!isCache) {
                APP.showToast(e.getMessage());
            }
        }
        return false;
    }
}
