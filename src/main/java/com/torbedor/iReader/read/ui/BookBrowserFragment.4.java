package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import app.talrerio.TalreRioManager2;
import app.cloud.sync.CloudSyncManager;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.ShelfBookItem;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.core.valviVio.ValviVioHelper;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.OnlineBookManager;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ChapAdvBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.OpenBookInfo;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import app.valvivio.task.DrmTokenTask;
import app.idea.db.ServerIdeaNumTable;
import app.idea.db.ServerIdeaTable;
import java.lang.reflect.Field;
import report.EpubFileChecker;
import report.OpenBookSilentUploader;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback
{
    public LayoutCore mCore;
    public AbstractBook mBook;
    public boolean mIsCurrFee;
    public String mPath;
    private String bookId2;
    private int curChapIndex = -1;
    private boolean isAutoOrderChecked = false;
    private boolean isDrmChecked;
    private boolean isBookOpened;
    private boolean isPaused;
    private boolean flagO;
    private float brightness;
    private boolean flagC;
    private boolean flagB;
    private boolean fromBookshelf;
    private boolean hasReported;
    boolean hasReported2 = false;
    private boolean isFineBookFlag;
    private OpenBookInfo coreClassData = new OpenBookInfo();
    private TTSController ttsController;
    private BookUpdater bookMenuWindow;
    private BookPageController bookViewAnimator;
    private Relation relation;
    private IReadWidget readWidget;
    private boolean bottomAdjustEnabled;
    private HighLighter highLighter;
    private PageSwitcher pageSwitcher;

    @Override
    public void finish()
    {
        try
        {
            // Unregistered before any early return, so it happens even when the exit is deferred.
            if (ttsController != null)
            {
                ttsController.uninitTTSBroadcastReceiver();
            }

            // While the core exists but the book is not open yet, finish does nothing unless flagO
            // is set, so leaving during an open is ignored.
            if ((mCore != null) && !mCore.isBookOpened() && !flagO)
            {
                return;
            }
            if (confirmExitWithDownloads())
            {
                return;
            }
            OnlineBookManager.getInstance().closeBook();
            boolean isFirstOpenBook;

            isFirstOpenBook = flagC && (mBook != null) && mBook.isFirstOpen();

            BookItem bi;
            bi = mBook == null ? null : mBook.getBookItem();

            String bookId;
            // Without a book item, the fragment's hash code stands in as the download key.
            bookId = bi == null ? String.valueOf(hashCode()) : bi.mFile;
            boolean downloaded = Ebk3DownloadManager.getInstance().hasStarted(bookId);

            if (isFirstOpenBook && !mIsCurrFee)
            {
                // A successful fee flag is consumed once: it is reset and the shelf prompt is
                // skipped for this exit.
                if (PackDownloadManager.getInstance().getFeeSuccess())
                {
                    PackDownloadManager.getInstance().setFeeSuccess(false);
                }
                else if (!downloaded)
                {
                    // 查找本地库中是否存在这本书
                    BookItem localBook = null;
                    if (bi != null)
                    {
                        localBook = DBAdapter.getInstance().queryBookIDWithoutPath(bi.mBookID, bi.mFile);
                    }
                    // 如果不存在就询问用户是否要将其添加到书架
                    if (localBook != null)
                    {
                        // A book already in the local database is deleted without asking. The
                        // dialog is reached only when no record exists, backup-database opening is
                        // off and the book was not opened from the shelf.
                        DBAdapter.getInstance().deleteBook(localBook.mID);
                    }
                    else if (!ConfigMgr.getInstance().mBakDBBookOpening && !fromBookshelf)
                    {
                        // 弹出询问提示框
                        showAddToShelfDialog();
                        // The exit is deferred. The dialog's listener calls exitReader2 once the
                        // user answers, so cleanup continues from there.
                        return;
                    }
                }
            }

            if (null != BookBrowserPresenter.mCacheReadOrders)
            {
                BookBrowserPresenter.mCacheReadOrders.clear();
            }

            exitReader2();
        }
        catch (Exception e)
        {
            APP.clearBookStatus();
            getActivity().finish();
        }
    }

    private void exitReader2()
    {
        // Cleared before the try block so the book status is reset even if the steps below throw.
        APP.clearBookStatus();

        try
        {
            ArrayMap<String, String> map = new ArrayMap<>();

            String bid = String.valueOf(mBook.getBookItem().mBookID);
            String cid;
            // For resource type 1 the reported bid is the resource id and cid repeats the book id.
            // Otherwise cid is the chapter index at the current position.
            if (mBook.getBookItem().mResourceType == 1)
            {
                map.put("bid", String.valueOf(mBook.getBookItem().mResourceId));
                cid = bid;
            }
            else
            {
                map.put("bid", bid);
                int cpi = core.getPositionChapIndex(mCore.getPosition());
                cid = String.valueOf(cpi);

            }
            map.put("cid", cid);
            BEvent.event("bk01", map);

            if(ExperienceOpenBookManager.getInstance().isOpen()){
                ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), mBook.getBookItem(),isPaused);
            }

            mIsCurrFee = false;
            flagC = false;
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (mBook != null)
            {
                // The reading position is saved before the open is cancelled and the core is
                // closed.
                mBook.save(0.0F, 0.0F);
                mCore.cancelOpen();
                if (mBook instanceof ChapAdvBook)
                {
                    ((ChapAdvBook) mBook).checkToClearChapAdvDir();
                    ((ChapAdvBook) mBook).saveChapAdvMap();
                }
            }

            if (highLighter != null)
            {
                highLighter.recycle();
            }

            if (mCore != null)
            {
                mCore.close();
            }

            // The result intent is set only when flagB is false and no open failure was recorded;
            // markOpenFailed sets isDrmChecked, so its OpenFailCode intent is not overwritten
            // here.
            if (!flagB && !isDrmChecked)
            {
                Intent intent = new Intent();
                intent.putExtra("isOverStatus", isBookUnavailable());
                setResult(4, intent);
                getActivity().setResult(4, intent);
                flagB = false;
            }

            BookItem bi = mBook.getBookItem();
            CloudSyncManager.getInstance().tryBackUp2Cloud(bi.mID, DeviceInfor.mBrand + DeviceInfor.mModelNumber);
            Ebk3DownloadManager.getInstance().cancelTask(bi.mFile);
            if (bookMenuWindow != null)
            {
                bookMenuWindow.cancelUpdate();
            }
            if (APP.mBookShelfHandler != null)
            {
                // The book item's fields are copied into a new ShelfBookItem, so the handler gets
                // its own object.
                ShelfBookItem mBookShelfAnimBean = new ShelfBookItem();
                mBookShelfAnimBean.mResourceType = bi.mResourceType;
                mBookShelfAnimBean.mBookPath = bi.mFile;
                mBookShelfAnimBean.mCoverPath = bi.mCoverPath;
                mBookShelfAnimBean.mType = bi.mType;
                mBookShelfAnimBean.mName = bi.mName;
                mBookShelfAnimBean.mBookID = bi.mBookID;
                mBookShelfAnimBean.isOnBookshlef = DBAdapter.isFolderTypeBookShelf(bi.mClass);
                Message msg = Message.obtain();
                msg.what = 1111115;
                msg.obj = mBookShelfAnimBean;
                APP.mBookShelfHandler.sendMessage(msg);
            }
            if (readWidget != null)
            {
                readWidget.finish();
            }
        }
        catch (Exception e)
        {
            LOG.I("LOG", "===iReader Browser exitReader sava book===");
        }
        TalreRioManager2.uploadAllFailVotes();
        ValviVioHelper.cancelAllBackgroundTask(getBookIdValue());
        DrmTokenTask.clearSerialEpubDrmFileLock();
        getActivity().finish();
        Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
    }

    private void failWithCode(int failCode)
    {
        failWithMessage(failCode, null);
    }

    private void failWithMessage(int failCode, String message)
    {
        markOpenFailed(failCode, message, "");
    }

    private void markOpenFailed(int failCode, String message, String innerMsg)
    {
        // Result code is 0 when flagB is set, 4 otherwise.
        int resultCode = flagB ? 0 : 4;
        Intent intent = new Intent();
        intent.putExtra("OpenFailCode", failCode);
        intent.putExtra("OpenFailMessage", message);
        setResult(resultCode, intent);

        coreClassData.failCode = failCode;
        coreClassData.failMessage = message;
        // Setting isDrmChecked marks the open as failed, which later stops exitReader2 from
        // replacing this result with its own.
        isDrmChecked = true;
        reportOpenFailure(innerMsg);
    }

    private void reportOpenFailure(String detailMsg)
    {
        // A failCode of 0 means no failure, so nothing is reported or shown.
        if (coreClassData != null && coreClassData.failCode != 0)
        {
            int failCode = coreClassData.failCode;
            String message = coreClassData.failMessage;
            switch (failCode)
            {
                case 1:
                case 9:
                    message = getString(R.string.tip_openbook_fail);
                    // Codes 1 and 9 are collected only if hasReported is false and the checker
                    // accepts the path.
                    if (!hasReported && EpubFileChecker.shouldCollect(mPath))
                    {
                        ArrayMap<String, String> originReportData = new ArrayMap<>();
                        originReportData.put("book_id", getBookId());
                        originReportData.put("bookPath", mPath);
                        ZLError zlError;
                        if (isOnlineBook())
                        {
                            zlError = mCore.getLastError();
                            originReportData.put("serialized_epub_mark", String.valueOf(1));
                            // Online books report the one-based chapter and the last core error;
                            // the open error is added to the text below.
                            originReportData.put("chapter_id", String.valueOf(core.getPositionChapIndex(mCore.getPosition()) + 1));
                        }
                        else
                        {
                            zlError = mCore.getOpenError();
                        }
                        if (zlError != null && zlError.code > 0)
                        {
                            // Error 408 queues the book item for re-download and sends no report;
                            // the break only leaves the switch, so the open_error event and the
                            // toast still follow.
                            if (zlError.code == 408)
                            {
                                APP.setReDownloadBookItem(mBook.getBookItem());
                                break;
                            }
                            originReportData.put("scene_reason_code", String.valueOf(zlError.code));
                            String errorText = zlError.toString();
                            if (isOnlineBook())
                            {
                                errorText = "getLastError=" + errorText + " ; getOpenError="
                                        + (mCore.getOpenError() == null ? "" : mCore.getOpenError().toString());
                            }
                            originReportData.put("error_msg", (detailMsg == null ? "" : detailMsg) + errorText);
                            // Scene reason is "6" for code 1 and "7" for code 9.
                            originReportData.put("scene_reason", failCode == 1 ? "6" : "7");
                            // isOpenBook is "0" when the book had opened and "1" when it had not.
                            originReportData.put("isOpenBook", isBookOpened ? "0" : "1");
                            // When the book had already opened, the data goes to the silent
                            // uploader instead of ReportManager, and the break skips the direct
                            // report.
                            if (isBookOpened)
                            {
                                OpenBookSilentUploader.getInstance().post(originReportData);
                                break;
                            }
                            ReportManager.report(ReportField.OPEN_BOOK, originReportData);
                        }
                    }
                    break;
                case 2:
                case 3:
                    message = getString(R.string.tip_openbook_fail);
                    break;
                case 4:
                    message = getString(R.string.tip_openbook_fail_nosupport);
                    break;
                case 6:
                    message = getString(R.string.tip_openbook_fail_drm_net_invalid);
                    break;
                case 7:
                    message = getString(R.string.tip_openbook_fail_drm_no_timestamp);
                    break;
                case 8:
                    message = getString(R.string.tip_openbook_fail_drm_invalid);
                    break;
                case 10:
                    message = getString(R.string.tip_net_error);
                    break;
                // Keeps a non-empty message that came with the failure and only falls back to the
                // expired text otherwise.
                case 20704:
                    if (TextUtils.isEmpty(message))
                    {
                        message = getString(R.string.tip_openbook_fail_drm_expired);
                    }
                    break;
                case 20706:
                    // keeps the message that came with the failure
                    break;
                case 20707:
                    message = getString(R.string.tip_openbook_fail_drm_usr_invalid);
                    break;
                default:
                    // A failure after an online book has opened is shown as a chapter fetch
                    // failure.
                    if (isOnlineBook() && isBookOpened)
                    {
                        message = getString(R.string.chapter_accept_fail);
                        break;
                    }
                    message = getString(R.string.tip_openbook_fail);
                    break;
            }
            ArrayMap<String, String> hashMap = new ArrayMap<>();
            hashMap.put("reason", String.valueOf(failCode));
            hashMap.put("bookid", bookId2);
            hashMap.put("bookname", mPath);
            BEvent.event("open_error", hashMap);
            // No toast for an empty message; case 20706 with no message is the case that gets
            // here.
            if (!TextUtils.isEmpty(message))
            {
                APP.showToast(message);
            }
        }
    }

    private void showAddToShelfDialog()
    {
        String message = APP.getString(R.string.wether_add_shelf);
        if (readWidget != null && readWidget.isHaveReadingPendant())
        {
            message = APP.getString(R.string.wether_add_shelf_hava_readingpendant);
        }

        APP.showDialog(APP.getString(R.string.add_to_bookshelf), message, new IDefaultFooterListener()
        {
            @Override
            public void onEvent(int eventCode, Object object)
            {
                // Event 1 goes on only for an online book that has not opened yet; otherwise it is
                // ignored and the reader stays open.
                if (eventCode == 1 && (!isOnlineBook() || isBookOpened))
                {
                    return;
                }

                switch (eventCode)
                {
                    // Events 1, 12 and 13 drop the book along with its idea and idea-count records
                    // before exiting.
                    case 1:
                    case 12:
                    case 13:
                    {
                        BookItem bi = mBook != null ? mBook.getBookItem() : null;
                        AbstractBook.deleteBookByBookItem(bi);

                        if (bi != null)
                        {
                            ServerIdeaTable.getInstance().delete(bi.mBookID);
                            ServerIdeaNumTable.getInstance().delete(bi.mBookID);
                        }
                    }
                    break;
                    // Event 11 only logs the confirm click; the book is kept.
                    case 11:
                    {
                        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
                        eventMap.put("page_type", "reading");
                        eventMap.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
                        eventMap.put("cli_res_type", "confirm");
                        eventMap.put("block_type", "window");
                        eventMap.put("block_name", "加入书架弹窗");
                        BEvent.clickEvent(eventMap, true, null);
                    }
                    break;
                    default:
                        break;
                }
                // Every event that is not ignored above ends the reader.
                exitReader2();
            }
        }, null);
        // The page view is sent back 200 ms after the dialog is shown.
        getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (bookViewAnimator != null)
                {
                    bookViewAnimator.onBookViewGoBack();
                }
            }
        }, 200L);
    }

    static class ButtonBrightnessHelper
    {

        /**
         * Cached after the first successful lookup.
         */
        private static Field buttonBrightnessField;

        static boolean isButtonBrightnessSupported()
        {
            // Starts true so a cached field returns true with no lookup. A failed lookup leaves
            // the field null, so the next call tries again.
            boolean fieldIsFound = true;
            if (buttonBrightnessField == null)
            {
                try
                {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                    fieldIsFound = buttonBrightnessField != null;
                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                    fieldIsFound = false;
                }
                catch (NoSuchFieldException e)
                {
                    e.printStackTrace();
                    fieldIsFound = false;
                }
            }
            return fieldIsFound;
        }

        static void setButtonBrightness(WindowManager.LayoutParams attrs, float brightness)
        {
            // Does nothing unless isButtonBrightnessSupported has found the field before.
            if (buttonBrightnessField != null)
            {
                try
                {
                    buttonBrightnessField.setFloat(attrs, brightness);
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    class BundleKeys
    {
        static final String beforeCloseKey = "before_close";
        static final String dataKey = "data";
        static final String callbackKey = "callback";
        static final String locationKey = "location";
    }

    class KeyEventListener implements View.OnKeyListener
    {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event)
        {
            // While a window is shown, volume keys return false so the system handles them; every
            // other key goes to the core.
            if (mControl.hasShowWindow())
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                }
            }

            int jniKeyEventCode = Util.getJNIKeyEventCode(event);
            int jniKeyEventAction = Util.getJNIKeyEventAction(event);
            // The core decides whether the key is consumed.
            return mCore.onKey(jniKeyEventCode, jniKeyEventAction);
        }
    }

}
