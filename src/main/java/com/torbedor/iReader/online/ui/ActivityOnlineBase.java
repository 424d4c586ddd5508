package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * Base of the store's windows: each shows one page (a plugin or app page, or else a WebFragment) made
 * from its intent. The app's messages go to the page on top (its order and pay results, a
 * downloaded book that opens in the reader), and so do the pages' photo requests.
 */
public class ActivityOnlineBase extends ActivityBase {

    protected FrameLayout mContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContainer = new FrameLayout(this);
        setContentView(mContainer);
        BaseFragment fragment = createFragment(getIntent());
        if (fragment != null) {
            getCoverFragmentManager().startFragment(fragment, mContainer);
        }
    }

    /**
     * The page for an intent: its extras become the page's arguments, with the address under
     * "url". Null when there is no address.
     */
    protected BaseFragment createFragment(Intent intent) {
        if (intent == null) {
            return null;
        }
        Bundle bundle = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
        String url = bundle.getString(WebFragment.WEB_URL);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        BaseFragment fragment = UrlRouter.getFragment(url, bundle);
        return fragment != null ? fragment : WebFragment.newInstance(bundle);
    }

    public void showDialog(String uploadUrl) {
        showDialog(uploadUrl, 0);
    }

    /**
     * Asks the page on top to show the photo choice (camera, album) for an upload.
     */
    public void showDialog(String uploadUrl, int position) {
        BaseFragment top = getCoverFragmentManager().getTopFragment();
        if (top == null || top.getHandler() == null) {
            return;
        }
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("uploadUrl", uploadUrl);
        bundle.putInt("position", position);
        msg.what = 910028;
        msg.setData(bundle);
        top.getHandler().sendMessage(msg);
    }
}
