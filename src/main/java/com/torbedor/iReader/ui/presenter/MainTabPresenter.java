/*
 * Presenter for the main tab fragment. It keeps the sign controller in step with account switches
 * and loads the search keywords into a static list shared across the app. onCreate registers an
 * account-change callback on the global Account, and onDestroy removes it, so the callback is
 * active only between those two calls. loadSearchKeys sends a request only while APP.mSearchKeys
 * is null. Its response handler rebuilds that list from body.keywords and then asks the view to
 * refresh, so later calls skip the request.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainTabPresenter extends FragmentPresenter<MainTabFragment> {

    public MainTabPresenter(MainTabFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Pairs with the removal in onDestroy, so the global Account stops holding this
        // presenter's callback once the fragment is destroyed.
        Account.getInstance().addGlobalAccountChangeCallback(accountChangeCallback);
    }

    @Override
    public void onDestroy() {
        Account.getInstance().removeGlobalAccountChangeCallback(accountChangeCallback);
        super.onDestroy();
    }

    /**
     * Kept in a field so that the same instance is passed to both the add call and the remove call
     * on Account.
     */
    private IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            // Nothing is done before a switch; both hooks return false.
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldUserName, String newUserName) {
            if (!isViewAttached()) {
            }
            // Another user: the shelf's sign block fetches that user's sign state, digests and calendar.
            SignController.getInstance().onChangeAccount();
            return false;
        }
    };

    public void loadSearchKeys(){
        // Null means the keywords have not been loaded. Once the list is created it stays
        // non-null, even when it is empty, so no further request is made.
        if (APP.mSearchKeys == null) {
            HttpChannel httpChannel = new HttpChannel();
            httpChannel.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(BaseHttpRequest httpResult, int type, Object obj) {
                    switch (type) {
                        // Only EVENT_ON_FINISH_STRING with a String payload is parsed. Every other
                        // event is ignored.
                        case HttpConstants.EVENT_ON_FINISH_STRING: {
                            if (obj != null && obj instanceof String) {
                                try {
                                    JSONObject json = new JSONObject((String) obj);
                                    json = json.optJSONObject("body");
                                    JSONArray array = json.optJSONArray("keywords");
                                    // A fresh list replaces any earlier one before filling. An
                                    // absent or empty keywords array leaves it empty but non-null.
                                    APP.mSearchKeys = new ArrayList<>();
                                    if (array != null && array.length() > 0) {
                                        for (int i = 0; i < array.length(); i++) {
                                            String key = array.optString(i);
                                            // Blank entries are dropped, e.g. ["a", "", "b"]
                                            // yields [a, b].
                                            if (!TextUtils.isEmpty(key)) {
                                                APP.mSearchKeys.add(key);
                                            }

                                        }
                                    }
                                    // Called with no arguments after the shared list has been
                                    // rebuilt.
                                    getView().refreshSearchKey();
                                } catch (Exception e) {
                                    // Failures are only logged. If one happens before the list is
                                    // created, mSearchKeys stays null and a later call sends the
                                    // request again.
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                    }
                }
            });
            // The keyword endpoint gets the app's URL parameters appended before the string
            // request is issued. The reply comes back through the listener above.
            httpChannel.getUrlString(URL.appendURLParam(URL.URL_GET_SEARCH_KEYS));
        }
    }
}
