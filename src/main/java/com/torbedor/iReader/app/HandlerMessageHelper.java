package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.xincao.midu.R;

import java.lang.ref.WeakReference;

import app.serialepub.task.ReadOrderDispatcher;
import app.serialepub.task.TaskManager;
import task.TaskObservable;
import task.TaskObserver;

/**
 * Handles a page's messages on behalf of the fragment or activity that shows it (the
 * controller), and follows its pause, resume and results: here a book that the store has fetched
 * (message 110) opens in the reader, and a fetch that failed (120) ends its progress dialog with
 * the app's message. Subclasses handle the messages of their pages and return true for those they
 * took.
 */
public class HandlerMessageHelper {

    protected WeakReference<Activity> mActivity;
    protected Handler.Callback mCallback;
    protected WeakReference<Object> mControler;
    /** The controller shows a web page. */
    protected boolean isWebPage;

    public HandlerMessageHelper(Activity activity, Handler.Callback callback, Object controler) {
        mActivity = new WeakReference<Activity>(activity);
        mCallback = callback;
        mControler = new WeakReference<Object>(controler);
    }

    public Activity getActivity() {
        return mActivity.get();
    }

    /** True when the message was handled here. */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 110:
                openBook(msg.getData());
                return true;
            case 120:
                hideProgressDialog();
                APP.showToast(R.string.download_fail);
                return true;
            default:
                return false;
        }
    }

    /**
     * Opens a book the store has fetched, at the chapter given (0-based). A serial EPUB read online
     * is fetched by the front task that ReadOrderDispatcher set before it sent this: that runs
     * first, and the book opens once it is there.
     */
    private void openBook(final Bundle data) {
        final String path = data == null ? null : data.getString("BookPathName");
        if (TextUtils.isEmpty(path) || getActivity() == null) {
            return;
        }
        if (!FILE.isExist(path)) {
            APP.showProgressDialog(AppStrings.STR_OPENING_TIP, new ReadOrderDispatcher.FrontTaskCancelListener());
            TaskManager.getInstance().startFrontTaskWithObserver(new TaskObserver() {
                @Override
                public void update(TaskObservable observable, boolean finish, Object message) {
                    APP.hideProgressDialog();
                    if (finish && FILE.isExist(path)) {
                        openBook(data);
                    } else {
                        APP.showToast(R.string.chapter_accept_fail);
                    }
                }
            });
            return;
        }
        Intent intent = new Intent(getActivity(), Activity_BookBrowser_TXT.class);
        intent.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_FILE_PATH, path);
        if (data.containsKey("ChapID")) {
            intent.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_CHAP_INDEX, data.getInt("ChapID"));
        }
        intent.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_BOOK_ID, String.valueOf(data.getInt("BookId")));
        intent.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_FROM_WEB, data.getBoolean("FromWeb"));
        intent.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_ONLINE_READ, data.getBoolean("OnlineRead"));
        getActivity().startActivity(intent);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void hideProgressDialog() {
        APP.hideProgressDialog();
    }
}
