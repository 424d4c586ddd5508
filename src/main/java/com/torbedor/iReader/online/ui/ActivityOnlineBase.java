package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * Base of the store's windows: each shows one page (a plugin or app page, or else a WebFragment) made
 * from its intent. The app's messages go to the page on top (its order and pay results), a
 * downloaded book (message 110) opens in the reader, and the pages' photo requests go to the
 * page on top.
 */
public class ActivityOnlineBase extends ActivityBase {

    protected FrameLayout mContainer;
    /** A message is with the page on top; what it passes back is the activity's own. */
    private boolean mInPageDispatch;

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

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 110) {
            openBook(msg.getData());
            return true;
        }
        BaseFragment top = getCoverFragmentManager() == null ? null : getCoverFragmentManager().getTopFragment();
        if (mInPageDispatch || top == null) {
            return super.handleMessage(msg);
        }
        mInPageDispatch = true;
        try {
            return top.handleMessage(msg);
        } finally {
            mInPageDispatch = false;
        }
    }

    /** Opens a book the store has fetched, at the chapter given (0-based). */
    private void openBook(Bundle data) {
        String path = data == null ? null : data.getString("BookPathName");
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Intent intent = new Intent(this, Activity_BookBrowser_TXT.class);
        intent.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_FILE_PATH, path);
        if (data.containsKey("ChapID")) {
            intent.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_CHAP_INDEX, data.getInt("ChapID"));
        }
        intent.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_BOOK_ID, String.valueOf(data.getInt("BookId")));
        intent.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_FROM_WEB, data.getBoolean("FromWeb"));
        intent.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_ONLINE_READ, data.getBoolean("OnlineRead"));
        startActivity(intent);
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
