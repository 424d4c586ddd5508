/*
 * Drives a chapter-selection screen for batch downloads. It takes the book id, name and request
 * type from the fragment arguments, falling back to the url's query parameters, then loads the
 * chapter list. Request type 28 loads it through a paint-list thread and CartoonDownloadManager;
 * other types load it through a DownloadProcesser. Each loaded list becomes a new
 * DownloadDataManager, which holds selection, ownership and download status. Callbacks from
 * BatchDownloaderManager, CartoonDownloadManager, broadcasts and handler messages keep that state
 * and the view in sync. onCreate must run before onActivityCreated, because loading needs
 * mReqType, mBookId and mProcessor, while mDownloadManager is set only in onActivityCreated.
 */
package com.torbedor.iReader.batch.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.DownloadDataManager;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.ui.DownloadFragment;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.CartoonPaintListThread;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.PaintListListener;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.download.CartoonDownloadLogic;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadCache;
import com.torbedor.iReader.cartoon.download.CartoonPaintDownloader;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.DownloadProcesser;
import com.torbedor.iReader.core.download.logic.DownloadProcesserFactory;
import com.torbedor.iReader.core.download.logic.DownloadTask;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;

import app.statistics.BatchDownloadTracker;
import action.ActionCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * T is only used to type views of mDataManager's chapter list through unchecked casts; the manager
 * itself is built from ChapterBean or CartoonPaint lists.
 */
public class SelectionsPresenter<T extends DownloadData> extends FragmentPresenter<SelectionsFragment> implements Serializable {

    public static final String TAG = SelectionsPresenter.class.getSimpleName();

    public int mChapterId;
    /**
     * Stays 0 when neither the arguments nor the url give an id; it is passed as-is to the
     * factory, the trackers, the download tasks and the fee url.
     */
    private int mBookId;
    /**
     * Starts empty and is filled only when mBookInfoListener parses the book info; it is kept
     * across state saves and passed to insertBookShelf, so a shelf insert made before the info
     * arrives sends an empty author.
     */
    private String mAuthor = "";
    private String mBookName;
    private int mLoadType;
    private int mTotalCount;
    /**
     * For request types 26 and 27, a non-empty value makes loadData parse the chapter list from
     * this string instead of requesting it.
     */
    private String mProgramList;
    /**
     * Parsed to an int only in loadData, and -1 is sent when it is empty; a non-numeric value
     * throws NumberFormatException there.
     */
    private String mChannelTotalCount;
    private int mReqType;
    /**
     * Null until a list loads or state is restored, and replaced by each new load; every public
     * getter below falls back to zero values while it is null.
     */
    private DownloadDataManager mDataManager;
    /**
     * Assigned in onActivityCreated; loadData, onDestroy and several callbacks dereference it
     * without a null check.
     */
    private BatchDownloaderManager mDownloadManager;
    /**
     * Built once in onCreate from the resolved request type and book id; every use checks it for
     * null first.
     */
    private DownloadProcesser mProcessor;

    /**
     * First and last chapter ids of the loaded paint list, set in onFinish and 0 before then;
     * queryAssetsList passes them to CartoonDownloadLogic.
     */
    private int mStartCpId;
    private int mEndCpId;

    public SelectionsPresenter(SelectionsFragment view) {
        super(view);
    }

    public int getBookId() {
        return mBookId;
    }

    public String getBookName() {
        return mBookName;
    }

    public int getReqType() {
        return mReqType;
    }

    @Override
    public void onCreate(Bundle saved) {
        if (getView() != null) {
            if (getView().getArguments() != null) {
                mBookName = getView().getArguments().getString("name");
                mReqType = getView().getArguments().getInt("reqType");
                mLoadType = getView().getArguments().getInt("type");
                mProgramList = getView().getArguments().getString("programList");
                mTotalCount = getView().getArguments().getInt("totalCount");
                mChannelTotalCount = getView().getArguments().getString("realCounts");

                // The arguments are read first. For request type 28 the id arrives as a string and
                // is parsed, for other types it is read as an int; this test sees only the
                // argument's reqType, because the url override happens later.
                if (28 == mReqType) {
                    String bookId = getView().getArguments().getString("id");
                    if (!StringChecks.isEmptyNull(bookId)) {
                        // An id that is not a number throws NumberFormatException here, and it is
                        // not caught.
                        mBookId = Integer.parseInt(bookId);
                    }
                } else {
                    mBookId = getView().getArguments().getInt("id");
                }

                // Url query parameters only fill fields still at their default (0 or empty).
                // Example: arguments with reqType 0 and no id, and url "...?reqType=27&id=5", give
                // mReqType 27 and mBookId 5, while a non-zero argument reqType would win over the
                // url.
                String url = getView().getArguments().getString("url");
                if (!TextUtils.isEmpty(url)) {
                    Uri uri = Uri.parse(url);
                    if (mReqType == 0) {
                        String reqType = uri.getQueryParameter("reqType");
                        if (!TextUtils.isEmpty(reqType)) {
                            mReqType = Integer.parseInt(reqType);
                        }
                    }

                    if (mBookId == 0) {
                        String bookId = uri.getQueryParameter("id");
                        if (!TextUtils.isEmpty(bookId)) {
                            mBookId = Integer.parseInt(bookId);
                        }
                    }

                    if (mLoadType == 0) {
                        String loadType = uri.getQueryParameter("type");
                        if (!TextUtils.isEmpty(loadType)) {
                            mLoadType = Integer.parseInt(loadType);
                        }
                    }

                    if (mTotalCount == 0) {
                        String totalCount = uri.getQueryParameter("totalCount");
                        if (!TextUtils.isEmpty(totalCount)) {
                            mTotalCount = Integer.parseInt(totalCount);
                        }
                    }

                    if (TextUtils.isEmpty(mBookName)) {
                        mBookName = uri.getQueryParameter("name");
                    }

                    if (TextUtils.isEmpty(mProgramList)) {
                        mProgramList = uri.getQueryParameter("programList");
                    }

                    if (TextUtils.isEmpty(mChannelTotalCount)) {
                        mChannelTotalCount = uri.getQueryParameter("realCounts");
                    }
                }
            }
        }

        // Created only after the url fallbacks, so the factory sees the final request type and
        // book id.
        mProcessor = DownloadProcesserFactory.createProcesser(mReqType, mBookId);

        // Four local actions go to mActionReceiver; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_batch_download_check");
        filter.addAction("action_batch_download_query_asset");
        filter.addAction("action_batch_download_add_bookshelf");
        filter.addAction("action_cartoon_check");
        ActionManager.registerBroadcastReceiver(mActionReceiver, filter);

        // Type 28 reports a different tracker event from all other types.
        if (28 != mReqType) {
            BatchDownloadTracker.showBatchDownload(mReqType, mBookId);
        } else {
            BatchDownloadTracker.showCartDownloadSelections(mBookId);
        }

        // The login receiver is registered on the activity only when one is attached.
        if (getView() != null && getView().getActivity() != null) {
            getView().getActivity().registerReceiver(mReceiver, new IntentFilter("action_login"));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observers are added here and removed in onDestroy. The singleton must be set before
        // loadData, because types 26 and 27 read its unfinished-task count right away.
        mDownloadManager = BatchDownloaderManager.instance();
        mDownloadManager.addDownloadObserver(mDownloadCallback);
        mDownloadManager.addTaskEnqueuObserver(mOperationListener);
        // On restore no request is made: the list and the three selection counters come back from
        // the bundle under the keys written by onSaveInstanceState.
        if (savedInstanceState != null) {
            List<T> list = (List<T>) savedInstanceState.getSerializable("data");
            // The manager is built even when the saved list is null, so later getters work on it;
            // the view then shows the empty/error state through showLoadingView(false, true).
            mDataManager = new DownloadDataManager(list);
            if (isViewAttached()) {
                if (list != null && !list.isEmpty()) {
                    getView().updateDataSet(list);
                    getView().notifyDataSetChanged();
                } else {
                    getView().showLoadingView(false, true);
                }
            }
            mDataManager.setSelectCount(savedInstanceState.getInt("SelectCount"));
            mDataManager.setNeedBuyCount(savedInstanceState.getInt("NeedBuyCount"));
            mDataManager.setSelectStorageSpace(savedInstanceState.getLong("SelectStorageSpace"));
            mAuthor = savedInstanceState.getString("author");
        } else {
            // Fresh start: results arrive later through mChapterListener or
            // mCartoonPaintListListener.
            loadData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // With no bundle, nothing is saved, including the super state.
        if (outState == null) {
            return;
        }
        super.onSaveInstanceState(outState);
        outState.putString("author", mAuthor);
        if (mDataManager != null) {
            if (mDataManager.getChapterList() != null) {
                // The list is stored as a serializable ArrayList under "data", which
                // onActivityCreated casts back to List<T>.
                outState.putSerializable("data", (ArrayList) mDataManager.getChapterList());
            }
            // The counters are saved so the restored bottom summary matches without rechecking the
            // list.
            outState.putInt("SelectCount", mDataManager.getSelectCount());
            outState.putInt("NeedBuyCount", mDataManager.getNeedBuyCount());
            outState.putLong("SelectStorageSpace", mDataManager.getSelectStorageSpace());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The processor's resume and pause follow the fragment's lifecycle one-to-one.
        if (mProcessor != null) {
            mProcessor.resume();
        }

        // Type 28 takes its bubble count from CartoonDownloadManager's unfinished tasks for this
        // book, not from the batch manager.
        if (28 == mReqType) {
            //此处需要刷卡通按钮小红点
            onRefreshRedPoint();
        }

        if (mDataManager != null) {
            // Statuses are re-read on each resume, so downloads that finished while paused show
            // up; getView() is used here without an attachment check.
            mDataManager.updateDownloadStatusOnResume();
            getView().notifyDataSetChanged();
        }

        // Ownership is re-queried on each resume, as well as after login, broadcasts and every
        // list load.
        queryAssetsList();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mProcessor != null) {
            mProcessor.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations made in onCreate and onActivityCreated; the activity receiver
        // is unregistered under the same condition used to register it.
        super.onDestroy();
        if (getView() != null && getView().getActivity() != null) {
            getView().getActivity().unregisterReceiver(mReceiver);
        }
        mDownloadManager.removeDownloadObserver(mDownloadCallback);
        mDownloadManager.removeTaskEnqueuObserver(mOperationListener);
        ActionManager.unregisterBroadcastReceiver(mActionReceiver);
    }

    public void loadData() {
        // Shows the loading state, which stays until a listener replaces it; request types other
        // than 26, 27 and 28 start no load, so it stays.
        getView().showLoadingView(true, false);
        switch (mReqType) {
            case 26:
            case 27:
                if (!StringChecks.isEmptyNull(mProgramList)) {
                    if (mProcessor != null) {
                        // The count parsed from mChannelTotalCount, or -1, is passed with the
                        // program list JSON; both paths use CACHE_ELSE_NET.
                        mProcessor.loadChapterListFromJson(
                                HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType(),
                                StringChecks.isEmptyNull(mChannelTotalCount) ? -1 : Integer.parseInt(mChannelTotalCount),
                                mProgramList, mChapterListener);
                    }
                } else {
                    if (mProcessor != null) {
                        mProcessor.loadChapterList(HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType(), mChapterListener);
                    }
                }
                // The bubble is updated at once from the batch manager, before the chapter list
                // arrives.
                int taskCount = mDownloadManager.getNoneFinishTaskCount();
                getView().updateBubbleCount(taskCount);
                break;

            case 28:
                // for paints
                CartoonPaintListThread.PaintListRequest request = new CartoonPaintListThread.PaintListRequest(true, false, String.valueOf(mBookId));
                CartoonPaintListThread mCartoonPaintList = new CartoonPaintListThread(request);
                mCartoonPaintList.setCaroontPaintListListener(mCartoonPaintListListener);
                mCartoonPaintList.start();
                break;

            default:
                break;
        }
    }

    /**
     * Runs on ThreadPool. It queues downloads for paints that have no task yet but have a url in
     * CartoonHeadCache, all in one add call with the value 2. Example: of 10 paints, 3 already
     * queued and 4 of the rest with a cached url, so 4 downloaders are added. A null or empty list
     * adds nothing, though the cache is still initialized for the book.
     */
    private void onParser(final ParserPaints paints) {
        ThreadPool.submit(new Runnable() {

            @Override
            public void run() {
                String cartBookId = String.valueOf(mBookId);
                List<CartoonPaint> paintslist = paints == null ? null : paints.getPaints();
                int size = paintslist == null ? 0 : paintslist.size();
                ArrayList<CartoonPaintDownloader> taskers = new ArrayList<CartoonPaintDownloader>();
                CartoonHeadCache.getInstance().init(cartBookId);
                for (int i = 0; i < size; i++) {
                    CartoonPaint paint = paintslist.get(i);
                    // Skipping paints that already have a task keeps one chapter from being queued
                    // twice.
                    if (!CartoonDownloadManager.getInstance().isHavaTask(cartBookId, paint.mPaintId)) {
                        String url = CartoonHeadCache.getInstance().
                                hasChapter(cartBookId, paint.mPaintId);
                        // Only a non-empty url from hasChapter produces a downloader.
                        if (!TextUtils.isEmpty(url)) {
                            CartoonPaintDownloader tasker = CartoonDownloadManager.getInstance().build(
                                    cartBookId, paint.mPaintId, "", url);
                            taskers.add(tasker);
                        }
                    }
                }
                if (taskers.size() > 0) {
                    CartoonDownloadManager.getInstance().add(cartBookId, taskers, 2);
                }
            }
        });
    }

    private void queryAssetsList() {
        if (mProcessor != null) {
            // For the cartoon processor, the id range is set first so the query covers the
            // chapters loaded in onFinish; before that load it is 0 to 0.
            if (mProcessor instanceof CartoonDownloadLogic) {
                ((CartoonDownloadLogic) mProcessor).setStartIdAndEndId(mStartCpId, mEndCpId);
            }
            mProcessor.queryAsset(new ActionCallback<List<Integer>>() {
                @Override
                public void onActionSuccess(List<Integer> data) {
                    // The result may arrive after the view detached or before any list loaded, so
                    // both are checked. The ids passed in mark owned chapters in the manager.
                    if (isViewAttached() && mDataManager != null) {
                        mDataManager.updateAsset(data);
                        getView().notifyDataSetChanged();
                    }
                }

                @Override
                public void onActionFailed(List<Integer> data) {
                    if (isViewAttached()) {
                        // A failure only logs; the view keeps its current asset flags, and a
                        // cancel does nothing.
                        LOG.E(TAG, "onActionFailed ");
                    }
                }

                @Override
                public void onActionCancel(List<Integer> data) {

                }
            });
        }
    }

    public String getTitle() {
        // Assumes an attached view with an activity; there is no guard here.
        return getView().getActivity().getString(R.string.selections_title);
    }

    /**
     * Type 28 takes the cartoon fee flow; every other type takes the voice purchase-or-download
     * flow.
     */
    public void clickBuyAndDownload() {
        if (28 == mReqType) {
            doCartoonBuyAndDownload();
        } else {
            doVoiceBuyAndDownload();
        }
    }

    /**
     * Works in two branches. If any checked chapter is not owned and a processor exists, all
     * unowned checked ids go to the fee flow and no download starts in this call. Otherwise a
     * batch task is built for every checked chapter, and they are started and the book is shelved.
     * Example: 5 checked, 2 unowned, so the fee flow gets those 2 ids and the 3 owned ones are
     * only flagged canDownload.
     */
    private void doVoiceBuyAndDownload() {
        if (mDataManager != null) {
            List<T> list = mDataManager.getChapterList();
            if (list != null) {
                BatchDownloadTracker.downloadClick(mReqType, mBookId);

                ArrayList<Integer> toBuyIdList = new ArrayList<Integer>();
                List<DownloadTask> downloadTaskList = new ArrayList<DownloadTask>();
                for (T item : list) {
                    if (item.getCheckedStatus() == 1) {
                        // Owned ChapterBean items are flagged downloadable even when the purchase
                        // branch is taken.
                        if (!item.isAsset()) {
                            toBuyIdList.add(item.getChapterId());
                        } else {
                            if (item instanceof ChapterBean) {
                                ((ChapterBean) item).canDownload = true;
                            }
                        }
                    }
                }
                // With no processor, unowned chapters fall through to the download branch along
                // with the owned ones.
                if (!toBuyIdList.isEmpty() && mProcessor != null) {
                    mDownloadManager.multiFeeWithCheckNetwork(mProcessor, toBuyIdList, mDataManager.getChapterList());
                } else {
                    // With nothing checked, an empty task list is started and the shelf insert
                    // still runs.
                    for (T item : list) {
                        if (item.getCheckedStatus() == 1) {
                            DownloadTask task = new DownloadTask(mBookId, mBookName, item.getChapterId(), item.getChapterName(), mReqType);
                            task.isBatchTask = true;
                            downloadTaskList.add(task);
                        }
                    }
                    // The "task added" toast appears only for net type 3.
                    if (Device.getNetType() == 3) {
                        PluginRely.showToast(R.string.response_download_task_added);
                    }
                    mDownloadManager.startDownloadListWithCheckNetwork(downloadTaskList);
                    if (mProcessor != null) {
                        mProcessor.insertBookShelf(mBookId, mBookName, mReqType, mAuthor);
                    }
                }
            }
        }
    }

    private void doCartoonBuyAndDownload() {
        if (mDataManager != null && mDataManager.getChapterList() != null) {
            // Net type -1 only shows a toast. Type 3 goes straight to the fee page, and any other
            // type needs the confirmation dialog unless mIsDataPlanAllowed is already set, in
            // which case the dialog's runnable does the same work.
            int net = Device.getNetType();
            if (net == -1) {
                APP.showToast(R.string.reminder_update_fail);
            } else if (net == 3) {
                cartMultiFeeWithCheckNetwork();
            } else {
                //流量连接
                if (!CartoonDownloadManager.mIsDataPlanAllowed) {
                    CartoonDownloadManager.getInstance().showCartNetTypeDialog(new Runnable() {

                        @Override
                        public void run() {
                            cartMultiFeeWithCheckNetwork();
                        }
                    });
                } else {
                    cartMultiFeeWithCheckNetwork();
                }
            }
        }
    }

    /**
     * Collects the checked chapters that have no cartoon task and no file on disk into a
     * comma-separated id list, whether owned or not. Example: chapters 7 and 9 give "7,9" after
     * the trailing comma is removed. With none, the chapters parameter is empty but the fee page
     * still opens.
     */
    private void cartMultiFeeWithCheckNetwork() {
        List<T> list = mDataManager.getChapterList();
        StringBuilder sb = new StringBuilder();
        for (T item : list) {
            if (item.getCheckedStatus() == 1
                    && !CartoonDownloadManager.getInstance().isHavaTask(item.getBookId(), item.getChapterId())) {
                // The resource path for type 28 decides whether a chapter is already on disk.
                String path = VoiceDownloadManager.instance().createPath(28)
                        .getResourcePath(item.getBookId(), item.getChapterId());
                if (!FILE.isExist(path)) {
                    if (!item.isAsset()) {
                    }
                    sb.append(item.getChapterId()).append(",");
                }
            }
        }
        int length = sb.length();
        if (length > 0) {
            sb.deleteCharAt(length - 1);
        }
        // The fee page needs an activity, so nothing opens while detached.
        if (isViewAttached() && getView() != null && getView().getActivity() != null) {
            CartoonUtil.onStartFee(getView().getActivity(),
                    URL.appendURLParam(URL.URL_CARTOON_BATCH + "&bid=" + mBookId + "&chapters=" + sb.toString()));
        }
    }

    /**
     * Cartoon download messages: 204 cancels the task whose book id string is in obj and chapter
     * id in arg1. 910003 and 910004 report a finish or error to the manager before refreshing, and
     * 910005 to 910007 only refresh.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean isFinish = true;
        switch (msg.what) {
            case 204: {
                CartoonDownloadManager.getInstance().cancel((String) msg.obj, msg.arg1);
            }
            break;
            case 910003: {
                CartoonDownloadResult downloadResultF = (CartoonDownloadResult) msg.obj;
                CartoonDownloadManager.getInstance().onUIFinish(downloadResultF);
                onDownloadStatusChange(downloadResultF);
            }
            break;
            case 910004: {
                CartoonDownloadResult downloadResultE = (CartoonDownloadResult) msg.obj;
                CartoonDownloadManager.getInstance().onUIError(downloadResultE);
                onDownloadStatusChange(downloadResultE);
            }
            break;
            case 910005:
            case 910006:
            case 910007: {
                CartoonDownloadResult downloadResult = (CartoonDownloadResult) msg.obj;
                onDownloadStatusChange(downloadResult);
            }
            break;
            default:
                isFinish = false;
                break;
        }
        // Handled codes return true without calling super; only unhandled codes reach it.
        return isFinish || super.handleMessage(msg);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Only a login broadcast with isLogin true triggers the asset query; logouts are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("action_login")) {
                boolean isLogin = intent.getBooleanExtra("isLogin", false);
                if (isLogin) {
                    queryAssetsList();
                }
            }
        }
    };

    private ActionObservable.ActionReceiver mActionReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both check actions do the same thing: recount the selection in the manager, then
            // redraw the bottom bar.
            switch (intent.getAction()) {
                case "action_batch_download_check":
                    if (mDataManager != null) {
                        mDataManager.check();
                    }
                    if (isViewAttached()) {
                        getView().refreshBottom();
                    }
                    break;
                case "action_batch_download_query_asset":
                    queryAssetsList();
                    break;
                case "action_batch_download_add_bookshelf":
                    if (mProcessor != null) {
                        // Uses mAuthor as it stands, which is empty if the book info has not
                        // arrived yet.
                        mProcessor.insertBookShelf(mBookId, mBookName, mReqType, mAuthor);
                    }
                    break;
                case "action_cartoon_check":
                    if (mDataManager != null) {
                        mDataManager.check();
                    }
                    if (isViewAttached()) {
                        getView().refreshBottom();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private PluginRely.OnChapterLoadListener mChapterListener = new PluginRely.OnChapterLoadListener() {
        @Override
        public void onFinish(int bookId, int type, String ret, List list) {
            if (isViewAttached()) {
                if (list != null) {
                    List<ChapterBean> chapterList = list;
                    for (ChapterBean bean : chapterList) {
                        bean.mBookName = mBookName;
                        boolean isDownloaded = BatchDownloaderManager.instance().isDownloaded(bean.mBookId, bean.mChapterId, bean.mType);
                        if (isDownloaded) {
                            bean.mStatus = DownloadStatus.FINISH;
                            bean.mCheckStatus = 2;
                        }
                    }
                    // Each load replaces the manager, so earlier selections are discarded.
                    mDataManager = new DownloadDataManager(chapterList);
                    getView().updateDataSet(chapterList);
                    getView().showLoadingView(false, false);

                    // Ownership is queried as soon as the list shows, so purchase flags follow the
                    // new manager.
                    queryAssetsList();

                    // Book info is requested with the first chapter's id only when the list is
                    // non-empty; an empty list still gets a manager and view update.
                    if (chapterList.size() > 0) {
                        if (mProcessor != null) {
                            mProcessor.loadBookInfo(chapterList.get(0).mChapterId, mBookInfoListener);
                        }
                    }
                } else {
                    getView().showLoadingView(false, true);
                }
            }
        }

        @Override
        public void onError(Exception e) {
            if (isViewAttached()) {
                getView().showLoadingView(false, true);
            }
        }
    };

    private PluginRely.OnLoadBookInfoListener mBookInfoListener = new PluginRely.OnLoadBookInfoListener() {
        @Override
        public void onFinish(int bookId, int bookType, String json) {
            // The author is the only field taken from the album info; a parse failure or load
            // error leaves mAuthor unchanged.
            try {
                VoiceAlbumInfo albumInfo;
                albumInfo = PluginRely.jsonToObject(json, VoiceAlbumInfo.class);
                mAuthor = albumInfo.mAuthor;
            } catch (JSONCodeException | JSONException e) {
            }
        }

        @Override
        public void onError(Exception ex) {
        }
    };

    /**
     * Almost every download event only refreshes the bubble from the batch manager's unfinished
     * count. Completion also marks the chapter done, and a fee cancel refreshes only when it
     * belongs to this book.
     */
    private PluginRely.OnDownloadStateChangedListener mDownloadCallback = new PluginRely.OnDownloadStateChangedListener() {
        @Override
        public void onLoadTasker(int bookId, int chapterId) {
            updateBubbleCount();
        }

        @Override
        public void onStart(int bookId, int chapterId) {
            updateBubbleCount();
        }

        @Override
        public void onProgressChanged(int bookId, int chapterId, int progress) {
            updateBubbleCount();
        }

        @Override
        public void onWait(int bookId, int chapterId) {
            updateBubbleCount();
        }

        @Override
        public void onCompleted(final int bookId, final int chapterId) {
            updateBubbleCount();

            if (isViewAttached()) {
                // The callback may come from another thread, so the work is posted to the UI
                // thread, and attachment is checked again because the view can detach before the
                // runnable runs.
                getView().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached() && mDataManager != null) {
                            // The book id goes in as a string, the same key form the cartoon path
                            // passes through mCartoonId.
                            mDataManager.updateDownloadStatus(String.valueOf(bookId), chapterId);
                            getView().notifyDataSetChanged();
                        }
                    }
                });
            }

        }

        @Override
        public void onCancelFee(int bookId, int chapterId) {
            if (bookId == mBookId) {
                updateBubbleCount();
            }
        }

        @Override
        public void onError(int bookId, int chapterId, Exception e) {
            updateBubbleCount();
        }

        @Override
        public void onStop(int bookId, int chapterId) {
            updateBubbleCount();
        }
    };
    /**
     * Task queue events: enqueued tasks mark their chapters' selection status, a duplicate request
     * only tells the view, and clearing one task or all tasks resets those chapters; after a full
     * clear the bubble is set to 0 directly.
     */
    private BatchDownloaderManager.TaskOperationListener mOperationListener = new BatchDownloaderManager.TaskOperationListener() {

        @Override
        public void onTaskEnqueued(final List<DownloadTask> list) {
            if (isViewAttached()) {
                getView().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached() && mDataManager != null) {
                            mDataManager.updateSelectionStatus(list, true);
                            getView().notifyDataSetChanged();
                        }
                    }
                });
            }

        }

        @Override
        public void onTaskAlreadyExist(final List<DownloadTask> list) {
            if (isViewAttached()) {
                getView().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            getView().onTaskAlreadyExist();
                        }
                    }
                });
            }
        }

        @Override
        public void onTaskCleared(final int bookId, final int chapterId) {
            if (isViewAttached()) {
                getView().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (mDataManager != null) {
                                mDataManager.updateSelectionStatus(bookId, chapterId);
                                getView().notifyDataSetChanged();
                            }
                            // The count is re-read here rather than decremented, so it stays right
                            // when several clears arrive together.
                            getView().updateBubbleCount(mDownloadManager.getNoneFinishTaskCount());
                        }
                    }
                });
            }
        }

        @Override
        public void onAllTaskCleared(final ArrayList<DownloadTask> result) {
            if (isViewAttached()) {
                getView().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (mDataManager != null) {
                                mDataManager.updateSelectionStatus(result, false);
                                getView().notifyDataSetChanged();
                            }
                            getView().updateBubbleCount(0);
                        }
                    }
                });
            }
        }
    };

    private PaintListListener mCartoonPaintListListener = new PaintListListener() {
        @Override
        public void onEventCartoonPaintList(int event, final ParserPaints paints, String errMsg) {
            switch (event) {
                case 2:
                case 3:
                case 4:
                    if (isViewAttached()) {
                        // The UI update is posted while onParser starts at once on the pool, so
                        // the two run independently; both are skipped when the view is detached at
                        // event time.
                        getView().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isViewAttached()) {
                                    onFinish(paints);
                                }
                            }
                        });
                        onParser(paints);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Marks paints whose file exists as downloaded, records the chapter id range, builds and
     * refreshes a new manager, shows the list, refreshes the bubble and queries ownership. A null
     * or empty list shows the error state instead.
     */
    private void onFinish(ParserPaints paints) {
        if (isViewAttached()) {
            getView().showLoadingView(false, false);
            List<CartoonPaint> paintslist = paints == null ? null : paints.getPaints();
            if (paintslist != null && !paintslist.isEmpty()) {
                for (CartoonPaint cartoonPaint : paintslist) {
                    if (FILE.isExist(PATH.getPaintPath(String.valueOf(mBookId), String.valueOf(cartoonPaint.mPaintId)))) {
                        cartoonPaint.setDownloaded();
                    }
                }

                // These must be set before queryAssetsList below, because that call hands them to
                // CartoonDownloadLogic.
                mStartCpId = paintslist.get(0).getChapterId();
                mEndCpId = paintslist.get(paintslist.size() - 1).getChapterId();

                mDataManager = new DownloadDataManager(paintslist);
                mDataManager.updateDownloadStatusOnResume();

                getView().updateDataSet(paintslist);
                //此处需要刷卡通按钮小红点
                onRefreshRedPoint();

                queryAssetsList();
            } else {
                getView().showLoadingView(false, true);
            }
        }
    }

    private void onRefreshRedPoint() {
        if (isViewAttached()) {
            // Reads CartoonDownloadManager's count for this book and calls the view directly,
            // unlike updateBubbleCount, which posts to the UI thread.
            getView().updateBubbleCount(CartoonDownloadManager.getInstance().
                    getNoneFinishTasks(String.valueOf(mBookId)));
        }
    }

    private void updateBubbleCount() {
        if (isViewAttached()) {
            // Posted so download callbacks from any thread can call it; the count is read when the
            // runnable runs, not when it is posted.
            getView().getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isViewAttached()) {
                        getView().updateBubbleCount(mDownloadManager.getNoneFinishTaskCount());
                    }
                }
            });
        }
    }

    /**
     * Results for another book, status 1, or a missing manager or download info are ignored.
     * Status 4 marks the paint done and then updates the timestamp, and any other status only
     * refreshes. Example: mBookId 12 and a result for "12" with status 4 give
     * updateDownloadStatus("12", paintId), then a tab refresh, the bubble and
     * updateTimeStamp("12").
     */
    private void onDownloadStatusChange(CartoonDownloadResult downloadResult) {
        if (downloadResult != null && String.valueOf(mBookId).equals(downloadResult.mCartoonId)) {
            if (mDataManager != null && downloadResult.mDOWNLOAD_INFO != null) {
                // The comparison works because the book id is turned into the same string form
                // used by mCartoonId.
                if (downloadResult.mDOWNLOAD_INFO.downloadStatus != 1) {
                    if (downloadResult.mDOWNLOAD_INFO.downloadStatus == 4) {
                        mDataManager.updateDownloadStatus(downloadResult.mCartoonId, downloadResult.mPaintId);
                    }
                    if (isViewAttached()) {
                        getView().refreshCurrTab();
                    }
                    onRefreshRedPoint();

                    if (downloadResult.mDOWNLOAD_INFO.downloadStatus == 4) {
                        mDataManager.updateTimeStamp(downloadResult.mCartoonId);
                    }
                }
            }
        }
    }

    public void jumpDownloadFragment() {
        if (isViewAttached()) {
            BatchDownloadTracker.downloadingClick(mReqType, mBookId);
            // The download list gets only the request type, not the book id.
            DownloadFragment downloadFragment = new DownloadFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("reqType", mReqType);
            downloadFragment.setArguments(bundle);
            getView().getCoverFragmentManager().startFragment(downloadFragment);
        }
    }
    
    /**
     * A no-op before a list loads; otherwise the manager updates the check states for reqType and
     * the view redraws the selection and the current tab.
     */
    public void checkAll(int reqType, boolean isChecked) {
        if (mDataManager != null) {
            mDataManager.checkAll(reqType, isChecked);
            getView().updateSelectionStatus(mDataManager.getChapterList());
            getView().refreshCurrTab();
        }
    }

    public int getCheckedStatus(int reqType) {
        return mDataManager != null ? mDataManager.getCheckedStatus(reqType) : 0;
    }

    public int getSelectionCount() {
        // Reads the field directly, which the restore path fills through setSelectCount.
        return mDataManager != null ? mDataManager.mSelectCount : 0;
    }

    public int getBuyCount() {
        return mDataManager != null ? mDataManager.getNeedBuyCount() : 0;
    }

    public int[] getHotFixSelectCount() {
        // The default is a two-element zero array, matching the shape of the manager's result.
        return mDataManager != null ? mDataManager.getHotFixSelectCount() : new int[]{0, 0};
    }

    public long getSelectionStorage() {
        // Uses the hot-fix storage figure, not the getSelectStorageSpace value that is saved and
        // restored.
        return mDataManager != null ? mDataManager.getHotFixSelectStorageSpace() : 0;
    }
}
