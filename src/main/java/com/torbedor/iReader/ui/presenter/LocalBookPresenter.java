/*
 * Runs the local book list screen in one of two modes, chosen by the fragment arguments. In normal
 * mode the search uses the fixed local file filters. In wifi send mode WifiSendManager loads the
 * server's book list and supported types, uploads chosen books, and a WifiActionReceiver turns
 * send broadcasts into progress bars, dialogs and list refreshes. The manager and receiver exist
 * only in wifi mode and are released in onDestroy. Sort order is saved under a separate key for
 * each mode. Analytics events are sent for the directory page's show and click actions.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;
import app.book.FileExtFilters;
import app.wifi.WifiSendManager;

import java.util.ArrayList;
import java.util.List;

public class LocalBookPresenter extends FragmentPresenter<LocalBookFragment> {

    private WifiActionReceiver wifiActionReceiver;

    private WifiSendManager wifiSendManager;

    /**
     * Read once in onCreate; WifiSendManager and the receiver are created only when it is true.
     */
    private boolean wifiSendBook;

    private String serverUrl;

    /**
     * True between onResume and onPause; it decides whether a close request finishes with
     * animation.
     */
    private boolean resumed;

    /**
     * Once the server has exited, later last-failure broadcasts show no dialog, so the exit
     * message stays the only one.
     */
    private boolean serverExited;

    public LocalBookPresenter(LocalBookFragment view) {
        super(view);

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getView().getArguments();
        if (args != null) {
            // Missing arguments leave this false, which selects normal mode.
            wifiSendBook = args.getBoolean("IS_FROM_WIFISENDBOOK");
            serverUrl = args.getString("WIFI_SERVER_URL");
        }
        if (wifiSendBook) {
            wifiSendManager = WifiSendManager.getInstance();
            // The server URL is set before the first book list load, which uses it.
            wifiSendManager.setServerUrl(serverUrl);
            wifiSendManager.loadSeverBookList(new BookListCallback());
            ArrayMap<String, String> sparseArray = new ArrayMap<>();
            sparseArray.put("page_type", "directory");
            sparseArray.put("page_name", "文件目录");
            sparseArray.put("cli_res_type", "show");
            BEvent.showEvent(sparseArray, true, null);

            wifiActionReceiver = new WifiActionReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_WIFI_SENDING");
            intentFilter.addAction("ACTION_WIFI_SENDING_DATACHANGED");
            intentFilter.addAction("ACTION_WIFI_SENDING_LAST_FAIL");
            intentFilter.addAction("ACTION_WIFI_SERVER_EXIT");
            intentFilter.addAction("ACTION_CLOSE");
            intentFilter.addAction("ACTION_WIFI_SENDING_DUMPEPUB");
            intentFilter.setPriority(0);
            ActionManager.registerBroadcastReceiver(wifiActionReceiver, intentFilter);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (wifiSendBook) {
            // In wifi mode the search filters come from the server's supported types via
            // SupportTypeCallback; otherwise the fixed extension filters are used.
            wifiSendManager.loadServerSupportType(new SupportTypeCallback());
        } else {
            mView.initSearch(FileExtFilters.EXTFILTER);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    public void onClickKnowFail() {
        // The receiver here handles ACTION_CLOSE and closes the screen, but only in wifi mode,
        // where it is registered.
        ActionManager.sendBroadcast(new Intent("ACTION_CLOSE"));
    }

    public boolean isWifiSendbook() {
        return wifiSendBook;
    }

    /**
     * Ignored in normal mode; in wifi mode the local list is handed over, and the server state is
     * refreshed and the list redrawn on success.
     */
    public void updateLocalBooklist(List<FileIndexItem> list) {
        if (wifiSendBook) {
            wifiSendManager.setLocalBooklist(list);
            wifiSendManager.refreshBookInServer(new BookListCallback());
        }
    }

    /**
     * Depends on wifiSendManager, which only wifi mode creates; the click event is logged only
     * when bookInServer is true.
     */
    public void onClickSendBook(ArrayList<FileIndexItem> list, boolean bookInServer) {
        if (bookInServer) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "directory");
            map.put("page_name", "文件目录");
            map.put("cli_res_type", "upload");
            BEvent.clickEvent(map, true, null);
        }
        wifiSendManager.uploadBooks(list, bookInServer);
    }

    public void onClickNoSearchResult(String content) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("pos", "loadbk");
        BEvent.event("search", map);
        Bundle args = new Bundle();
        args.putString("keyWord", content);
        // The unmatched search text goes to the search plugin as "keyWord".
        PluginFactory.launchSearchPlugin(getView().getActivity(), args, 3);
    }

    public void onClickSendlist() {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "directory");
        map.put("page_name", "文件目录");
        map.put("cli_res_type", "upload_list");
        BEvent.clickEvent(map, true, null);
        UrlRouter.startActivityOrFragment(getView().getActivity(), UrlRouter.makePageUrl(WifiSendlistFragment.class.getSimpleName()), null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(wifiSendBook) {
            ActionManager.unregisterBroadcastReceiver(wifiActionReceiver);
            // The manager is destroyed after the receiver is removed, so no broadcast is handled
            // with a destroyed manager.
            wifiSendManager.destory();
        }
    }

    /**
     * Separate keys keep the wifi and normal sort orders apart; defSortType is returned when
     * nothing has been stored.
     */
    public int getSortType(int defSortType) {
        if (wifiSendBook) {
            return SPHelper.getInstance().getInt("fileSortTypeIndexWifi", defSortType);
        } else {
            return SPHelper.getInstance().getInt("fileSortTypeIndex", defSortType);
        }
    }

    public void setSortType(int sortType) {
        if (wifiSendBook) {
            SPHelper.getInstance().setInt("fileSortTypeIndexWifi", sortType);
        } else {
            SPHelper.getInstance().setInt("fileSortTypeIndex", sortType);
        }
    }

    private class BookListCallback implements WifiSendManager.ResultListener<Void> {

        @Override
        public void onSuccess(Void aVoid) {
            if (isViewAttached()) {
                // Shared by the first load and each refresh; failures are ignored.
                getView().notifyDataSetChanged(null);
            }
        }

        @Override
        public void onFail(int code, String msg) {

        }

    }

    private class SupportTypeCallback implements WifiSendManager.ResultListener<List<String>> {

        @Override
        public void onSuccess(List<String> data) {
            if (isViewAttached()) {
                // Copies the supported types into an array for initSearch, keeping their order.
                String[] strings = new String[data.size()];
                for (int i = 0; i < data.size(); i++) {
                    strings[i] = data.get(i);
                }
                getView().initSearch(strings);
            }
        }

        @Override
        public void onFail(int code, String msg) {
            if (isViewAttached()) {
                // If the supported types cannot be loaded, the upload-fail dialog shows a fixed
                // message.
                String severExitContent = getView().getResources().getString(
                        R.string.wifi_client_upload_fail_content);
                getView().showUploadFailDialog(severExitContent);
            }

        }
    }

    private class WifiActionReceiver extends ActionObservable.ActionReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving while the view is detached are dropped.
            if (isViewAttached()) {
                switch (intent.getAction()) {
                case "ACTION_CLOSE":
                    // Finishes with animation when resumed, otherwise without one.
                    if (resumed) {
                        getView().finish();
                    } else {
                        getView().finishWithoutAnimation();
                    }
                    break;
                case "ACTION_WIFI_SERVER_EXIT":
                    serverExited = true;
                    String content = getView().getResources().getString(
                            R.string.wifi_client_server_exit);
                    getView().showUploadFailDialog(content);
                    break;
                case "ACTION_WIFI_SENDING_LAST_FAIL":
                    if (!serverExited) {
                        getView().showUploadFailDialog(intent.getExtras().getString("msg"));
                    }
                    break;
                case "ACTION_WIFI_SENDING":
                    // The extras "current", "total" and "error" default to 0 and are passed in
                    // that order to showSendBookBar.
                    int totalCount = intent.getIntExtra("current", 0);
                    int sucCount = intent.getIntExtra("total", 0);
                    int failCount = intent.getIntExtra("error", 0);
                    getView().showSendBookBar(totalCount, sucCount, failCount);
                    break;
                case "ACTION_WIFI_SENDING_DATACHANGED":
                    // The view gets the updated list sent in the broadcast's "list" extra.
                    getView().notifyDataSetChanged(
                            (List<FileIndexItem>) intent.getExtras().getSerializable("list"));
                    break;
                case "ACTION_WIFI_SENDING_DUMPEPUB":
                    String dumpEpubContent = getView().getResources().getString(
                    R.string.wifi_client_send_dump_epub);
                    Bundle args = intent.getExtras();
                    // Both the send list and the dump list come from the broadcast extras and are
                    // shown with the dump message.
                    ArrayList<FileIndexItem> sendList = (ArrayList<FileIndexItem>) args
                            .getSerializable("list");
                    ArrayList<FileIndexItem> dumpEpubList = (ArrayList<FileIndexItem>) args
                            .getSerializable("dumpList");
                    getView().showUploadDumpEpub(dumpEpubContent,
                            sendList, dumpEpubList);
                    break;
                default:
                    break;
                }
            }
        }
    }

}
