/*
 * Drives a download-management screen for one content kind, chosen at creation: reqType 28 wires
 * the cartoon downloaded and downloading models, and any other value wires the voice models. Both
 * report back through the two listener fields. Lifecycle callbacks are forwarded to the
 * downloading model, and onResume reloads both lists. The models' callbacks and handleMessage push
 * list contents, per-item statuses and the pause/start button state into the attached
 * DownloadFragment. Status changes from either content kind meet in updateStatusOnUi, which runs
 * on the UI thread. Deletions go through a confirm dialog and end when a model callback or a
 * handled message hides the loading view.
 */
package com.torbedor.iReader.batch.presenter;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.batch.adapter.DownloadManagePanel;
import com.torbedor.iReader.batch.model.CartoonDownloadedModel;
import com.torbedor.iReader.batch.model.CartoonDownloadingModel;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.DownloadedModel;
import com.torbedor.iReader.batch.model.DownloadingModel;
import com.torbedor.iReader.batch.model.VoiceDownloadedModel;
import com.torbedor.iReader.batch.model.VoiceDownloadingModel;
import com.torbedor.iReader.batch.ui.DownloadDetailFragment;
import com.torbedor.iReader.batch.ui.DownloadFragment;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.CartoonDeleteTask;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpConstants;

import app.statistics.BatchDownloadTracker;

import java.util.ArrayList;
import java.util.List;

public class DownloadListPresenter<T extends DownloadData> extends FragmentPresenter<DownloadFragment> {

    public static final String TAG = DownloadListPresenter.class.getSimpleName();
    /**
     * Read from fragment arguments or the URL in onCreate; 28 selects the cartoon models, and the
     * value is reused when a finished voice item is reloaded in updateStatusOnUi.
     */
    private int reqType;
    
    private String title;
    /**
     * Set only when a non-empty downloaded list arrives, and saved and restored under the
     * "storagespace" key so a restored view can show it before the reload completes.
     */
    private String storageSpace;
    /**
     * While true, jumpAlbumDetailFragment skips opening the detail page, though the tracker event
     * for non-cartoon items is still sent.
     */
    private boolean transAnimating;

    private DownloadedModel downloadedModel;
    private DownloadingModel downloadingModel;
    /**
     * Latest delete task started by message 201, kept so that cancelling the progress dialog can
     * cancel it.
     */
    private CartoonDeleteTask cartoonDownloadTask;
    /**
     * Time of the last pushed cartoon status update; starting at 0 lets the first update through.
     */
    private long lastUiUpdateTime = 0;
    /**
     * Milliseconds that must pass between two throttled cartoon progress updates.
     */
    private static final int MIN_UPDATE_INTERVAL = 1000;
    
    /**
     * Callbacks from the downloaded model; each checks the view is attached first so nothing
     * touches a detached fragment.
     */
    private DownloadedModel.IDownloadListener downloadedListener = new DownloadedModel.IDownloadListener<T>() {
        @Override
        public void onLoadBookList(List<T> list, String storageSpace) {
            if (isViewAttached()) {
                if (!list.isEmpty()) {
                    DownloadListPresenter.this.storageSpace = storageSpace;
                    getView().showDownloadedView(list, storageSpace);
                } else {
                    getView().showDownloadedEmptyView();
                }
            }
        }

        @Override
        public void onLoadBookListFailed(Exception e) {
            if (isViewAttached()) {
                LOG.D(TAG, "onLoadBookListFailed " + e.getMessage());
            }
        }

        @Override
        public void deleteSuccessful() {
            // A successful delete refreshes the list before hiding the loading view that
            // deleteBook or deleteBookList showed; a failure only hides it.
            if (isViewAttached()) {
                downloadedModel.loadBookList();
                getView().showLoadingView(false);
            }
        }

        @Override
        public void deleteFailed() {
            if (isViewAttached()) {
                getView().showLoadingView(false);
            }
        }
    };

    /**
     * Callbacks from the downloading model; updateItem feeds the non-cartoon status path, where
     * isCartoon is false.
     */
    private DownloadingModel.IDownloadingListener downloadingListener = new DownloadingModel.IDownloadingListener<T>() {
        @Override
        public void onLoadDownloadingList(List<T> list, int type) {
            if (isViewAttached()) {
                LOG.D(TAG, "onLoadDownloadingList " + list.size());
                if (!list.isEmpty()) {
                    getView().showDownloadingView(list);
                } else {
                    getView().showIngEmptyView();
                }
                // Button state is recomputed from the model after every list load, whether the
                // list is empty or not.
                getView().updatePauseOrStartButton(downloadingModel.isNoRunningTasks());
            }
        }

        @Override
        public void onLoadIngListFailed() {
            if (isViewAttached()) {
                LOG.D(TAG, "onLoadIngListFailed ");
            }
        }

        @Override
        public void updateItem(int bookId, int chapterId, int status) {
            updateItemStatus(bookId, chapterId, status);
        }

        @Override
        public void onAllFilesDeleted() {
            showIngEmptyState();
        }
    };

    public DownloadListPresenter(DownloadFragment view) {
        super(view);
    }

    public void setTransAnimating(boolean animating) {
        this.transAnimating = animating;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments take precedence over the URL: the URL's name fills only an empty title, and
        // its reqType is read only when the argument gave 0, which is also what getInt returns
        // when the key is absent.
        if (getView() != null && getView().getArguments() != null) {
            reqType = getView().getArguments().getInt("reqType");
            title = getView().getArguments().getString("title");
            String url = getView().getArguments().getString("url");
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (TextUtils.isEmpty(title)) {
                    title = uri.getQueryParameter("name");
                }
                if (reqType == 0) {
                    String type = uri.getQueryParameter("reqType");
                    if (!StringUtil.isEmptyNull(type)) {
                        reqType = Integer.parseInt(type);
                    }
                }
            }
        }

        // Any reqType other than 28, including 0 when nothing was supplied, selects the voice
        // models; the later lifecycle methods dereference these fields, so they must be set here
        // first.
        if (28 == reqType) {
            downloadedModel = new CartoonDownloadedModel(downloadedListener);
            downloadingModel = new CartoonDownloadingModel(downloadingListener);
        } else {
            downloadedModel = new VoiceDownloadedModel(downloadedListener);
            downloadingModel = new VoiceDownloadingModel(downloadingListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation the saved list is shown at once and then refreshed by a fresh load;
        // onResume reloads it again afterwards.
        if (savedInstanceState != null) {
            storageSpace = savedInstanceState.getString("storagespace");
            List<T> downloadedList = downloadedModel.restoreData(savedInstanceState);
            if (downloadedList != null && !downloadedList.isEmpty()) {
                getView().showDownloadedView(downloadedList, storageSpace);
            } else {
                getView().showDownloadedEmptyView();
            }
            downloadedModel.loadBookList();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        downloadedModel.onSaveInstanceState(outState);
        outState.putString("storagespace", storageSpace);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both lists are reloaded on every resume, so changes made while the screen was paused are
        // picked up.
        downloadingModel.onResume();
        reloadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        downloadingModel.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        downloadingModel.onDestroy();
    }

    private void reloadData() {
        downloadedModel.loadBookList();
        downloadingModel.loadDownloadingList();
    }

    /**
     * Only non-cartoon clicks are tracked; the detail fragment's arguments are built even when
     * navigation is then skipped because the view is detached or a transition is animating.
     */
    public void jumpAlbumDetailFragment(String id, String title, int reqType, boolean isCartoon) {
        if (!isCartoon) {
            BatchDownloadTracker.downloadedAlbumClick(reqType, id, title);
        }
        DownloadDetailFragment fragment = new DownloadDetailFragment();
        Bundle mData = new Bundle();
        mData.putString("id", id);
        mData.putInt("reqType", reqType);
        mData.putString("title", title);
        fragment.setArguments(mData);
        if (isViewAttached() && !transAnimating) {
            getView().getCoverFragmentManager().startFragment(fragment);
        }
    }

    /**
     * Voice path: the int book id becomes the String id that the view and the cartoon path use.
     */
    private void updateItemStatus(int bookId, int chapterId, int downloadStatus) {
        String id = String.valueOf(bookId);
        updateStatusOnUi(id, chapterId, downloadStatus, false);
    }

    /**
     * Callers may be on another thread, so the work is posted to the UI thread, and attachment is
     * checked again inside the Runnable because the view can detach before it runs. The row is
     * updated first, then the pause/start button according to the status group.
     */
    private void updateStatusOnUi(final String id, final int chapterId, final int downloadStatus,
            final boolean isCartoon) {
        if (isViewAttached()) {
            getView().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        getView().updateDownloadingStatus(id, chapterId, downloadStatus, 0);
                        // Statuses -2 and 3 set the button to false; -1, 0 and 2 set it to true
                        // only once no task is running; 1 sets false only on the cartoon path;
                        // statuses not listed change only the row.
                        switch (downloadStatus) {
                            case -2:
                            case 3:
                                getView().updatePauseOrStartButton(false);
                                break;
                            case -1:
                            case 0:
                            case 2:
                                if (downloadingModel.isNoRunningTasks()) {
                                    getView().updatePauseOrStartButton(true);
                                }
                                break;
                            case 1:
                                if (isCartoon) {
                                    getView().updatePauseOrStartButton(false);
                                }
                                break;
                            // Status 4 runs the same button check; an unfinished count of zero
                            // also shows the empty view and, for cartoons, saves the empty task
                            // list. The downloaded list is then refreshed for this one item, and
                            // cartoons get their time stamp updated first.
                            case 4:
                                if (downloadingModel.isNoRunningTasks()) {
                                    getView().updatePauseOrStartButton(true);
                                }
                                if (downloadingModel.getNoneFinishTaskCount() == 0) {
                                    getView().showIngEmptyView();
                                    if (downloadingModel instanceof CartoonDownloadingModel) {
                                        ((CartoonDownloadingModel) downloadingModel).saveEmptyTaskListToFile();
                                    }
                                }

                                if (!isCartoon) {
                                    ((VoiceDownloadedModel) downloadedModel).loadBookList(id, chapterId, reqType);
                                } else {
                                    ((CartoonDownloadedModel) downloadedModel).updateTimeStamp(id);
                                    ((CartoonDownloadedModel) downloadedModel).loadBookList(id, chapterId);
                                }
                                break;
                        }
                    }
                }
            });
        }
    }

    public DownloadManagePanel getDownloadingTab() {
        return getView().getDownloadingTab();
    }

    private void showIngEmptyState() {
        if (isViewAttached()) {
            getView().showIngEmptyView();
        }
    }

    /**
     * Uses the same status grouping as updateStatusOnUi: -2, 1 and 3 stop the item, -1, 0 and 2
     * restart it, and 8 goes to loadFee; null input and any other status do nothing.
     */
    public void onClickDownload(DownloadData dowuDownloadData) {
        if (dowuDownloadData != null) {
            switch (dowuDownloadData.downloadStatus) {
                case -2:
                case 1:
                case 3:
                    downloadingModel.stopDownload(dowuDownloadData);
                    break;
                case -1:
                case 0:
                case 2:
                    downloadingModel.restartDownload(dowuDownloadData);
                    break;
                case 8:
                    downloadingModel.loadFee(dowuDownloadData);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * After clearing, emptiness is checked against the manager of the active kind: the voice count
     * from BatchDownloaderManager, or for cartoons a null or empty unfinished-tasker list.
     */
    public void onClearDownload(DownloadData downloadData) {
        downloadingModel.onClearDownload(downloadData);
        if (downloadingModel instanceof VoiceDownloadingModel) {
            if (BatchDownloaderManager.instance().getNoneFinishTaskCount() == 0) {
                showIngEmptyState();
            }
        } else if (downloadingModel instanceof CartoonDownloadingModel
                && (CartoonDownloadManager.getInstance().getNoneFinishTaskers() == null
                || CartoonDownloadManager.getInstance().getNoneFinishTaskers().isEmpty())) {
            showIngEmptyState();
        }
    }

    /**
     * Runs the same emptiness check as onClearDownload, after every running task is cleared.
     */
    public void clearAllRunningTask() {
        downloadingModel.clearAllRunningTasks();
        if (downloadingModel instanceof VoiceDownloadingModel) {
            if (BatchDownloaderManager.instance().getNoneFinishTaskCount() == 0) {
                showIngEmptyState();
            }
        } else if (downloadingModel instanceof CartoonDownloadingModel
                && (CartoonDownloadManager.getInstance().getNoneFinishTaskers() == null
                || CartoonDownloadManager.getInstance().getNoneFinishTaskers().isEmpty())) {
            showIngEmptyState();
        }
    }

    public void updateSelectAllButton(boolean allSelected) {
        if (isViewAttached()) {
            getView().updateDownloadedSelectAll(allSelected);
        }
    }

    public void updateDelCount(int delCount) {
        if (isViewAttached()) {
            getView().updateDownloadedDelCount(delCount);
        }
    }

    /**
     * Nothing is deleted until the dialog reports button 11; the loading view shown then is hidden
     * by deleteSuccessful or deleteFailed.
     */
    public void deleteBook(final DownloadData item) {
        if (item != null && isViewAttached()) {
            APP.showDialog(APP.getString(R.string.ask_tital),
                    APP.getString(R.string.download_delete_items),
                    R.array.alert_btn_delete, new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int which, Object jsondata) {
                            switch (which) {
                                case 11:
                                    getView().showLoadingView(true);
                                    downloadedModel.deleteBook(item);
                                    break;
                                default:
                                    break;
                            }
                        }
                    },
                    null);
        }
    }

    public void deleteBookList(List<DownloadData> list) {
        if (list != null && isViewAttached()) {
            // Only items with checked status 1 are collected; for example, statuses 1, 0, 1 yield
            // two items. An empty selection shows no dialog at all.
            final List<DownloadData> toDeleteList = new ArrayList<DownloadData>();
            for (DownloadData item : list) {
                if (item.getCheckedStatus() == 1) {
                    toDeleteList.add(item);
                }
            }
            if (!toDeleteList.isEmpty()) {
                APP.showDialog(APP.getString(R.string.ask_tital),
                        APP.getString(R.string.download_delete_items),
                        R.array.alert_btn_delete, new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int which, Object jsondata) {
                                switch (which) {
                                    case 11:
                                        getView().showLoadingView(true);
                                        downloadedModel.deleteBookList(toDeleteList);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        },
                        null);
            }
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns true for the codes handled here; because the || short-circuits, super.handleMessage
     * runs only for unhandled codes.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
            // msg.obj must be a Bundle holding an Integer ArrayList under "list" and a String
            // under "cartoonId". The task reference is stored so the dialog's cancel can reach it,
            // and the null check there covers a cancel before any task exists.
            case 201:
                if (isViewAttached() && getView() != null) {
                    getView().showLoadingView(false);
                }
                APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressDialogListener() {

                    @Override
                    public void onCancel(Object parameter) {
                        if (cartoonDownloadTask != null) {
                            cartoonDownloadTask.cancel();
                        }
                    }
                }, null);
                Bundle obj = (Bundle) msg.obj;
                ArrayList<Integer> list = (ArrayList<Integer>) obj.getSerializable("list");
                String cartoonId = obj.getString("cartoonId");

                cartoonDownloadTask = new CartoonDeleteTask(cartoonId, list);
                cartoonDownloadTask.start();
                break;
            // Hides the loading view and reloads the downloaded list, if a model has been created.
            case 202:
                if (isViewAttached() && getView() != null) {
                    getView().showLoadingView(false);
                }
                if (downloadedModel != null) {
                    downloadedModel.loadBookList();
                }
                break;
            // Cancels one cartoon download, identified by the id string in obj and the second id
            // in arg1.
            case 204:
                String cartoonid = (String) msg.obj;
                int peintId = msg.arg1;
                CartoonDownloadManager.getInstance().cancel(cartoonid, peintId);
                break;
            // Finish and error results are passed to the manager before the shared UI update; the
            // other result codes only update the UI.
            case 910003:
                CartoonDownloadResult downloadResultF = (CartoonDownloadResult) msg.obj;
                CartoonDownloadManager.getInstance().onUIFinish(downloadResultF);
                handleCartoonResult(downloadResultF);
                break;
            case 910005:
            case 910006:
            case 910007:
                CartoonDownloadResult downloadResult = (CartoonDownloadResult) msg.obj;
                handleCartoonResult(downloadResult);
                break;
            case 910004:
                CartoonDownloadResult downloadResultE = (CartoonDownloadResult) msg.obj;
                CartoonDownloadManager.getInstance().onUIError(downloadResultE);
                handleCartoonResult(downloadResultE);
                break;
            // Cartoons only: the button is refreshed first. Then, while
            // CartoonDownloadManager.mIsDataPlanAllowed is false, unfinished tasks exist, and the
            // network type is neither invalid nor Wi-Fi, a dialog is shown whose confirm action
            // starts all tasks.
            case 910026:
                if (downloadingModel instanceof CartoonDownloadingModel) {
                    getView().updatePauseOrStartButton(downloadingModel.isNoRunningTasks());
                    if (!CartoonDownloadManager.mIsDataPlanAllowed) {
                        int taskSize = CartoonDownloadManager.getInstance().getNoneFinishTaskers() == null ? 0
                                : CartoonDownloadManager.getInstance().getNoneFinishTaskers().size();
                        if (taskSize > 0) {
                            int networkState = Device.getNetType();
                            if (networkState != HttpConstants.NET_TYPE_INVALID && networkState != HttpConstants.NET_TYPE_WIFI) {
                                CartoonDownloadManager.getInstance().showCartNetTypeDialog(new Runnable() {
                                    @Override
                                    public void run() {
                                        CartoonDownloadManager.getInstance().onStartAll();
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            default:
                ret = false;
                break;
        }
        return ret || super.handleMessage(msg);
    }
    
    /**
     * Results without download info are dropped. For example, with the last push at 5000 ms, a
     * status-1 result at 5400 is dropped, a status-4 result at 5400 is pushed and resets the time
     * to 5400, and a status-1 result at 6400 is pushed again.
     */
    private void handleCartoonResult(CartoonDownloadResult downloadResult) {
        if (downloadResult != null && downloadResult.mDOWNLOAD_INFO != null) {
            // throttle progress updates, status changes always go through
            if (System.currentTimeMillis() - lastUiUpdateTime >= MIN_UPDATE_INTERVAL
                    || downloadResult.mDOWNLOAD_INFO.downloadStatus != 1) {
                lastUiUpdateTime = System.currentTimeMillis();
                updateStatusOnUi(downloadResult.mCartoonId,
                        downloadResult.mPaintId, downloadResult.mDOWNLOAD_INFO.downloadStatus, true);
            }
        }
    }
    
    public void onPauseAllClicked() {
        downloadingModel.onPauseAllTasks();
    }

    public void onStartAllClicked() {
        downloadingModel.onStartAllTasks();
    }

    public int getReqType() {
        return reqType;
    }
}
