package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.read.Book.BookItem;

/**
 * 应用运行状态，保存在偏好中，进程被杀或崩溃后用来恢复界面：
 * 1 书架，2 阅读中，3 第三个标签页，4 第四个标签页，5 书城。
 */
public class AppRunState {

    private static final String PREFS_NAME = "app_run_state";
    private static final String KEY_STATE = "state";

    private static SharedPreferences prefs() {
        return APP.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getCurrentState() {
        return prefs().getInt(KEY_STATE, 1);
    }

    public static void setCurrentState(int state) {
        // commit, so that a crash right after still leaves the state on disk
        prefs().edit().putInt(KEY_STATE, state).commit();
    }

    /** Starts the screen the app is to show; the shelf reopens a book left in state 2. */
    public static void recoverState(Activity activity, Intent launchIntent) {
        if (activity == null || launchIntent == null) {
            return;
        }
        activity.startActivity(launchIntent);
    }

    /** The shelf row of the book that was open when the state was last 2, or null. */
    public static BookHolder getCurrBookHolder(ActivityBase activity) {
        long id = SPHelperTemp.getInstance().getLong("state_recover_key_id", 0);
        if (id <= 0) {
            return null;
        }
        BookItem book = DBAdapter.getInstance().queryBook(id);
        if (book == null) {
            return null;
        }
        BookHolder holder = new BookHolder();
        holder.mID = book.mID;
        holder.mBookName = book.mName;
        holder.mBookType = book.mType;
        holder.mIsUpdateCover = book.mIsUserDefCover;
        holder.mCoverPath = book.mCoverPath;
        holder.mBookPath = book.mFile;
        holder.mBookId = book.mBookID;
        holder.mNewChapter = book.mNewChapCount > 0;
        holder.mAuthor = book.mAuthor;
        holder.mReadsummary = book.mReadSumary;
        holder.mReadPosition = book.mReadPosition;
        holder.mReadPercent = String.valueOf(book.mReadPercent);
        holder.mDownTotalSize = book.mDownTotalSize;
        holder.mResourceType = book.mResourceType;
        return holder;
    }
}
