/*
 * Ties the Wi-Fi send list screen to WifiSendManager. onCreate registers a receiver for the
 * sending broadcasts, and onViewCreated fills the list from the manager's current queue. Later
 * changes arrive as broadcasts that the receiver forwards to the fragment. Clicks go straight to
 * the manager, and onDestroy unregisters the receiver, so onCreate must have run before it.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;

import java.util.List;

import app.wifi.WifiSendManager;

/**
 * Presenter of the Wi-Fi send list: shows WifiSendManager's queue and follows its broadcasts.
 */
public class WifiSendPresenter extends FragmentPresenter<WifiSendlistFragment> {

    private WifiSendReceiver mReceiver;

    public WifiSendPresenter(WifiSendlistFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mReceiver = new WifiSendReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_WIFI_SENDING_PROGRESS");
        filter.addAction("ACTION_WIFI_SENDING_STATUS");
        filter.addAction("ACTION_WIFI_SENDING_DATACHANGED");
        filter.addAction("ACTION_WIFI_SENDING_LAST_FAIL");
        filter.addAction("ACTION_CLOSE");
        ActionManager.registerBroadcastReceiver(mReceiver, filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the queue as it stands now; the receiver keeps it current from here on.
        getView().notifyDataSetChanged(WifiSendManager.getInstance().getUploadBooks());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(mReceiver);
    }

    public void onClickClear() {
        WifiSendManager.getInstance().clearUploadBooks();
    }

    public void onClickCancel(FileIndexItem item) {
        WifiSendManager.getInstance().cancelUploadBooks(item);
    }

    public void onClickKnowFail() {
        // ACTION_CLOSE is one of the actions this presenter's own receiver listens for, so the
        // broadcast comes back to it and calls finish on the fragment.
        ActionManager.sendBroadcast(new Intent("ACTION_CLOSE"));
    }

    private class WifiSendReceiver extends ActionObservable.ActionReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can still arrive after the view has gone; they are dropped then.
            if (!isViewAttached()) {
                return;
            }
            // Progress and status update one item, data-changed replaces the whole list, last-fail
            // shows the msg extra in a dialog, and close ends the screen.
            switch (intent.getAction()) {
                case "ACTION_WIFI_SENDING_PROGRESS":
                    getView().updateProgress((FileIndexItem) intent.getSerializableExtra("item"));
                    break;
                case "ACTION_WIFI_SENDING_STATUS":
                    getView().updateStatus((FileIndexItem) intent.getSerializableExtra("item"));
                    break;
                case "ACTION_WIFI_SENDING_DATACHANGED":
                    // The list extra is cast unchecked to a list of FileIndexItem.
                    getView().notifyDataSetChanged((List<FileIndexItem>) intent.getSerializableExtra("list"));
                    break;
                case "ACTION_WIFI_SENDING_LAST_FAIL":
                    getView().showUploadFailDialog(intent.getStringExtra("msg"));
                    break;
                case "ACTION_CLOSE":
                    getView().finish();
                    break;
                default:
                    break;
            }
        }
    }
}
