/*
 * Opens a book in the reader activity, either from a file path or from a BookItem, by putting the
 * reader's extras into an Intent and starting it from the current activity that APP holds. A
 * BookItem that CartoonUtil treats as a cartoon is handed to CartoonUtil instead of the text
 * reader. Several variants check that APP has a current activity and launch nothing when it has
 * none. The main path-based overload can also queue the app lock screen after the reader has been
 * started.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppRunState;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;

public class BookOpener {

    public BookOpener() {
    }

    /**
     * Delegates with a book ID of 0, which reaches the reader as the string "0".
     */
    public static final void openBook(String filePath, int chapterIndex, boolean fromListenBook,
            boolean isNex, boolean isHTML) {
        openBook(filePath, 0, chapterIndex, fromListenBook, isNex, isHTML);
    }

    public static final void openBook(String filePath, int bookID, int chapterIndex,
            boolean fromListenBook, boolean isNes, boolean isHTML) {
        // Without a current activity nothing is launched and the call returns silently.
        if (APP.getCurrActivity() != null) {
            Intent it = new Intent(APP.getCurrActivity(),
                    Activity_BookBrowser_TXT.class);
            it.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_FILE_PATH, filePath);
            it.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_CHAP_INDEX, chapterIndex);
            it.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_BOOK_ID, String.valueOf(bookID));
            // The isNes argument is sent as the shelf-hide flag, and fromListenBook is sent as the
            // online-read flag.
            it.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_SHELF_HIDE, isNes);
            it.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_ONLINE_READ, fromListenBook);
            it.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_FROM_WEB, isHTML);
            APP.startActivity(it);
            // The slide-in transition is applied only when AppRunState reports a state other than
            // 1.
            if (AppRunState.getCurrentState() != 1) {
                Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.anim_none);
            } 
            // All three lock conditions must hold. The lock screen is then posted to the current
            // handler, so it starts only after this call returns, following the reader launch
            // above, and with no animation.
            if (APP.appIsLock && ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock && APP.isWeixinOpen ) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Intent it = new Intent(APP.getCurrActivity(),AppLockActivity.class);
                        APP.startActivity(it);                        
                        Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
                    }
                });
            }
        }
    }

    /**
     * This overload and the next two use the literal "FilePath" key instead of the reader's
     * constant, and they send no chapter or book ID.
     */
    public static final void openBookForResult(Activity activity, String filePath, int code) {
        Intent it = new Intent(activity, Activity_BookBrowser_TXT.class);
        it.putExtra("FilePath", filePath);
        activity.startActivityForResult(it, code);
    }

    public static final void openBookForResult(Activity activity, String filePath, int code,
            Class<? extends Activity> c) {
        Intent it = new Intent(activity, c);
        it.putExtra("FilePath", filePath);
        activity.startActivityForResult(it, code);
    }

    public static final void openBook(Activity activity, String filePath) {
        Intent it = new Intent(activity, Activity_BookBrowser_TXT.class);
        it.putExtra("FilePath", filePath);
        activity.startActivity(it);
    }

    /**
     * Unlike the other APP-based variants, this one does not check for a missing current activity.
     */
    public static final void openBook(String filePath, Class<? extends Activity> c) {
        Intent it = new Intent(APP.getCurrActivity(), c);
        it.putExtra("FilePath", filePath);
        APP.startActivity(it);
    }

    public static final void openBook(BookItem book, int chapterIndex) {
        if (APP.getCurrActivity() != null) {
            if (book != null) {
                // The download total size alone decides whether the item opens as a cartoon.
                if (CartoonUtil.isDBCartoon(book.mDownTotalSize)) {
                    CartoonUtil.openCartoon(book.mBookID, chapterIndex, 1, 0);
                } else {
                    Intent it = new Intent(APP.getCurrActivity(), Activity_BookBrowser_TXT.class);
                    it.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_FILE_PATH, book.mFile);
                    it.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_CHAP_INDEX, chapterIndex);
                    // The same chapter is sent as the index and, counted from 1, as the chapter to jump to.
                    it.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_GOTO_CHAPTER, chapterIndex + 1);
                    // The reader is started for a result with request code 0.
                    APP.getCurrActivity().startActivityForResult(it, 0);
                }
            }
        }
    }

    public static void openBook(BookItem book) {
        if (APP.getCurrActivity() != null) {
            if (book != null) {
                if (CartoonUtil.isDBCartoon(book.mDownTotalSize)) {
                    // CartoonUtil splits the saved read position into two ints, which are passed
                    // on as the cartoon's first and second position arguments.
                    int[] readInfo = CartoonUtil.getReadPaint(book.mReadPosition);
                    CartoonUtil.openCartoon(book.mBookID, readInfo[0], readInfo[1]);
                } else {
                    Intent it = new Intent(APP.getCurrActivity(), Activity_BookBrowser_TXT.class);
                    it.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_FILE_PATH, book.mFile);
                    // Here the saved position is sent unchanged as both the index and the go-to
                    // chapter. For example, position 4 sends 4 and 4, while the chapter overload
                    // sends 4 and 5.
                    it.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_CHAP_INDEX, book.mReadPosition);
                    it.putExtra(Activity_BookBrowser_TXT.INTENT_EXTRA_GOTO_CHAPTER, book.mReadPosition);
                    APP.getCurrActivity().startActivityForResult(it, 0);
                }
                // The transition is cleared on both the cartoon branch and the text branch.
                Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
            }
        }
    }

}
