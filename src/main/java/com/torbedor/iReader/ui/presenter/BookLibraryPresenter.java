/*
 * Keeps the book library's channel view in step with account changes. onCreate registers the
 * presenter as a global account callback and onDestroy removes it. After a switch away from a
 * non-empty account, the callback resets and refetches channel data and flags the change. onResume
 * redraws the "channel_my" channels on the first resume or after such a change; handleMessage
 * handles scroll and data-update messages and passes others to the superclass.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;

import java.util.ArrayList;

public class BookLibraryPresenter extends FragmentPresenter<BookLibraryFragment> implements IAccountChangeCallback {

    /**
     * Set by the account callback and cleared by the next onResume redraw.
     */
    private boolean accountChanged;

    private boolean initialized;

    public BookLibraryPresenter(BookLibraryFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Account.getInstance().addGlobalAccountChangeCallback(this);
    }

    @Override
    public boolean onBeforeAccountChange(String oldName, String newName) {
        return false;
    }

    @Override
    public boolean onAfterAccountChange(String oldName, String newName) {
        // An empty old name, e.g. no account before, leaves channel data untouched.
        if (!TextUtils.isEmpty(oldName)) {
            ChannelManager.getInstance().resetData();
            ChannelManager.getInstance().fetchChannelData(null);
            accountChanged = true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(accountChanged || !initialized){
            // Draws from ChannelManager's current data, which may still be fetching after an
            // account change; message 910041 redraws again.
            getView().updateChannelView((ArrayList) ChannelManager.getInstance().getFinalData().get("channel_my"), ChannelManager.getInstance().getPreferenceIndex(), true);
            accountChanged = false;
            initialized = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Account.getInstance().removeGlobalAccountChangeCallback(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case 910030: // 频道滚动到顶部
                if (isViewAttached()) {
                    getView().scrollToTop();
                }
                break;
            case 910041: // 频道数据更新
                if (isViewAttached()) {
                    getView().updateChannelView((ArrayList) ChannelManager.getInstance().getFinalData().get("channel_my"), ChannelManager.getInstance().getPreferenceIndex(), true);
                }
                break;
            default:
                handled = false;
                break;
        }
        // Only unrecognised messages reach the superclass.
        if(!handled){
            handled = super.handleMessage(msg);
        }
        return handled;
    }

}
