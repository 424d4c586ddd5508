/*
 * Binds cloud notebook entries into list rows and deletes the selected entries on the server. In
 * normal mode, each row shows the file size, the update time and a status button. onChangeStatus
 * builds that button from the entry's version, whether its file exists, whether it is on the shelf
 * and the download manager's record. In edit mode, rows show checkboxes, and taps toggle selection
 * through clickCheckBox. onDeleteConfirmed gathers the selected ids and list positions and runs a
 * NotepadDeleter behind a cancellable progress dialog. On success it removes the selected entries
 * from both the adapter data and the presenter, on the application's handler.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.net.HttpConstants;
import app.cloud.sync.NotepadDeleter;
import app.download.BookDownloadManager;

/**
 * 我的笔记
 */
public class CloudNotebookAdapter extends CloudBaseAdapter<CloudNotebookBean> {
    /**
     * Holds the most recent delete request so the progress dialog's cancel callback can stop it.
     * It is replaced on every confirmed delete.
     */
    private NotepadDeleter deleteTask;
    /**
     * Receives removed notebooks after a successful delete; while it is null, a successful delete
     * leaves the adapter's list untouched.
     */
    private CloudPresenter presenter;

    public CloudNotebookAdapter(Context ctx) {
        super(ctx);
    }

    public void setPresenter(CloudPresenter mPresenter) {
        presenter = mPresenter;
    }

    @Override
    protected void bindViewHolder(BookViewHolder holder, final CloudNotebookBean book) {
        // The database is queried only while the cached flag is false; once it is true, later
        // binds do not recheck it.
        if (!book.mIsInBookShelf) {
            BookItem bookItem = DBAdapter.getInstance().queryBook(book.getFilePath());
            if (bookItem != null) {
                book.mIsInBookShelf = true;
            } else {
                book.mIsInBookShelf = false;
            }
        }
        // The author text view shows the formatted file size rather than an author.
        final String fullAuthor = Util.getFileSizeFormatStr(book.getFileSize());
        final CloudNotebookBean finalBook = book;
        holder.setBookName(finalBook.getName(), CloudPresenter.sSearchText);
        holder.mAuthorTextView.setText(fullAuthor);
        holder.mUpdateTimeTextView.setText(finalBook.getUpdateTimeString());
        // Edit mode shows the shelf marker and the checkbox, hides the status button and the
        // download tip, and makes a tap anywhere on the row toggle selection.
        if (mIsEdit) {
            if (finalBook.mIsInBookShelf) {
                holder.mTvBookShelf.setVisibility(View.VISIBLE);
            } else {
                holder.mTvBookShelf.setVisibility(View.INVISIBLE);
            }
            holder.mCheckBox.setChecked(finalBook.mSelect);
            holder.mCheckBox.setVisibility(View.VISIBLE);
            holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickCheckBox(finalBook);
                }
            });
            holder.mStatusTextView.setVisibility(View.GONE);
            holder.mParentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickCheckBox(finalBook);
                    // The checkbox is refreshed from mSelect after clickCheckBox, because the tap
                    // landed on the row rather than on the box itself.
                    holder.mCheckBox.setChecked(finalBook.mSelect);
                }
            });

            holder.mCloudBookTip.setVisibility(View.GONE);
        } else {
            holder.mStatusTextView.setVisibility(View.VISIBLE);
            onChangeStatus(holder.mStatusTextView, finalBook);
            holder.mTvBookShelf.setVisibility(View.INVISIBLE);
            holder.mCheckBox.setVisibility(View.INVISIBLE);
            // In normal mode the box is unchecked so that a recycled row does not show a stale
            // check.
            holder.mCheckBox.setChecked(false);
            // The tag carries the bound notebook to the shared mClickListener that handles status
            // button taps.
            holder.mStatusTextView.setTag(finalBook);
            holder.mStatusTextView.setOnClickListener(mClickListener);
            holder.mParentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCheckListener != null) {
                        mCheckListener.onHideSoftKeyboard(v);
                    }
                }
            });
            // A version above 1 shows the not-downloadable tip and removes the top padding of the
            // size line. Other versions hide the tip and pad the size line by padding_margin_7
            // instead.
            int version = finalBook.getVersion();
            if (version > 1) { //版本号大于1时不支持下载
                holder.mCloudBookTip.setText(context.getString(R.string.notebook_nonsupport_download));
                holder.mCloudBookTip.setVisibility(View.VISIBLE);
                holder.mAuthorTextView.setPadding(0, 0, 0, 0);
            } else {
                holder.mCloudBookTip.setVisibility(View.GONE);
                int padding = (int) APP.getResources().getDimension(R.dimen.padding_margin_7);
                holder.mAuthorTextView.setPadding(0, padding, 0, 0);
            }
        }
    }

    @Override
    protected void setAddBookShelfListener(CloudFragment.AddBookShelfListener addBookShelfListerner) {

    }

    @Override
    public void onChangeStatus(TextView tView, CloudNotebookBean book) {
        // These defaults are placeholders, because every case of the switch below overwrites all
        // three.
        String ss = null;
        int col = 0;
        int bgResId = 0;
        // Entries with a version that is too high get a disabled add-to-bookshelf button in the
        // disabled accent color, and no download status lookup is done.
        if (book.getVersion() > 1) { // 版本过高，不支持下载
            tView.setText(context.getString(R.string.add_to_bookshelf));
            tView.setTextColor(context.getResources().getColor(R.color.color_common_accent_disable));
            tView.setBackgroundResource(R.drawable.shape_cloud_button_red_selector);
            tView.setEnabled(false);
        } else {  //版本正常
            tView.setEnabled(true);
            // Status 0 is resolved here. A file on disk whose book is on the shelf becomes 4;
            // otherwise the download manager's record, if there is one, supplies the status.
            // Without a record the status stays 0 and falls to the default case.
            if (book.mDownStatus == 0) {
                String filepath = book.getFilePath();
                if (FILE.isExist(filepath) && book.mIsInBookShelf) {
                    book.mDownStatus = 4;
                } else {
                    DOWNLOAD_INFO info = BookDownloadManager.getInstance().getDownloadInfo(filepath);
                    if (info != null) {
                        book.mDownStatus = info.downloadStatus;
                    }
                }
            }

            // For example, status 4 with the book off the shelf shows the add-to-bookshelf label
            // on the red button. Status 0 with the book on the shelf but its file missing shows
            // the download label on the blue button.
            switch (book.mDownStatus) {
                case 1:
                case 3:
                    ss = context.getString(R.string.cloud_down_ing);
                    col = context.getResources().getColor(R.color.color_common_text_accent);
                    bgResId = R.color.transparent;
                    break;
                case 4:
                    if (book.mIsInBookShelf) { // 已下载，且在书架
                        ss = APP.getString(R.string.plugin_open);
                        col = context.getResources().getColor(R.color.colorOther4);
                        bgResId = R.drawable.shape_cloud_button_blue_selector;
                    } else {          //已下载,但不在书架
                        ss = context.getString(R.string.add_to_bookshelf);
                        col = context.getResources().getColor(R.color.color_common_text_accent);
                        bgResId = R.drawable.shape_cloud_button_red_selector;
                    }
                    break;

                default:
                    if (book.mIsInBookShelf) {
                        ss = APP.getString(R.string.plugin_down);
                        col = context.getResources().getColor(R.color.colorOther4);
                        bgResId = R.drawable.shape_cloud_button_blue_selector;
                    } else {          //未下载且不在书架
                        ss = context.getString(R.string.add_to_bookshelf);
                        col = context.getResources().getColor(R.color.color_common_text_accent);
                        bgResId = R.drawable.shape_cloud_button_red_selector;
                    }
                    break;
            }
            // Background, text and color are applied once after the switch, so every case shares
            // one update.
            tView.setBackgroundResource(bgResId);
            tView.setText(ss);
            tView.setTextColor(col);
        }
    }

    @Override
    protected void onDeleteConfirmed() {
        // With no network the delete is refused with a toast, and the selections stay as they are.
        if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
            APP.showToast(R.string.tip_net_error);
            return;
        }

        // ids and pos are parallel comma-separated lists. Selected rows 0 and 2 with book ids 11
        // and 14 give "11,14" and "0,2" once the trailing commas are dropped.
        StringBuilder ids = new StringBuilder();
        StringBuilder pos = new StringBuilder();
        if (data != null && data.size() > 0) {
            int count = data.size();

            for (int i = 0; i < count; i++) {
                CloudNotebookBean item = data.get(i);
                if (item.mSelect) {
                    ids.append(String.valueOf(item.getBookId()));
                    ids.append(",");
                    pos.append(String.valueOf(i));
                    pos.append(",");
                }
            }

            // Each selected item adds one comma to each builder, so both are trimmed together, and
            // only when something was selected.
            if (ids.length() > 0) {
                ids.deleteCharAt(ids.length() - 1);
                pos.deleteCharAt(pos.length() - 1);
            }
        }
        // With nothing selected, no dialog or request is started.
        if (ids.length() > 0) {
            APP.showProgressDialog(APP.getString(R.string.cloud_book_delete), new APP.ProgressCancelListener() {
                @Override
                public void onCancel(Object param) {
                    if (deleteTask != null) {
                        deleteTask.cancel();
                    }
                }
            }, null);

            deleteTask = new NotepadDeleter(ids.toString(), pos.toString());
            deleteTask.tryDelete(new NotepadDeleter.NotepadDeleteCallback() {
                @Override
                public void onDeleteEvent(int state, String ids, String poss) {
                    // The dialog is hidden for every state, including the states the switch
                    // ignores.
                    APP.hideProgressDialog();
                    switch (state) {
                        // State 5 reports success, state 0 shows the network error toast, and any
                        // other state only closes the dialog.
                        case 5:
                            APP.showToast(R.string.cloud_book_delete_success);
                            // List changes are posted to the application's handler so that they
                            // run on that handler's thread.
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != presenter && null != getData()) {
                                        // The loop runs backwards so that removing an item does
                                        // not shift the indices still to be visited.
                                        for (int i = getData().size() - 1; i >= 0; i--) {
                                            CloudNotebookBean item = getData().get(i);
                                            if (item.mSelect) {
                                                // The selection flags, not the ids or positions
                                                // passed back, decide which entries are removed.
                                                getData().remove(item);
                                                presenter.removeItemNotebook(item);
                                            }
                                        }
                                    }
                                    // Tells the listener whether the list is now empty.
                                    if (mCheckListener != null) {
                                        mCheckListener.onRemoveDone(getData().size() == 0);
                                    }
                                }
                            });
                            break;
                        case 0:
                            APP.showToast(R.string.tip_net_error);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }
}
