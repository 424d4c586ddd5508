/*
 * Shows a handwritten-notebook file and keeps its bookshelf record up to date. onCreate reads the
 * file path argument, builds a NoteEngine with a page-bitmap loader and looks up the stored book;
 * onViewCreated then opens the note asynchronously. Engine events arrive in engineCallback and are
 * turned into app messages, which handleMessage handles. When the engine is ready, the book record
 * is inserted if it is missing and the page list is requested. When the page list arrives, it goes
 * to the view, which then jumps to the saved read position. The paging methods clamp indexes
 * against notePages, and save writes the current page number back to the database.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.handwrite.engine.EngineCallback;
import com.torbedor.iReader.handwrite.engine.NoteEngine;
import com.torbedor.iReader.handwrite.engine.NoteInfo;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.NotebookBrowserFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import handwrite.notebitmap.NotePageBitmapLoader;

public class NotebookBrowserPresenter extends FragmentPresenter<NotebookBrowserFragment> {

    /**
     * Null until queryBook finds the file or initBookAndPages inserts a new record.
     */
    private BookItem bookItem;
    private String filePath;
    /**
     * Appended to by the page-list event and never cleared here; the view and all paging methods
     * index into this list.
     */
    private List<NotePage> notePages = new ArrayList<NotePage>();
    /**
     * Snapshot taken by saveResetNotePage; null until then.
     */
    private NotePage resetPage;
    private NoteEngine engine;
    private NotePageBitmapLoader bitmapLoadManager;

    /**
     * 执行引擎回调
     */
    private EngineCallback engineCallback = new EngineCallback() {

        // Turns engine event codes into app messages so the work continues in handleMessage; codes
        // not listed here are ignored.
        @Override
        public void onEvent(int what, Object... args) {
            switch (what) {
                case 1048579: // 引擎准备完成
                    APP.sendEmptyMessage(R.id.note_svr_prepare_complete);
                    break;
                case 1048580: // 引擎准备失败
                    APP.sendEmptyMessage(R.id.note_svr_prepare_fail);
                    break;
                case 1048832: // 笔记页列表提取完成
                    // A page-list event with no arguments is reported as an extraction failure.
                    if (args != null && args.length > 0) {
                        List<NotePage> list = (List<NotePage>) args[0];
                        notePages.addAll(list);
                        APP.sendEmptyMessage(R.id.note_svr_extract_notepage_complete);
                    } else {
                        APP.sendEmptyMessage(R.id.note_svr_extract_notepage_fail);
                    }
                    break;
                case 1048833: { // 笔记页图片提取完成
                    if (args != null && args.length > 0) {
                        NotePage notePage = (NotePage) args[0];
                        // The extracted page travels as msg.obj; on the failure path obj is null.
                        Message msg = APP.getCurrHandler().obtainMessage(R.id.note_svr_extract_png_complete, notePage);
                        APP.sendMessage(msg);
                    } else {
                        Message msg = APP.getCurrHandler().obtainMessage(R.id.note_svr_extract_png_fail, null);
                        APP.sendMessage(msg);
                    }
                    break;
                }
                case 1048834: { // 笔记页图片提取失败
                    // The failure code may still carry the page, which is forwarded as msg.obj or
                    // as null.
                    NotePage notePage = null;
                    if (args != null && args.length > 0) {
                        notePage = (NotePage) args[0];
                    }
                    Message msg = APP.getCurrHandler().obtainMessage(R.id.note_svr_extract_png_fail, notePage);
                    APP.sendMessage(msg);
                    break;
                }
            }
        }
    };

    public NotebookBrowserPresenter(NotebookBrowserFragment view) {
        super(view);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // True means the message was handled here; only unmatched codes reach super.handleMessage.
        boolean result = true;
        switch (msg.what) {
            case R.id.note_svr_prepare_complete:
                initBookAndPages();
                break;

            case R.id.note_svr_prepare_fail:
                APP.showToast(R.string.tip_openbook_fail);
                mView.exit();
                break;
            case R.id.note_svr_extract_notepage_complete:
                mView.setData(notePages);
                // mReadPosition holds the page number as text written by save, for example "3"
                // leads to toPage(3), which scrolls to index 2; a value that does not parse is
                // only logged.
                if (bookItem != null && !TextUtils.isEmpty(bookItem.mReadPosition)) {
                    try {
                        Integer pageNum = Integer.valueOf(bookItem.mReadPosition);
                        toPage(pageNum);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.note_svr_extract_notepage_fail:
                break;
            default:
                result = false;
                break;
        }
        return result ? result : super.handleMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = mView.getArguments();
        if (bundle != null) {
            // Defaults to "", so a missing extra takes the same failure path as a missing bundle.
            filePath = bundle.getString(ActivityBookBrowserNotebook.INTENT_EXTRA_FILE_PATH, "");
            if (!TextUtils.isEmpty(filePath)) {
                setEngine(new NoteEngine());
                // The loader is built on the engine just set, so setEngine must run first.
                bitmapLoadManager = new NotePageBitmapLoader(getEngine());
                // May return null for a file not yet on the shelf; initBookAndPages creates the
                // record later.
                bookItem = DBAdapter.getInstance().queryBook(filePath);
            } else {
                // The failure message makes handleMessage show a toast and exit the view.
                APP.sendEmptyMessage(R.id.note_svr_prepare_fail);
            }
        } else {
            APP.sendEmptyMessage(R.id.note_svr_prepare_fail);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!TextUtils.isEmpty(filePath)) {
            // Relies on onCreate having created the engine for the same non-empty path.
            openNote(filePath);
        } else {
            APP.sendEmptyMessage(R.id.note_svr_prepare_fail);
        }
    }

    @Override
    public void onDestroy() {
        // The engine is recycled before the bitmap loader's cache is cleared.
        closeNote();
        if (getBitmapLoadManager() != null) {
            getBitmapLoadManager().clear();
        }
        super.onDestroy();
    }

    public void save() {
        if (bookItem != null) {
            // A missing name is replaced by "" before the pinyin fields are computed.
            String t = (TextUtils.isEmpty(bookItem.mName) ? "" : bookItem.mName);
            bookItem.mPinYin = core.getPinYinStr(t);
            bookItem.mPinYinAll = SearchLocalBookUtil.getPinYin(t);
            // 刷新阅读时间
            bookItem.mReadTime = System.currentTimeMillis();
            bookItem.mLastUpdateDate = System.currentTimeMillis();
            // 保存当前阅读位置
            bookItem.mReadPosition = String.valueOf(getCurrentNotePageNum());
            DBAdapter.getInstance().updateBook(bookItem);
            // When the shelf is sorted by time, the just-read book is moved to the front.
            if (BookSHUtil.isTimeSort()) {
                DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
            }
        }
    }

    private void initBookAndPages() {
        //save book to db
        if (bookItem == null) {
            bookItem = new BookItem(filePath);
            NoteInfo noteInfo = NoteEngine.parseNoteInfo(filePath);
            if (noteInfo != null) {
                bookItem.mISBN = noteInfo.mBookId;
                bookItem.mAuthor = noteInfo.mAuthor;
            }
            bookItem.mBookID = 0;
            bookItem.mType = 29;// 笔记书
            bookItem.mBookSrc = 4;// 本地笔记书
            bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            bookItem.mID = DBAdapter.getInstance().insertBook(bookItem);
        }
        // Page extraction starts only after the engine reports it is ready, and the view is told
        // the book opened before the pages arrive.
        getEngine().extractNotePageListAsync(engineCallback);
        mView.openBookSuccess();
    }

    public List<NotePage> getNotePages() {
        return notePages;
    }

    public void setEngine(NoteEngine engine) {
        // Replacing the engine recycles the old one, while passing the current instance again
        // keeps it; every new engine gets engineCallback.
        if (this.engine != null && this.engine != engine) {
            this.engine.recycle();
        }
        this.engine = engine;
        if (engine != null) {
            engine.setEngineCallback(engineCallback);
        }
    }

    public NoteEngine getEngine() {
        return engine;
    }

    public void openNote(String filepath) {
        getEngine().openNoteAsync(filepath);
    }

    public void loadNotePageBitmap(NotePage notePage, NotePageBitmapLoader.BitmapLoadListener ll) {
        getBitmapLoadManager().load(notePage, ll);
    }

    public void cancelLoadNotePageBitmap(NotePage notePage) {
        getBitmapLoadManager().cancelLoad(notePage);
    }

    public void closeNote() {
        if (engine != null) {
            engine.recycle();
        }
    }

    public void toPrePage() {
        int index = mView.getCurrentShowPosition();
        // For example, with 5 pages and a reported position of 7, the index is clamped to 4 and
        // then scrolls to 3; at position 0 or less the first-page tip is shown.
        if (index <= 0) {
            mView.showFirstPageTip();
        } else {
            if (index > notePages.size() - 1) {
                index = notePages.size() - 1;
            }
            index--;
            mView.smoothScrollToPosition(index);
        }
    }

    public void toNextPage() {
        int index = mView.getCurrentShowPosition();
        // With 5 pages, position 4 shows the last-page tip and position -1 becomes 0 and then
        // scrolls to 1; with no pages the bound is -1, so the tip is always shown.
        if (index >= notePages.size() - 1) {
            mView.showLastPageTip();
        } else {
            if (index < 0) {
                index = 0;
            }
            index++;
            mView.smoothScrollToPosition(index);
        }
    }

    public void toPage(int pageNum) {
        // pageNum is 1-based: 0 becomes index 0, and 9 with 5 pages becomes index 4; with no pages
        // the index ends at -1.
        int index = pageNum - 1;
        if (index < 0) {
            index = 0;
        }
        if (index >= notePages.size()) {
            index = notePages.size() - 1;
        }
        mView.scrollToPosition(index);
    }

    public int getPageCount() {
        return engine.getPageCount();
    }

    public BookItem getBookItem() {
        return bookItem;
    }

    public String getBookName() {
        return getBookItem() != null ? getBookItem().mName : "";
    }

    /**
     * Returns null when there is no view or the shown position is outside notePages.
     */
    public NotePage getCurrentNotePage() {
        if (mView == null) {
            return null;
        }
        int currPos = mView.getCurrentShowPosition();
        NotePage notePage = null;
        if (notePages != null && currPos >= 0 && currPos < notePages.size()) {
            notePage = notePages.get(currPos);
        }
        return notePage;
    }

    public int getCurrentNotePageNum() {
        return getCurrentNotePage() != null ? getCurrentNotePage().mPageNum : 1;
    }


    /**
     * Pages are matched by mPageNum, not by identity; this gives false when the list is empty or
     * either page is null.
     */
    public boolean isFirstPage(NotePage notePage) {
        boolean flag = false;
        if (notePages.size() > 0) {
            NotePage firstPage = notePages.get(0);
            if (firstPage != null && notePage != null) {
                if (firstPage.mPageNum == notePage.mPageNum) {
                    flag = true;
                } else {
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * Same rule as isFirstPage, applied to the last element.
     */
    public boolean isLastPage(NotePage notePage) {
        boolean flag = false;
        if (notePages.size() > 0) {
            NotePage lastPage = notePages.get(notePages.size() - 1);
            if (lastPage != null && notePage != null) {
                if (lastPage.mPageNum == notePage.mPageNum) {
                    flag = true;
                } else {
                    flag = false;
                }
            }
        }
        return flag;
    }

    public void goToOnlineBook() {
        try {
            // The book name is URL-encoded as UTF-8 and appended after the fixed "0&bn=" part; the
            // launcher receives the URL after appendURLParam.
            String url = URL.URL_MORE_BOOK + "0&bn=" + URLEncoder.encode(bookItem.mName, "UTF-8");
            String finalUrl = URL.appendURLParam(url);
            OnlineUrlLauncher.startURL(finalUrl, "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void saveResetNotePage() {
        // Remembers the page shown now; this is null if no page is visible.
        resetPage = getCurrentNotePage();
    }

    public int getResetNotePageNum() {
        // Falls back to the current page when nothing was saved or the saved page was null.
        return resetPage != null ? resetPage.mPageNum : getCurrentNotePageNum();
    }

    public NotePageBitmapLoader getBitmapLoadManager() {
        return bitmapLoadManager;
    }

}
