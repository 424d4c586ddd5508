package com.torbedor.iReader.bookshelf.ui;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogger2;
import com.torbedor.iReader.Platform.Share.BookShareHandler;
import com.torbedor.iReader.Platform.Share.OnShareSuccessListener;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.msg.channel.TaskStorage;
import com.torbedor.iReader.account.AccountLoginHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailPagerAdapter;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailWindow;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.guide.GuideStateHelper;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailRequest;
import com.torbedor.iReader.online.ui.booklist.detail.BookListHelper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.sign.SignBlock;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowUtil;
import com.torbedor.iReader.ui.view.bookCityWindow.BookShelfAddWindow;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.net.HttpEventListener2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.popup.PopupQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements SignBlock {
    /**
     * Normal is the default shelf mode. Edit_Normal and Eidt_Drag are the two edit modes.
     */
    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag
    }

    private static final Object lock = new Object();

    /**
     * These values are computed once, when the class is initialised, so the app context must be
     * available by then.
     */
    private static final int folderPaddingSmall = Util.dipToPixel2(APP.getAppContext(), 8);
    private static final int folderPaddingLarge = Util.dipToPixel2(APP.getAppContext(), 10);
    private static final int DEFAULT_GAP_PX = Util.dipToPixel2(APP.getAppContext(), 5);
    private GuidePopupManager guideHelper;
    private RelativeLayout bottomLayout3;
    private ViewShelfHeadParent headParent;
    private FrameLayout rootLayout;
    private PlayTrendsView playTrendsView;
    private TextView titleText;
    private TextView selectAllText;

    protected WindowControl windowControl;
    private BookShelfAddWindow bookCityDialog; // 书城


    private View emptyView;

    private View bottomView;
    private View editBarView;
    private String currentFolderId;
    private ShelfGridAdapter shelfAdapter;
    private ViewGridBookShelf gridBookShelf;
    private boolean isDialogShowing = false;
    private BookImageView animCover;
    private View decorationView;
    public ShelfMode mShelfMode = ShelfMode.Normal;

    protected ZYDialog dialog;
    protected ZYDialog mSecondDialog;


    private BookDetailWindow bookDetailPresenter = null;
    private Dialog bookDetailDialog = null;

    /**
     * Moves every selected book into className on a new thread. If className is the all-class
     * string, the books go back to the shelf under a fixed class name. Otherwise they go into the
     * named folder. runnable is handed to bookView together with the number of books moved.
     */
    private void moveEditBooksToClass(final BookImageView bookView, final String className,
                                      final Runnable runnable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (APP.getString(R.string.bksh_all_class).equals(className)) {
                    ConcurrentHashMap<Long, BookHolder> editHashMap = BookShelfSelection.getInstance()
                            .getEditList();
                    Iterator<Map.Entry<Long, BookHolder>> iterator = editHashMap.entrySet().iterator();

                    int baseOrder = DBAdapter.getInstance().queryFirstOrder();
                    // New orders count down from one below the current first order, in the order
                    // the map yields its entries. For example, if the first order is 10, three
                    // books get 9, 8 and 7, so all of them sort ahead of the existing items.
                    int order = baseOrder - 1;
                    int pushSize = 0;
                    LinkedList<String> classNameList = new LinkedList<String>();
                    isDialogShowing = true;
                    while (iterator.hasNext()) {
                        // isDialogShowing serves as a stop flag. It is set to true just above, and
                        // once it is cleared elsewhere the loop ends early. Books handled before
                        // that keep their new class and order, and pushSize counts only those
                        // books.
                        if (!isDialogShowing) {
                            break;
                        }
                        Map.Entry<Long, BookHolder> entry = iterator.next();
                        Long bookKey = entry.getKey();
                        BookHolder bookHolder = editHashMap.get(bookKey);
                        String orignalClassName = DBAdapter.getInstance()
                                .queryShelfItemClassById(bookKey);
                        // Folder-type classes are left out of the list passed to
                        // clearInvalidClass. The folder branch below collects every source class
                        // without this filter.
                        if (!DBAdapter.isFolderTypeBookShelf(orignalClassName)
                                && !classNameList.contains(orignalClassName)) {
                            classNameList.add(orignalClassName);
                        }
                        bookHolder.mBookClass = "\u4e66\u67b6";
                        // In this branch each holder stays in the edit selection and is re-added
                        // with its new class. The folder branch removes each moved book from the
                        // selection instead.
                        BookShelfSelection.getInstance().addBookShelfEidtItem(bookHolder);
                        DBAdapter.getInstance().updateBookClass(bookKey, "\u4e66\u67b6");
                        // Here the running order goes in the argument after -1. The folder branch
                        // passes it in the argument before -1 and uses 3 as the last value instead
                        // of 1.
                        DBAdapter.getInstance().updateShelfItemAll(bookKey, "\u4e66\u67b6", -1, order, 1);
                        order--;
                        pushSize++;
                    }
                    dismissProgressDialog();
                    // This runs after the loop, so every source class of a moved book has already
                    // been recorded. Each name appears only once, because of the contains check.
                    DBAdapter.getInstance().clearInvalidClass(classNameList);
                    final int pushSize2 = pushSize;
                    // setPushFolderBookCount is posted to the handler so it runs off this worker
                    // thread. pushSize is copied into a final local so the runnable can capture
                    // it.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            bookView.setPushFolderBookCount(pushSize2, runnable);
                        }
                    });
                } else {
                    ConcurrentHashMap<Long, BookHolder> editHashMap = BookShelfSelection.getInstance()
                            .getEditList();
                    Iterator<Map.Entry<Long, BookHolder>> iterator = editHashMap.entrySet().iterator();
                    int baseOrder = DBAdapter.getInstance().queryFirstInFolderOrder(className);
                    int order = baseOrder - 1;
                    int pushSize = 0;
                    LinkedList<String> classNameList = new LinkedList<String>();
                    isDialogShowing = true;
                    while (iterator.hasNext()) {
                        if (!isDialogShowing) {
                            break;
                        }
                        Map.Entry<Long, BookHolder> entry = iterator.next();
                        Long bookKey = entry.getKey();
                        BookHolder bookHolder = editHashMap.get(bookKey);
                        String orignalClassName = DBAdapter.getInstance()
                                .queryShelfItemClassById(bookKey);
                        if (!classNameList.contains(orignalClassName)) {
                            classNameList.add(orignalClassName);
                        }
                        BookShelfSelection.getInstance().removeBookshelfEditItem(bookKey);
                        DBAdapter.getInstance().updateBookClass(bookKey, className);
                        DBAdapter.getInstance().updateShelfItemAll(bookKey, className, order, -1,
                                3);
                        order--;
                        pushSize++;
                    }
                    dismissProgressDialog();
                    DBAdapter.getInstance().clearInvalidClass(classNameList);
                    // The target folder is pushed to the first order only after all selected books
                    // are written into it.
                    DBAdapter.getInstance().pushFolderToFirstOrder(className);
                    final int pushSize2 = pushSize;
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            bookView.setPushFolderBookCount(pushSize2, runnable);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 全选/非全选
     */
    private void toggleSelectAllInFolder() {
        // Selection is not changed while a folder is being dragged.
        if (isFoldDraging()) {
            return;
        }
        String text = selectAllText.getText().toString();
        CopyOnWriteArrayList<BookHolder> folderList = ShelfSyncManager.getInstance()
                .getFolderBook(currentFolderId);
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        // The label text holds the toggle state. If it reads "select all", this pass selects every
        // book in the folder, then flips the label.
        if (getResources().getString(R.string.public_select_all).equals(text)) {
            map.put("tg", "1");
            int count = 0;
            if (folderList != null) {
                count = folderList.size();
                for (int i = 0; i < folderList.size(); ++i) {
                    BookHolder item = folderList.get(i);
                    if (item != null) {
                        addEditItem(item);
                    }
                }
            }
            BookImageView folder = gridBookShelf.getDesignatedFolder(currentFolderId);
            if (folder != null) {
                folder.setFolderSelectedBookCounts(count);
                folder.invalidate();
            }
            selectAllText.setText(R.string.public_cancel_select_all);
        } else {
            map.put("tg", "2");
            if (folderList != null) {
                for (int i = 0; i < folderList.size(); ++i) {
                    BookHolder item = folderList.get(i);
                    if (item != null) {
                        removeEditItem(item);
                    }
                }
            }
            BookImageView folder = gridBookShelf.getDesignatedFolder(currentFolderId);
            if (folder != null) {
                folder.setFolderSelectedBookCounts(0);
                folder.invalidate();
            }
            selectAllText.setText(R.string.public_select_all);
        }
        BEvent.event("selectAll", map);
        // The open folder's adapter is refreshed, when present, so the check marks match the new
        // selection.
        BookShelfAdapter adapterFolder = getCurrentFolderAdapter();
        if (adapterFolder != null) {
            adapterFolder.notifyDataSetChanged();
        }
    }

    private void enableHeadByShelfMode() {
        // The head is disabled in both edit modes and enabled only in Normal.
        if (mShelfMode != ShelfMode.Normal) {
            headParent.enableHead(false);
        } else {
            headParent.enableHead(true);
        }
    }

    private void showCreateFolderDialog(Activity activity) {
        FolderDialogHelper.alertCreatFoler(activity, APP.getString(R.string.add_new_folder_name), folderNameListener);
    }

    /**
     * Opens the add-to-book-list dialog for the eligible selected books. The dialog opens only
     * after login, and not at all when no book qualifies.
     */
    private void addEditBooksToBookList(ArrayMap<String, String> eventHashMap) {
        ConcurrentHashMap<Long, BookHolder> map = BookShelfSelection.getInstance().getCloneEditList();
        Iterator<Map.Entry<Long, BookHolder>> iterator = map.entrySet().iterator();
        String[] bookIds = new String[map.size()];


        int len = 0;
        while (iterator.hasNext()) {
            Map.Entry<Long, BookHolder> next = iterator.next();
            BookHolder value = next.getValue();
            // Only books with a positive id and a type other than 26, 27 or 29 are kept. bookIds
            // is sized for the whole selection, so len counts the filled slots.
            if (value != null && value.mBookId > 0) {
                if (value.mBookType != 26
                    && value.mBookType != 27
                    && value.mBookType != 29) {
                    bookIds[len] = String.valueOf(value.mBookId);
                    len++;
                }
            }
        }

        if (len == 0) {
            APP.showToast((R.string.book_list__general__local_book_can_not_add_to_book_list));
            return;
        }
        // The copy trims the unused tail slots left by skipped books.
        final String[] books = Arrays.copyOf(bookIds, len);
        eventHashMap.put("page", "4");
        BEvent.event("bklistPlus_click", eventHashMap);
        // If any selected book was skipped, hasLocalBook is true. For example, 5 selected with 3
        // eligible gives books of length 3 and hasLocalBook true.
        final boolean hasLocalBook = len < map.size();
        AccountLoginHelper.doAfterLogin(getActivity(), new Runnable() {
            @Override
            public void run() {
                APP.showAdd2BookListDialog(getActivity(), hasLocalBook, "", books, null);
            }
        });

    }

    /**
     * Shares the current selection. A single selected book is shared directly. Several books are
     * shared one at a time if only one is online, or as a server-built list if more are online.
     * size is used only in the "num" event value, written as size_onlineCount, for example "3_2".
     */
    private void shareEditBooks(int size, ArrayMap<String, String> eventHashMap) {
        int count = BookShelfSelection.getInstance().getSelectSize();
        if (count == 1) {
            ArrayList<BookHolder> mOnlineShareBook = BookShelfSelection.getInstance()
                    .getBookCityBook();
            int sizeBook = mOnlineShareBook == null ? 0 : mOnlineShareBook.size();
            if (sizeBook <= 0) {
                APP.showToast(APP.getString(R.string.share_local_book_tips));
            } else {
                Long mId=BookShelfSelection.getInstance().getNoneEmptyBookid();
                final BookItem item = DBAdapter.getInstance().queryBook(mId);
                if (item != null) {
                    Share.getInstance()
                            .shareBook(getActivity(), String.valueOf(item.mBookID), "",
                                    ShareUtil.getBookType(item), ShareUtil.getPosShelf(),
                                    new OnShareSuccessListener() {
                                        @Override
                                        public void onShareSuccesss() {
                                            BehaviorLogger2.clickBookshelfEvent("share_suc",
                                                    String.valueOf(item.mBookID), item.mName, "", "", "edit");
                                        }

                                    });
                    // In the single-book branch "num" is written into the map, but no event is
                    // sent here.
                    eventHashMap.put("num", size + "_" + sizeBook);
                }
            }
        } else if (count > 1) {
            ArrayList<BookHolder> mOnlineShareBook = BookShelfSelection.getInstance()
                    .getBookCityBook();
            int sizeBook = mOnlineShareBook == null ? 0 : mOnlineShareBook.size();
            eventHashMap.put("num", size + "_" + sizeBook);
            // The event is sent before the online count is checked, so it is recorded even when
            // nothing is shared.
            BEvent.event("share02", eventHashMap);
            if (sizeBook <= 0) {
                APP.showToast(APP.getString(R.string.share_local_book_tips));
            } else if (sizeBook == 1) {
                BookHolder bookHolder = mOnlineShareBook.get(0);
                if (bookHolder != null) {
                    final BookItem item = DBAdapter.getInstance().queryBook(bookHolder.mID);
                    if (item != null) {
                        new BookShareHandler().onShareBook(
                                item,
                                getActivity(),
                                ShareUtil.getPosShelf());
                    }
                }

            } else {
                // With two or more online books, the server builds a book list from them, and that
                // list is shared as a web page.
                BookListDetailRequest request = new BookListDetailRequest();
                request.requestCreateSuppositionalBookList(mOnlineShareBook,
                        new HttpEventListener2() {
                            @Override
                            public void onHttpEvent(int tag, Object obj) {
                                // Tag 0 is handled as a network failure and tag 5 as a response
                                // whose body is a JSON string. All other tags are ignored.
                                switch (tag) {
                                    case 0:
                                        APP.showToast(R.string.tip_net_error);
                                        break;
                                    case 5:
                                        if (obj != null) {
                                            try {
                                                JSONObject result = new JSONObject((String) obj);
                                                String msg = result.getString("msg");
                                                String code = result.getString("code");
                                                // The request succeeded only when code is "0". Any
                                                // other code shows the server's msg. When code is
                                                // "0" but msg is not "ok", nothing happens.
                                                if (!"0".equals(code)) {
                                                    APP.showToast("" + msg);
                                                } else {
                                                    if ("ok".equalsIgnoreCase(msg)) {
                                                        JSONObject body = result.getJSONObject("body");
                                                        String desc = body.optString("desc", "");
                                                        String bookListName = body.optString("name");
                                                        String bookListId = body.optString("id");
                                                        String cover = body.optString("cover");
                                                        String link = URL.URL_BOOKLIST_MANY_BOOK_SHARE
                                                                + bookListId + "&id=multi_" + bookListId
                                                                + "&act=share";
                                                        // Descriptions of 60 characters or more are cut to
                                                        // 60, and the last three are replaced with dots. A
                                                        // 75-character description becomes its first 57
                                                        // characters followed by "...". Exactly 60
                                                        // characters also gets its last three replaced.
                                                        if (desc.length() >= 60) {
                                                            desc = desc.substring(0, 60);
                                                            StringBuilder sbDesc = new StringBuilder();
                                                            sbDesc.append(desc);
                                                            sbDesc.setCharAt(60 - 1, '.');
                                                            sbDesc.setCharAt(60 - 2, '.');
                                                            sbDesc.setCharAt(60 - 3, '.');
                                                            desc = sbDesc.toString();
                                                        }
                                                        JSONObject shareJson = BookListHelper
                                                                .createShareJson(bookListName,
                                                                        APP.getString(R.string.bookshelf_share_recommend)
                                                                                + ":"
                                                                                + desc,
                                                                        URL.appendURLParam(link),
                                                                        cover);
                                                        BookShareHandler item = new BookShareHandler();
                                                        item.setBookShelfMoreBookHideEdit(false);
                                                        Share.getInstance()
                                                                .shareWeb(
                                                                        getActivity(),
                                                                        shareJson,
                                                                        item);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                APP.showToast(R.string.send_failed);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
            }
        }
    }


    interface DismissListener {
        void doDismissPost();

        void doDismissPrev();
    }

    /** 书籍详情 */
    protected void showBookDetailDialog() {
        bookDetailPresenter = new BookDetailWindow(getActivity());
        bookDetailDialog = ZYDialog.newDialog(getActivity()).setGravity(Gravity.BOTTOM)
                .setContent(bookDetailPresenter.getContentView())
                .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                    @Override
                    public boolean onKeyCallback(ZYDialog dlg, int keyCode, KeyEvent event) {
                        // Reports the key as handled only for the menu key's release. All other
                        // key events are left unhandled.
                        return event.getKeyCode() == KeyEvent.KEYCODE_MENU
                                && KeyEvent.ACTION_UP == event.getAction();
                    }
                }).create();


        // The window's dismiss callback closes the dialog built above.
        bookDetailPresenter.setDissmissListener(new BookDetailPagerAdapter.OnDismissListener() {
            @Override
            public void onDismiss() {
                bookDetailDialog.dismiss();
            }
        });

        if (!bookDetailDialog.isShowing())
            bookDetailDialog.show();
    }

    private void openOnlineActivity(String id) {
        Intent intent = new Intent(getActivity(), ActivityOnline.class);
        // The url extra is added only for a non-empty id. The result comes back with request code
        // 4099.
        if (!TextUtils.isEmpty(id)) {
            intent.putExtra("url", id);
        }
        startActivityForResult(intent, 4099);
        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Shows the new-user guide once, and only when no other popup window is showing.
     */
    private void showNewUserGuide() {
        if (rootLayout != null) {
            boolean allow = !PopupQueue.getInstance().isShowWindow();
            if (allow && GuideStateHelper.needShowGuide("guideNew2", 1001)) {
                rootLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (guideHelper == null) {
                            guideHelper = new GuidePopupManager();
                        }
                        // The popup queue is checked again after the 800 ms delay, because another
                        // window may have opened in the meantime.
                        if (PopupQueue.getInstance().isShowWindow()) {
                            return;
                        }
                        int[] location = getBookLocation(animCover);
                        // In time sort the guide points at the first grid child. Its top is built
                        // from the grid and head offsets, less the head's scroll.
                        if (BookSHUtil.isTimeSort() && gridBookShelf != null
                                && gridBookShelf.getChildCount() > 0) {
                            BookImageView img = (BookImageView) gridBookShelf
                                    .getChildAt(0);
                            location[0] = getCoverLeftInGrid(img);
                            location[1] = (gridBookShelf.getTop()
                                    + gridBookShelf.getPaddingTop() + headParent.getTop()
                                    + BookImageView.mPaddingTop + BookImageView.mBookPaddingBGTop
                                    - headParent.getScrollY());
                        }
                        // The status bar height is added only when the activity does not draw
                        // under a transparent status bar.
                        location[1] += ((ActivityBase) getActivity())
                                .isTransparentStatusBarAble() ? 0 : Util.getStatusBarHeight();
                        guideHelper.postShow(getActivity(), animCover, location,
                                "guideNew2");
                    }
                }, 800);
            }

        }

    }

    private void showBookCityWindowIfNeeded() {
        if (guideHelper != null && guideHelper.isShowing()) {
            return;
        }
        int state = SPHelperTemp.getInstance().getInt("oldUsrAndFirstShow", 0);

        // The window is never offered in either edit mode, or while the guide popup is showing.
        if (BookCityWindowUtil.isAllowShowWindow() && mShelfMode != ShelfMode.Edit_Normal
                && mShelfMode != ShelfMode.Eidt_Drag) {
            // When the low bit of state is set, the first-show window is preferred and the daily
            // window is the fallback. State 0 tries only the daily window. Every branch needs a
            // non-empty stored message and a net type other than -1.
            if ((state & 1) == 1) {
                if (!TextUtils.isEmpty(TaskStorage.getInstance().getMsg("10oduf"))
                        && Device.getNetType() != -1) {
                    showBookCityWindow(0);
                } else if (!TextUtils.isEmpty(TaskStorage.getInstance().getMsg("10"))
                        && Device.getNetType() != -1) {
                    showBookCityWindow(1);
                }
            } else if (state == 0 || (state & 3) == 3) {
                if (!TextUtils.isEmpty(TaskStorage.getInstance().getMsg("10"))
                        && Device.getNetType() != -1) {
                    showBookCityWindow(1);
                }
            }
        }
    }

    /**
     * Only re-shows a window that already exists, and checks again whether showing is allowed.
     */
    private void showBookCityWindowIfAllowed() {
        if (bookCityDialog != null) {
            if (BookCityWindowUtil.isAllowShowWindow()) {
                bookCityDialog.reallyShow();
            }
        }

    }


    /**
     * Returns false when no book city window has been created.
     */
    public boolean canGoBack() {
        return bookCityDialog != null && bookCityDialog.canGoBack();
    }

    /** 显示书城窗口 */
    private void showBookCityWindow(int type) {
        // Each call replaces any earlier window. Type 0 tries the first-show window and type 1 the
        // daily one. Any other value creates the window without showing it.
        bookCityDialog = new BookShelfAddWindow(this);
        bookCityDialog.setIRecyleBkWDCListener(mBookCityListener);
        switch (type) {
            case 0:
                bookCityDialog.tryShowFirst();
                break;
            case 1:
                bookCityDialog.tryShowDaily();
                break;
            default:
                break;
        }

    }

}
