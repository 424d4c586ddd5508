/*
 * Holds process-wide static state and helpers. The activity set through setCurrActivity decides
 * which Handler receives app messages and which ActivityBase shows alerts and progress dialogs,
 * with a main-thread Handler as the fallback. UI work goes through runOnMain, which runs inline on
 * the main thread and posts otherwise; the current activity is looked up again when the posted
 * work runs. Start-up runs initAPPOnWelcome, then initAPPData (once, guarded by mInited), then
 * initTheme, while initOnThread and initAdManager cover the rest. A synchronized record of the
 * book being opened gates opening and chapter appends, and onAppExit finishes activities before
 * killing the process.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AbsListView;
import android.widget.Toast;

import com.torbedor.iReader.DB.TableInitHelper;
import com.torbedor.ad.AdManager;
import com.torbedor.iReader.BroadcastReceiver.ScreenFitlerReceiver;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.booklist.BookListAddCallback;
import com.torbedor.iReader.online.ui.booklist.BookListChannelItemBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.AbsTheme;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.SkinTheme;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.booklist.service.BookListManager;
import app.booklist.service.PagedResult;
import monitor.MonitorLogWriter;

/**
 * 全局应用状态：当前Activity与其Handler、对话框、Toast、进度框，以及几个跨界面的标志。
 * Dialogs and progress go through the current {@link ActivityBase}; calls from any thread are
 * moved to the main thread.
 */
public class APP {

    /** Cancel callback of a progress dialog; the tag given with the dialog comes back. */
    public interface ProgressDialogListener {
        void onCancel(Object tag);
    }

    /**
     * Adds nothing to ProgressDialogListener, so an instance of it can be passed wherever that
     * type is taken.
     */
    public interface ProgressCancelListener extends ProgressDialogListener {
    }

    public interface OnProgressCancelListener extends ProgressDialogListener {
    }

    public interface CancelCallback extends ProgressDialogListener {
    }

    /** 当前皮肤 */
    public static AbsTheme mITheme;
    /** 阅读/漫画屏幕方向 */
    public static boolean isScreenPortrait = true;
    public static boolean isInMultiWindowMode;
    public static boolean isInMultiWindowBottom;
    public static boolean isStartBookShelf;
    /** 应用锁：锁屏后回到应用需要输入密码 */
    public static boolean appIsLock;
    public static boolean isWeixinOpen;
    public static boolean mIsWifiPlay;
    public static boolean mNeedRefreshReadTime;
    public static ArrayList<String> mSearchKeys;
    public static BroadcastReceiver receiver;
    public static BroadcastReceiver screenFitlerReceiver;
    /**
     * Finished and cleared by onAppExit along with the current activity.
     */
    public static Activity welcomeActivity;
    public static Handler mBookShelfHandler;

    /** 熄屏后多久加锁 */
    private static final long APP_LOCK_DELAY = 60 * 1000;

    /**
     * Read by message sending, dialogs, startActivity and metrics; onAppExit sets it to null.
     */
    private static Activity mCurrActivity;
    /**
     * Created lazily on first use and bound to the main looper.
     */
    private static Handler mMainHandler;
    /**
     * Kept so that each new toast cancels the one still showing instead of queuing behind it.
     */
    private static Toast mToast;
    /**
     * Set at the end of initAPPData, so if a table init there throws, the next call runs the whole
     * sequence again.
     */
    private static boolean mInited;
    private static boolean mSwitchUser;
    private static boolean mEnableScrollToLeft = true;
    private static boolean mEnableScrollToRight = true;
    /**
     * mCurrBookPath and mCurrBookStatus are read and written only under the class lock, through
     * the synchronized methods.
     */
    private static String mCurrBookPath;
    private static int mCurrBookStatus;
    private static BookItem mReDownloadBookItem;
    private static WebView mTimerWebView;
    private static MonitorLogWriter mMonitorQueueHandler;

    /**
     * One shared instance, so removeCallbacks can find and drop a pending lock.
     */
    private static final Runnable mAppLockRunnable = new Runnable() {
        @Override
        public void run() {
            appIsLock = true;
        }
    };

    /** The application's context as the app's parts get it (IreaderApplication.getAppContext). */
    public static Context getAppContext() {
        IreaderApplication application = IreaderApplication.getInstance();
        // With no application instance this yields null. If the instance's getAppContext returns
        // null, the application itself is used.
        Context context = application == null ? null : application.getAppContext();
        return context != null ? context : application;
    }

    public static Resources getResources() {
        return getAppContext().getResources();
    }

    public static String getString(int resId) {
        return getResources().getString(resId);
    }

    public static String getPackageName() {
        return getAppContext().getPackageName();
    }

    /** Re-reads a settings file that changed on disk, as a restore of the settings backup does. */
    public static int getPreferenceMode() {
        return Context.MODE_MULTI_PROCESS;
    }

    public static void getMetrics(DisplayMetrics metrics) {
        // A local copy, so a change of current activity between the check and the use does not
        // matter.
        Activity act = mCurrActivity;
        if (act != null) {
            act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        } else {
            // With no current activity, the metrics come from the application's resources instead
            // of the window's display.
            metrics.setTo(getResources().getDisplayMetrics());
        }
    }

    public static boolean isInited() {
        return mInited;
    }

    // ---------------------------------------------------------------- activity / handler

    public static Activity getCurrActivity() {
        return mCurrActivity;
    }

    public static void setCurrActivity(Activity activity) {
        mCurrActivity = activity;
    }

    private static Handler getMainHandler() {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler;
    }

    /** The handler of the current activity, which handles the app's message codes. */
    public static Handler getCurrHandler() {
        Activity act = mCurrActivity;
        // Messages sent while no ActivityBase with a handler is current go to a plain main-thread
        // Handler, whose default handleMessage does nothing with them.
        if (act instanceof ActivityBase && ((ActivityBase) act).getHandler() != null) {
            return ((ActivityBase) act).getHandler();
        }
        return getMainHandler();
    }

    public static MonitorLogWriter getMonitorQueueHandler() {
        return mMonitorQueueHandler;
    }

    private static void runOnMain(Runnable r) {
        // On the main thread the work takes effect before the call returns; from other threads it
        // runs later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            getMainHandler().post(r);
        }
    }

    public static void sendMessage(Message msg) {
        getCurrHandler().sendMessage(msg);
    }

    public static void sendMessage(int what, Object obj) {
        Handler h = getCurrHandler();
        // obtainMessage sets h as the target, so the message is handled by the same handler that
        // sends it.
        h.sendMessage(h.obtainMessage(what, obj));
    }

    public static void sendMessage(int what, int arg1, int arg2) {
        Handler h = getCurrHandler();
        h.sendMessage(h.obtainMessage(what, arg1, arg2));
    }

    public static void sendMessage(int what, Object obj, Bundle data) {
        Handler h = getCurrHandler();
        Message msg = h.obtainMessage(what, obj);
        msg.setData(data);
        h.sendMessage(msg);
    }

    public static void sendEmptyMessage(int what) {
        getCurrHandler().sendEmptyMessage(what);
    }

    public static void sendEmptyMessage(int what, long delayMillis) {
        getCurrHandler().sendEmptyMessageDelayed(what, delayMillis);
    }

    public static void sendMessageDelay(Message msg, int delayMillis) {
        getCurrHandler().sendMessageDelayed(msg, delayMillis);
    }

    public static void sendMessageDelay(int what, Object obj, long delayMillis) {
        Handler h = getCurrHandler();
        h.sendMessageDelayed(h.obtainMessage(what, obj), delayMillis);
    }

    /**
     * Removes messages only from the current handler; messages queued on a previous activity's
     * handler stay queued.
     */
    public static void removeMessage(int what) {
        getCurrHandler().removeMessages(what);
    }

    public static void startActivity(Intent intent) {
        Activity act = mCurrActivity;
        if (act != null) {
            act.startActivity(intent);
        } else {
            // Starting from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, otherwise the
            // framework throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(intent);
        }
    }

    public static void startActivityForResult(Intent intent, int requestCode) {
        Activity act = mCurrActivity;
        if (act != null) {
            act.startActivityForResult(intent, requestCode);
        } else {
            // Without an activity no result can come back, so the request code is dropped and a
            // plain start is made.
            startActivity(intent);
        }
    }

    /** False when no browser could take the address. */
    public static boolean openURLByBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- toast

    public static void showToast(final CharSequence text) {
        // Null or empty text is dropped, so callers can pass a possibly missing server message
        // straight through.
        if (text == null || text.length() == 0) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mToast != null) {
                    mToast.cancel();
                }
                // Uses the application context, so the toast does not hold on to an activity that
                // may finish.
                mToast = Toast.makeText(getAppContext(), text, Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    /** Shows the toast after delay milliseconds. */
    public static void showToast(final int resId, long delay) {
        // The delay always applies, even on the main thread; the resource string is looked up when
        // the delay ends.
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showToast(resId);
            }
        }, delay);
    }

    // ---------------------------------------------------------------- dialogs

    private static ActivityBase getCurrActivityBase() {
        Activity act = mCurrActivity;
        // A finishing activity is treated as absent, so no dialog is shown on a window that is
        // going away.
        if (act instanceof ActivityBase && !act.isFinishing()) {
            return (ActivityBase) act;
        }
        return null;
    }

    /** Shows an alert on the current activity; the listener gets the button event and the tag. */
    private static void showAlert(final String title, final String content, final int btnArrayId,
                                  final IDefaultFooterListener listener, final Object tag,
                                  final Boolean cancelable) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                ActivityBase act = getCurrActivityBase();
                // With no usable activity at run time, the alert is dropped and the listener is
                // never called.
                if (act == null) {
                    return;
                }
                AlertDialogController controller = act.getAlertDialogController();
                controller.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventId, Object obj) {
                        if (listener != null) {
                            // The dialog's own obj is replaced by the caller's tag, so the
                            // listener always gets back what it passed in.
                            listener.onEvent(eventId, tag);
                        }
                    }
                });
                // A null cancelable picks the controller overload without that argument, leaving
                // its default in effect.
                if (cancelable == null) {
                    controller.showDialog(act, content, title, btnArrayId);
                } else {
                    controller.showDialog(act, content, title, btnArrayId, cancelable);
                }
            }
        });
    }

    public static void showDialog(String content, IDefaultFooterListener listener, Object tag) {
        // Uses the standard ask title and the alert_btn_d button set.
        showAlert(getString(R.string.ask_tital), content, R.array.alert_btn_d, listener, tag, null);
    }

    public static void showDialog(String title, String content, IDefaultFooterListener listener, Object tag) {
        showAlert(title, content, R.array.alert_btn_d, listener, tag, null);
    }

    public static void showDialog(String title, String content, int btnArrayId, IDefaultFooterListener listener, Object tag) {
        showAlert(title, content, btnArrayId, listener, tag, null);
    }

    public static void showDialog_custom(String title, String content, int btnArrayId, IDefaultFooterListener listener,
                                         boolean cancelable, Object tag) {
        showAlert(title, content, btnArrayId, listener, tag, cancelable);
    }

    /** 只有一个确定按钮 */
    public static void showDialog_OK(String title, String content, IDefaultFooterListener listener, Object tag) {
        // Uses the alert_btn_ok button set.
        showAlert(title, content, R.array.alert_btn_ok, listener, tag, null);
    }

    public static void showDialog_OK_new(String title, String content, IDefaultFooterListener listener, boolean cancelable) {
        showAlert(title, content, R.array.alert_btn_ok, listener, null, cancelable);
    }

    // ---------------------------------------------------------------- book lists

    public static void showAdd2BookListDialog(String[] ids, BookListAddCallback callback) {
        // Uses the current activity, no local-book notice and an empty book name.
        showAdd2BookListDialog(mCurrActivity, false, "", ids, callback);
    }

    /**
     * 把书籍加入书单：列出我创建的书单，选中的书单加入 ids。hasLocalBook: 已略去所选的本地书籍。
     * The callback runs on the main thread: onSuccess with the chosen list's id, else onError.
     */
    public static void showAdd2BookListDialog(final Context context, boolean hasLocalBook, String bookName,
                                              final String[] ids, final BookListAddCallback callback) {
        if (hasLocalBook) {
            // Only a notice; the remaining ids are still offered for adding.
            showToast(R.string.book_list__general__local_book_can_not_add_to_book_list);
        }
        // A single book is passed as bookId. For example, {"12"} gives "12", while {"12", "13"} or
        // null gives "".
        String bookId = ids != null && ids.length == 1 ? ids[0] : "";
        BookListManager.getInstance().fetchMyBookList(2, 1, 100, bookId, new BookListManager.FetchMyBookListCallback() {
            @Override
            public void onFetchMyBookListSuccess(final PagedResult<BookListChannelItemBean[]> result) {
                // The fetch callback may arrive on another thread, so the chooser is built on the
                // main thread.
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        showBookListChooser(context, result.mValue, ids, callback);
                    }
                });
            }

            @Override
            public void onFetchMyBookListError(int code, String msg) {
                // The server message is toasted and the callback gets onError.
                onAdd2BookListResult(callback, msg, 0);
            }
        });
    }

    private static void showBookListChooser(Context context, BookListChannelItemBean[] lists, final String[] ids,
                                            final BookListAddCallback callback) {
        // The given context is used when it is an unfinished activity; otherwise the current
        // activity is used, which may be null.
        Activity act = context instanceof Activity && !((Activity) context).isFinishing() ? (Activity) context : mCurrActivity;
        // LinkedHashMap keeps the server's order. An id that is not an integer skips that list,
        // and a repeated id keeps its first position but takes the later name.
        Map<Integer, String> items = new LinkedHashMap<Integer, String>();
        for (int i = 0; lists != null && i < lists.length; i++) {
            try {
                items.put(Integer.parseInt(lists[i].id), lists[i].name);
            } catch (NumberFormatException e) {
            }
        }
        // No parsable list, or no activity to show the dialog on, is reported as an error with the
        // no-book-list message.
        if (items.isEmpty() || act == null) {
            onAdd2BookListResult(callback, getString(R.string.my_booklist_no_book), 0);
            return;
        }
        final ListDialogHelper helper = new ListDialogHelper(act, items);
        helper.buildDialogSys(act, new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                helper.updateView(position);
                // The row id passed in is used as the book list id sent to the server and reported
                // back on success.
                final int bookListId = (int) id;
                BookListManager.getInstance().addBookToBookList(bookListId, ids, new BookListManager.AddBookCallback() {
                    @Override
                    public void onAddBookSuccess() {
                        // Because 0 stands for failure, a list whose id is 0 would be reported to
                        // the callback as onError.
                        onAdd2BookListResult(callback, getString(R.string.book_list_add_to_book_list_dialog__success), bookListId);
                    }

                    @Override
                    public void onAddBookError(int code, String msg) {
                        onAdd2BookListResult(callback, msg, 0);
                    }
                });
            }
        }).show();
    }

    /** Toasts msg and tells the callback on the main thread; a bookListId of 0 means failure. */
    private static void onAdd2BookListResult(final BookListAddCallback callback, String msg, final int bookListId) {
        // A null or empty msg shows no toast, but the callback still runs.
        showToast(msg);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A null callback is allowed; only the toast is shown then.
                if (callback == null) {
                    return;
                }
                if (bookListId != 0) {
                    callback.onSuccess(bookListId);
                } else {
                    callback.onError();
                }
            }
        });
    }

    // ---------------------------------------------------------------- progress

    public static void showProgressDialog(String msg) {
        showProgressDialog(msg, null, null);
    }

    public static void showProgressDialog(String msg, ProgressDialogListener listener) {
        showProgressDialog(msg, listener, null);
    }

    public static void showProgressDialog(String msg, ProgressDialogListener listener, Object tag) {
        // A null activity means the current one.
        showProgressDialog(null, msg, listener, tag);
    }

    /** On the given activity, or on the current one when it is null or not an ActivityBase. */
    public static void showProgressDialog(Activity activity, String msg, ProgressDialogListener listener) {
        showProgressDialog(activity, msg, listener, null);
    }

    private static void showProgressDialog(final Activity activity, final String msg,
                                           final ProgressDialogListener listener, final Object tag) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The given activity is used only if it is an unfinished ActivityBase; otherwise
                // the current one at run time is used.
                ActivityBase act = activity instanceof ActivityBase && !activity.isFinishing()
                        ? (ActivityBase) activity : getCurrActivityBase();
                if (act == null) {
                    return;
                }
                // Listener and tag are stored on the activity before showing, so a cancel there
                // can report the tag.
                act.setDialogListener(listener, tag);
                act.showProgressDialog(msg);
            }
        });
    }

    public static void hideProgressDialog() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Hides the dialog on whichever activity is current when this runs, which need not
                // be the one it was shown on.
                ActivityBase act = getCurrActivityBase();
                if (act != null) {
                    act.hideProgressDialog();
                }
            }
        });
    }

    /** Hides the progress dialog and tells its listener that it was cancelled. */
    public static void cancelProgressDialog() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                ActivityBase act = getCurrActivityBase();
                if (act == null) {
                    return;
                }
                // The listener is read before the dialog is hidden.
                ProgressDialogListener listener = act.getDialogProgressListener();
                act.hideProgressDialog();
                if (listener != null) {
                    // The listener gets null here, not the tag passed when the dialog was shown.
                    listener.onCancel(null);
                }
            }
        });
    }

    // ---------------------------------------------------------------- book being opened

    /** status: 3 打开中, 2 已追加章节 */
    public static synchronized void setCurrBook(String bookPath, int status) {
        // All of these methods share the APP class lock, so a path and its status always change
        // together.
        mCurrBookPath = bookPath;
        mCurrBookStatus = status;
    }

    public static synchronized void clearBookStatus() {
        mCurrBookPath = null;
        mCurrBookStatus = 0;
    }

    /** False while the same book is already being opened. */
    public static synchronized boolean canBookOpen(String bookPath) {
        // Example: with status 3 and path "/a", canBookOpen("/a") is false, while "/b", null, or
        // status 2 with "/a" gives true.
        return !(mCurrBookStatus == 3 && bookPath != null && bookPath.equals(mCurrBookPath));
    }

    /** A downloaded chapter is appended only to the book in hand, or when no book is in hand. */
    public static synchronized boolean canBookAppend(String bookPath) {
        // Example: with no current path, any book may append. With "/a" current, only "/a" may; a
        // null argument is then refused.
        return mCurrBookPath == null || mCurrBookPath.equals(bookPath);
    }

    public static void setReDownloadBookItem(BookItem item) {
        mReDownloadBookItem = item;
    }

    public static void getBooksExtraInfo(String bookIds) {
        // Extra book info comes from the bookshelf sync job; nothing to fetch without ids.
        if (bookIds == null || bookIds.length() == 0) {
            return;
        }
    }

    // ---------------------------------------------------------------- scrolling of the main tabs

    public static void setEnableScrollToLeft(boolean enable) {
        mEnableScrollToLeft = enable;
    }

    public static void setEnableScrollToRight(boolean enable) {
        mEnableScrollToRight = enable;
    }

    public static boolean getEnableScrollToLeft() {
        return mEnableScrollToLeft;
    }

    public static boolean getEnableScrollToRigh() {
        return mEnableScrollToRight;
    }

    public static void setPauseOnScrollListener(AbsListView listView) {
        setPauseOnScrollListener(listView, null);
    }

    public static void setPauseOnScrollListener(AbsListView listView, AbsListView.OnScrollListener listener) {
        // A null listView is ignored, and a null listener clears any scroll listener set before.
        if (listView != null) {
            listView.setOnScrollListener(listener);
        }
    }

    // ---------------------------------------------------------------- web view timers

    public static void initWebViewThread() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The WebView is created once. If construction throws, the field stays null and
                // pause and resume do nothing.
                if (mTimerWebView == null) {
                    try {
                        mTimerWebView = new WebView(getAppContext());
                    } catch (Throwable e) {
                        mTimerWebView = null;
                    }
                }
            }
        });
    }

    public static void pauseWebViewTimers() {
        if (mTimerWebView != null) {
            // WebView timers are global to the process, so this pauses them for every WebView in
            // the app, not just this one.
            mTimerWebView.pauseTimers();
        }
    }

    public static void resumeWebViewTimers() {
        if (mTimerWebView != null) {
            mTimerWebView.resumeTimers();
        }
    }

    // ---------------------------------------------------------------- app lock

    public static void addAppLockScreenRunnable() {
        // Removing first means repeated calls restart the 60-second wait instead of stacking
        // locks.
        getMainHandler().removeCallbacks(mAppLockRunnable);
        getMainHandler().postDelayed(mAppLockRunnable, APP_LOCK_DELAY);
    }

    public static void removeAppLockRunnable() {
        getMainHandler().removeCallbacks(mAppLockRunnable);
    }

    /** From Android N on, screen on/off broadcasts reach only receivers registered at runtime. */
    public static void registerBroadcastReceiversIfAboveAndroidN(Context context) {
        // Below N, or when the receiver already exists, nothing is registered, so repeated calls
        // never register twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || screenFitlerReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        screenFitlerReceiver = new ScreenFitlerReceiver();
        // Registered on the application context, so it outlives any single activity.
        context.getApplicationContext().registerReceiver(screenFitlerReceiver, filter);
    }

    // ---------------------------------------------------------------- start and exit

    public static void initTheme() {
        if (mITheme == null) {
            // The theme is created once, but initVersion runs on every call with the reader skin
            // from the current config.
            mITheme = new SkinTheme(ITheme.DEFAULT_SKIN_NAME, getAppContext());
        }
        mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
    }

    public static void initAPPData() {
        if (mInited) {
            return;
        }
        Device.init();
        TableInitHelper.initSignTB();
        TableInitHelper.initIdeaTB();
        TableInitHelper.initPercentIdeaTB();
        TableInitHelper.initRelationTB();
        TableInitHelper.initChannelTB();
        TableInitHelper.initBatchDownloadTB();
        TableInitHelper.initEditorPackTB();
        TableInitHelper.initEditorEmotTB();
        // The mInited guard keeps this tracker from being registered more than once.
        IreaderApplication.getInstance().registerActivityLifecycleCallbacks(new ActivityTracker());
        mInited = true;
    }

    public static void initAPPOnWelcome() {
        // A start locks the app: its screens ask for the app lock's password when the lock is on.
        appIsLock = true;
        initAPPData();
        initTheme();
    }

    /** Work of the start that may run off the main thread. */
    public static void initOnThread() {
        // The log writer is created and started at most once per process.
        if (mMonitorQueueHandler == null) {
            mMonitorQueueHandler = new MonitorLogWriter();
            mMonitorQueueHandler.start();
        }
    }

    /** Gives the ad module the device's parameters and loads the ad schedule it has stored. */
    public static void initAdManager() {
        AdManager manager = AdManager.getInstance();
        // Parameters are set before the schedule is loaded.
        manager.setExtAppParams(DeviceInfor.getBaseParams(getAppContext()));
        manager.loadAdSchedule(getAppContext());
    }

    public static void setSwitchUser(boolean switchUser) {
        mSwitchUser = switchUser;
    }

    public static void logout() {
        Account.getInstance().logout();
    }

    public static void onAppExit() {
        Activity act = mCurrActivity;
        if (act != null) {
            act.finish();
        }
        if (welcomeActivity != null) {
            welcomeActivity.finish();
            welcomeActivity = null;
        }
        // Cleared so that later calls no longer reach the finishing activity.
        mCurrActivity = null;
        // Posted, so the kill runs after the main-thread work already queued at the time of the
        // call.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                killProcessWhenExit();
            }
        });
    }

    public static void killProcessWhenExit() {
        // Ends this app's own process at once, without further lifecycle callbacks.
        Process.killProcess(Process.myPid());
    }
}
