/*
 * Shows the user's cloud book list as rows and runs the actions on it: marking books already on
 * the shelf, drawing a status button per book, loading covers, deleting selected books remotely
 * and adding books to the shelf. bindViewHolder fills each row in either edit mode (checkbox
 * selection) or normal mode (status button from onChangeStatus). It also writes mIsInBookShelf,
 * the file path and mDownStatus back onto each CloudBook, so later binds and getCanSelectCount
 * read the updated flags. onDeleteConfirmed sends the selected ids and row positions to
 * BookDeleter, whose callback updates CloudBookManager and removes the rows. The delete and add
 * tasks are kept in fields so that cancelling their progress dialog can stop them.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.core.serialEpub.SerialEpubHelper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.net.HttpConstants;

import app.cloud.sync.AddCloudBooksToShelfThread;
import app.cloud.sync.BookDeleter;
import app.cloud.sync.CloudBookManager;

public class CloudBookAdapter extends CloudBaseAdapter<CloudBook> {
    /**
     * Holds the latest delete request so the progress dialog's cancel handler can reach it; each
     * confirmed delete replaces it.
     */
    private BookDeleter deleteTask;
    private AddCloudBooksToShelfThread addTask;
    /**
     * Hides the progress dialog for every status code. Code 0 shows the network error toast, and
     * code 5 shows success and drops the book from CloudBookManager. Any other code only closes
     * the dialog.
     */
    private BookDeleter.BookDeleteCallback deleteListener = new BookDeleter.BookDeleteCallback() {
        @Override
        public void onDeleteEvent(final int statusCode, final String bookId, final String position) {
            APP.hideProgressDialog();
            switch (statusCode) {
                case 0:
                    APP.showToast(R.string.tip_net_error);
                    break;
                case 5:
                    APP.showToast(R.string.cloud_book_delete_success);
                    CloudBookManager.getInstance().deleteCloudBook(bookId);
                    // Row removal is posted to the application handler, so the list changes on
                    // that handler's thread rather than on whatever thread delivers the callback.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            remove(position);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    public CloudBookAdapter(Context context) {
        super(context);
    }

    /**
     * Linear scan that returns the first book whose file path equals the argument, or null if none
     * matches. Each book's getFilePath() must be non-null, because equals is called on it.
     */
    public CloudBook getItem(String filePath) {
        int size = getCount();
        CloudBook book;
        for (int i = 0; i < size; i++) {
            book = getItem(i);
            if (book.getFilePath().equals(filePath)) {
                return book;
            }
        }
        return null;
    }

    /**
     * Counts books not flagged as on the shelf, which are the ones that can still be selected; a
     * null list gives 0. The flags are only as current as the last binds that refreshed them.
     */
    public int getCanSelectCount() {
        int count = data == null ? 0 : data.size();
        int checkCount = 0;
        CloudBook cloudBook;
        for (int i = 0; i < count; i++) {
            cloudBook = data.get(i);
            if (!cloudBook.mIsInBookShelf) {
                checkCount++;
            }
        }
        return checkCount;
    }

    @Override
    protected void bindViewHolder(BookViewHolder holder, final CloudBook book) {
        // Only books not yet flagged query the database, and this method never clears a true flag,
        // so a book marked as on the shelf is not checked again here.
        if (!book.mIsInBookShelf) {
            BookItem bookItem = DBAdapter.getInstance().queryBookID(book.mBookId);
            if (bookItem != null) {
                book.mIsInBookShelf = true;
                // The shelf file path is adopted only if it contains a dot. For example,
                // "/books/a.epub" replaces the cloud path, while "/books/a" is ignored.
                if (bookItem.mFile != null && bookItem.mFile.contains(".")) {
                    book.setFilePath(bookItem.mFile);
                }
            } else {
                book.mIsInBookShelf = false;
            }
        }

        holder.setAuthor(book.mAuthor, CloudPresenter.sSearchText);
        holder.setBookName(PATH.getBookNameNoQuotation(book.getBookName()), CloudPresenter.sSearchText);

        // The update time goes through the shared date and dateFormat fields, and the same
        // formatted text is used in both modes.
        date.setTime(book.mUpdateTime);
        String result = dateFormat.format(date);

        // Clicking the checkbox and clicking the row both toggle selection through clickCheckBox.
        // The row click then copies book.mSelect back into the checkbox, because clicking the
        // parent view does not toggle the box itself.
        if (mIsEdit) {// 编辑模式
            holder.mUpdateTimeTextView.setText(result);
            if (book.mIsInBookShelf) {
                holder.mTvBookShelf.setVisibility(View.VISIBLE);
            } else {
                holder.mTvBookShelf.setVisibility(View.INVISIBLE);
            }
            holder.mCheckBox.setChecked(book.mSelect);
            holder.mCheckBox.setVisibility(View.VISIBLE);
            holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickCheckBox(book);
                }
            });
            holder.mStatusTextView.setVisibility(View.GONE);
            holder.mParentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickCheckBox(book);
                    holder.mCheckBox.setChecked(book.mSelect);
                }
            });
        } else {
            //格式化购买时间
            String dateStr = String.format(context.getResources().getString(R.string.cloud_buyBookTime), result);
            // Screens narrower than 720 pixels drop the purchase-time wording. A 480-pixel-wide
            // screen shows only the formatted date.
            if (displayMetrics.widthPixels < 720) {
                //窄屏只显示时间
                dateStr = result;
            }
            holder.mUpdateTimeTextView.setText(dateStr);
            holder.mStatusTextView.setVisibility(View.VISIBLE);
            onChangeStatus(holder.mStatusTextView, book);
            holder.mTvBookShelf.setVisibility(View.INVISIBLE);
            holder.mCheckBox.setVisibility(View.INVISIBLE);
            // Rows are recycled, so a holder last bound in edit mode must be unchecked and hidden
            // here.
            holder.mCheckBox.setChecked(false);
            // The tag carries the book, so the shared mClickListener knows which book's status
            // button was tapped.
            holder.mStatusTextView.setTag(book);
            holder.mStatusTextView.setOnClickListener(mClickListener);
            holder.mParentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCheckListener != null) {
                        mCheckListener.onHideSoftKeyboard(v);
                    }
                }
            });
        }

        // A local cover path is used when the book file exists; otherwise a URL from
        // ShelfSyncManager is used. In both cases the value is the cache key for the cover bitmap.
        if (FILE.isExist(book.getFilePath())) {
            holder.mFilePath = PATH.getBookCoverPath(book.getFilePath());
        } else {
            holder.mFilePath = ShelfSyncManager.getBookImageUrl(9, book.mBookId);
        }
        // A cached bitmap that BitmapUtil.isRecycle reports as unusable triggers a network load. A
        // usable one is set on the cover immediately.
        Bitmap mBitmap = VolleyLoader.getInstance().getCachedBitmap(holder.mFilePath);
        Drawable drawable = holder.mCoverImageView.getDrawable();
        // Only covers already drawn by a DrawableCover are updated; any other drawable is left
        // untouched.
        if (drawable != null && (drawable instanceof DrawableCover)) {
            final DrawableCover mDrawableCover = (DrawableCover) drawable;
            if (BitmapUtil.isRecycle(mBitmap)) {
                mDrawableCover.resetAnim(holder.mCoverImageView);
                String bookId = String.valueOf(book.mBookId);
                if (!StringUtil.isEmpty(bookId)) {
                    // The request URL is the cover download base plus the book id, with the common
                    // URL parameters appended. The holder path, not the URL, is the cache key.
                    String imageUrl = URL.URL_COVER_DOWNLOAD + bookId;
                    imageUrl = URL.appendURLParam(imageUrl);
                    VolleyLoader.getInstance().get(imageUrl, holder.mFilePath, new ImageListener() {

                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                            // Each callback compares its cache key with holder.mFilePath as it is
                            // at callback time. This way, a holder recycled for another book
                            // ignores a late result for the old one.
                            if (null != error && error.mCacheKey.equals(holder.mFilePath)) {
                                Bitmap def = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
                                mDrawableCover.resetDefaultBitmap(def);
                                mDrawableCover.invalidateSelf();
                            }
                        }

                        @Override
                        public void onResponse(ImageContainer response, boolean isImmediate) {
                            if (!BitmapUtil.isRecycle(response.mBitmap) && response.mCacheKey.equals(holder.mFilePath)) {
                                mDrawableCover.setCoverAnim(response.mBitmap, holder.mCoverImageView);
                                mDrawableCover.invalidateSelf();
                            } else if (BitmapUtil.isRecycle(response.mBitmap)) {
                                Bitmap def = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
                                mDrawableCover.setCoverAnim(def, holder.mCoverImageView);
                                mDrawableCover.invalidateSelf();
                            }
                        }
                    });
                }
            } else {
                mDrawableCover.setCover(mBitmap);
                mDrawableCover.invalidateSelf();
            }
        }
    }

    @Override
    public void onChangeStatus(TextView tView, CloudBook book) {
        // The status is derived only while it is 0. An existing file sets it to 4; otherwise the
        // download manager's status is copied. With no download entry, it stays 0.
        if (book.mDownStatus == 0) {
            String filepath = book.getFilePath();
            if (FILE.isExist(filepath)) {
                book.mDownStatus = 4;
            } else {
                //查询下载状态
                DOWNLOAD_INFO info = EbookDownloadManager.getInstance().getDownloadInfo(filepath);
                if (info != null) {
                    book.mDownStatus = info.downloadStatus;
                }
            }
        }
        String stauts;
        int color;
        int bgRes;
        // Cartoon resources ignore the download status and show either open or add to shelf.
        if (CartoonUtil.isResCartoon(book.mResType)) {
            if (book.mIsInBookShelf) {
                stauts = APP.getString(R.string.plugin_open);
                color = context.getResources().getColor(R.color.colorOther4);
                bgRes = R.drawable.shape_cloud_button_blue_selector;
            } else {
                stauts = APP.getString(R.string.add_to_bookshelf);
                color = context.getResources().getColor(R.color.color_common_text_accent);
                bgRes = R.drawable.shape_cloud_button_red_selector;
            }
        } else {
            // Statuses 1 and 3 show the downloading label on a transparent background, and 4 shows
            // open or add. Any other status shows download if the book is on the shelf, else add.
            // For example, a shelved book with no file and no task stays at 0 and gets the blue
            // download button.
            switch (book.mDownStatus) {
                case 1:
                case 3:
                    // 下载中
                    stauts = context.getString(R.string.cloud_down_ing);
                    color = context.getResources().getColor(R.color.color_common_text_accent);
                    bgRes = R.color.transparent;
                    break;
                case 4:
                    // 已下载
                    if (book.mIsInBookShelf) {
                        stauts = APP.getString(R.string.plugin_open);
                        color = context.getResources().getColor(R.color.colorOther4);
                        bgRes = R.drawable.shape_cloud_button_blue_selector;
                    } else {
                        stauts = context.getString(R.string.add_to_bookshelf);
                        color = context.getResources().getColor(R.color.color_common_text_accent);
                        bgRes = R.drawable.shape_cloud_button_red_selector;
                    }
                    break;
                default:
                    if (book.mIsInBookShelf) {
                        stauts = APP.getString(R.string.plugin_down);
                        color = context.getResources().getColor(R.color.colorOther4);
                        bgRes = R.drawable.shape_cloud_button_blue_selector;
                    } else {
                        stauts = context.getString(R.string.add_to_bookshelf);
                        color = context.getResources().getColor(R.color.color_common_text_accent);
                        bgRes = R.drawable.shape_cloud_button_red_selector;
                    }
                    break;
            }
        }
        // Background, text and color are all set on every call, because the view may still carry
        // another book's state.
        tView.setBackgroundResource(bgRes);
        tView.setText(stauts);
        tView.setTextColor(color);
    }

    @Override
    protected void onDeleteConfirmed() {
        // Without a network, only the error toast is shown and nothing is collected or sent.
        if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
            APP.showToast(R.string.tip_net_error);
        } else {
            boolean isShowToast = false;
            StringBuilder ids = new StringBuilder();
            StringBuilder pos = new StringBuilder();
            if (data != null && data.size() > 0) {
                int count = data.size();
                for (int i = 0; i < count; i++) {
                    CloudBook item = data.get(i);
                    // A selected book with a download entry or a pack download task is not sent.
                    // Instead it sets the flag for the tip toast.
                    if (item.mSelect) {
                        DOWNLOAD_INFO dInfor = EbookDownloadManager.getInstance().getDownloadInfo(item.getFilePath());
                        //判断有无下载任务
                        if (dInfor == null && !SerialEpubHelper.hasPackDownloadTask(item.mBookId)) {
                            // Ids and row indexes are appended in pairs. For example, selecting
                            // books 12 and 40 at rows 0 and 3 gives "12,40" and "0,3" once the
                            // trailing commas are removed.
                            ids.append(String.valueOf(item.mBookId));
                            ids.append(",");
                            pos.append(String.valueOf(i));
                            pos.append(",");
                        } else {
                            isShowToast = true;
                        }
                    }
                }
                // Both builders grow together, so one length check is enough to strip the trailing
                // comma from each.
                if (ids.length() > 0) {
                    ids = ids.deleteCharAt(ids.length() - 1);
                    pos = pos.deleteCharAt(pos.length() - 1);
                }
            }
            if (ids.length() > 0) {
                // The dialog is shown before the request starts; it is hidden in deleteListener,
                // and cancelling it calls cancel on the current deleter.
                APP.showProgressDialog(APP.getString(R.string.cloud_book_delete), new APP.ProgressDialogListener() {
                    @Override
                    public void onCancel(Object obj) {
                        if (deleteTask != null)
                            deleteTask.cancel();
                    }
                }, null);
                deleteTask = new BookDeleter(ids.toString(), pos.toString());
                deleteTask.tryDelete(deleteListener);
            }
            // The tip appears even when other selected books were sent for deletion in the same
            // pass.
            if (isShowToast)
                APP.showToast(R.string.cloud_book_delete_tips);
        }
    }


    @Override
    protected void setAddBookShelfListener(CloudFragment.AddBookShelfListener addBookShelfListener) {
        // Despite the setter name, this shows a progress dialog and then starts
        // AddCloudBooksToShelfThread with the whole data list. Cancelling the dialog calls onStop
        // on the current thread object.
        APP.showProgressDialog(APP.getString(R.string.cloud_book_add_bookshelf),
                new APP.ProgressDialogListener() {
                    @Override
                    public void onCancel(Object obj) {
                        if (addTask != null) {
                            addTask.onStop();
                        }
                    }
                }, null);
        addTask = new AddCloudBooksToShelfThread(addBookShelfListener, data);
        addTask.start();
    }

}
