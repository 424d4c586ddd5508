/*
 * Binds Album rows in the cloud list and handles their actions. bindViewHolder works out whether
 * each album is already on the bookshelf, loads its cover through VolleyLoader into a
 * DrawableCover, and wires either edit mode (checkbox selection) or normal mode (an open or
 * add-to-shelf button that also logs a click event). The mSelect flags set on the Album objects in
 * data are read later by onDeleteConfirmed, which sends the selected ids to BookDeleter. The whole
 * data list is handed to AddAlbumsToShelfThread for bulk adding. setPresenter must be called
 * before any status button is clicked.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.vo.Album;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.iReader.ui.view.DrawableCover;

import app.cloud.sync.AddAlbumsToShelfThread;
import app.cloud.sync.BookDeleter;
import app.voice.album.BookInsertHelper;

import java.util.HashMap;

/**
 * Row binding for Album items; data, date, dateFormat, displayMetrics, mIsEdit and mCheckListener
 * used below are not declared here and come from CloudBaseAdapter.
 */
public class AlbumAdapter extends CloudBaseAdapter<Album> {
    /**
     * Needed by the status button's click handler, which calls it without a null check.
     */
    private CloudPresenter presenter;

    public AlbumAdapter(Context ctx) {
        super(ctx);
    }

    public void setPresenter(CloudPresenter mPresenter) {
        this.presenter = mPresenter;
    }

    @Override
    protected void bindViewHolder(final BookViewHolder holder, final Album book) {

        // The shelf flag is cached on the Album: once it is true the database lookup is skipped on
        // later binds, while it is false the database is queried on every bind.
        if (!book.mIsInBookShelf) {
            BookItem bookItem = DBAdapter.getInstance().queryBookID(book.id, book.type);
            if (bookItem != null) {
                book.mIsInBookShelf = true;
                holder.mStatusTextView.setText(APP.getString(R.string.plugin_open));
                holder.mStatusTextView.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
                holder.mStatusTextView.setTextColor(ThemeManager.getInstance().getColor(R.color.colorOther4));
            } else {
                book.mIsInBookShelf = false;
                holder.mStatusTextView.setText(APP.getString(R.string.add_to_bookshelf));
                holder.mStatusTextView.setBackgroundResource(R.drawable.shape_cloud_button_red_selector);
                holder.mStatusTextView.setTextColor(ThemeManager.getInstance().getColor(R.color.color_common_text_accent));
            }
        } else {
            holder.mStatusTextView.setText(APP.getString(R.string.plugin_open));
            holder.mStatusTextView.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
            holder.mStatusTextView.setTextColor(ThemeManager.getInstance().getColor(R.color.colorOther4));
        }
        holder.setAuthor(book.author, CloudPresenter.sSearchText);
        holder.setBookName(PATH.getBookNameNoQuotation(book.name), CloudPresenter.sSearchText);
        holder.mCoverVoiceIcon.setVisibility(View.VISIBLE);
        // Cache key for the cover, derived from its URL; it is stored on the holder so image
        // callbacks can tell whether the holder still shows this album after being recycled.
        holder.mFilePath = FileDownloadConfig.getDownloadFullIconPathHashCode(ShelfSyncManager.getBookImageUrl(book.type, book.id));
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(holder.mFilePath);
        Drawable drawable = holder.mCoverImageView.getDrawable();
        // A cover is only shown when the image view already holds a DrawableCover; otherwise the
        // image view is left as it is.
        if (drawable != null && drawable instanceof DrawableCover) {
            final DrawableCover mDrawableCover = (DrawableCover) drawable;
            // When BitmapUtil reports no usable cached bitmap, the cover animation is reset and
            // the image is fetched; on a cache hit the cover is set at once.
            if (BitmapUtil.isRecycle(bitmap)) {
                mDrawableCover.resetAnim(holder.mCoverImageView);
                VolleyLoader.getInstance().get(ShelfSyncManager.getBookImageUrl(book.type, book.id), holder.mFilePath, new ImageListener() {

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                        if (error != null) {
                            // Results for another key are dropped, since the holder may have been
                            // rebound to a different album while the request ran.
                            if (error.mCacheKey.equals(holder.mFilePath)) {
                                // On failure the default booklist_channel_cover bitmap is shown
                                // instead.
                                Bitmap def = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
                                mDrawableCover.resetDefaultBitmap(def);
                                mDrawableCover.invalidateSelf();
                            }
                        }
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // Applied only if the bitmap is usable and still matches the holder's
                        // current key.
                        if (!BitmapUtil.isRecycle(response.mBitmap) && response.mCacheKey.equals(holder.mFilePath)) {
                            mDrawableCover.setCoverAnim(response.mBitmap, holder.mCoverImageView);
                            mDrawableCover.invalidateSelf();
                        }

                    }
                });
            } else {
                mDrawableCover.setCover(bitmap);
                mDrawableCover.invalidateSelf();
            }
        }
        // assetsTime is in seconds; the long literal keeps the multiplication out of int range
        // limits, e.g. 1500000000 becomes 1500000000000 ms. date and dateFormat are shared adapter
        // fields reused on every bind.
        date.setTime(book.assetsTime * 1000L);
        String result = dateFormat.format(date);

        // Edit mode: the checkbox replaces the status button, and tapping either the checkbox or
        // the whole row toggles the album's selection through clickCheckBox.
        if (mIsEdit) {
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
                    // The row click does not go through the checkbox, so its checked state is
                    // synced from the album afterwards.
                    holder.mCheckBox.setChecked(book.mSelect);
                }
            });
        } else {
            String dateStr = String.format("购买时间：%s", result);
            // Screens narrower than 720 px show the bare date without the purchase-time label.
            if (displayMetrics.widthPixels < 720) {
                dateStr = result;
            }
            holder.mUpdateTimeTextView.setText(dateStr);
            holder.mTvBookShelf.setVisibility(View.INVISIBLE);
            holder.mCheckBox.setVisibility(View.INVISIBLE);
            holder.mCheckBox.setChecked(false);
            holder.mStatusTextView.setVisibility(View.VISIBLE);

            holder.mStatusTextView.setTag(book);
            holder.mStatusTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The soft keyboard is hidden first, if a listener is registered.
                    if (mCheckListener != null) {
                        mCheckListener.onHideSoftKeyboard(v);
                    }
                    // Albums already on the shelf are opened through the presenter; others are
                    // added. Both paths log a click event whose position comes from the row's
                    // cloud_item_position tag.
                    if (book.mIsInBookShelf) {
                        presenter.jumpBookClub(book.type, book.id);
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("page_type", "my_book");
                        map.put("page_name", "我的书籍");
                        map.put("page_key", "");
                        map.put("cli_res_type", "read");
                        map.put("cli_res_name", book.getBookName());
                        map.put("cli_res_id", book.getBookId());
                        // String.valueOf turns a missing tag into the text "null".
                        map.put("cli_res_pos", String.valueOf(holder.mParentView.getTag(R.id.cloud_item_position)));
                        map.put("block_type", "tab");
                        map.put("block_name", "有声");
                        map.put("block_id", "");
                        map.put("block_pos", "2");
                        BEvent.clickEvent(map,true,null);
                    } else {
                        // When the presenter's view has mAlbumSort equal to 2, the album is
                        // removed from this list before it is added to the shelf.
                        if(presenter.getView().mAlbumSort==2){
                            removeItem(book);
                        }
                        HashMap<String, String> map = new HashMap<>();
                        map.put("albumId", String.valueOf(book.id));
                        map.put("albumName", book.name);
                        map.put("player", book.author);
                        // The shelf entry is built from the albumId, albumName and player keys;
                        // afterwards the flag and the button switch to the open state without
                        // another database query.
                        BookInsertHelper.insertBook(book.type, map);
                        book.mIsInBookShelf = true;
                        APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                        holder.mStatusTextView.setText(APP.getString(R.string.plugin_open));
                        holder.mStatusTextView.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
                        holder.mStatusTextView.setTextColor(ThemeManager.getInstance().getColor(R.color.colorOther4));

                        ArrayMap<String, String> map1 = new ArrayMap<>();
                        map1.put("page_type", "my_book");
                        map1.put("page_name", "我的书籍");
                        map1.put("page_key", "");
                        map1.put("cli_res_type", "join_bookshelf");
                        map1.put("cli_res_name", book.getBookName());
                        map1.put("cli_res_id", book.getBookId());
                        map1.put("cli_res_pos", String.valueOf(holder.mParentView.getTag(R.id.cloud_item_position)));
                        map1.put("block_type", "tab");
                        map1.put("block_name", "有声");
                        map1.put("block_id", "");
                        map1.put("block_pos", "2");
                        BEvent.clickEvent(map1,true,null);
                    }
                }
            });
            // Outside edit mode a row tap only hides the keyboard.
            holder.mParentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCheckListener != null) {
                        mCheckListener.onHideSoftKeyboard(v);
                    }
                }
            });
        }
    }


    /** The selected albums are deleted from the cloud; their rows go once the server confirms it. */
    @Override
    protected void onDeleteConfirmed() {
        StringBuilder ids = new StringBuilder();
        StringBuilder pos = new StringBuilder();
        // Collects the ids and list positions of selected albums as comma-separated strings; e.g.
        // rows 0 and 2 selected with ids 11 and 33 give "11,33" and "0,2".
        for (int i = 0; data != null && i < data.size(); i++) {
            if (data.get(i).mSelect) {
                ids.append(ids.length() == 0 ? "" : ",").append(data.get(i).id);
                pos.append(pos.length() == 0 ? "" : ",").append(i);
            }
        }
        // With nothing selected, no dialog is shown and no request is sent.
        if (ids.length() == 0) {
            return;
        }
        APP.showProgressDialog(APP.getString(R.string.cloud_book_delete));
        new BookDeleter(ids.toString(), pos.toString()).tryDelete(new BookDeleter.BookDeleteCallback() {
            @Override
            public void onDeleteEvent(int statusCode, String bookIds, final String position) {
                APP.hideProgressDialog();
                // Only status 5 counts as success; any other code shows a network-error toast and
                // leaves the rows in place.
                if (statusCode != 5) {
                    APP.showToast(R.string.tip_net_error);
                    return;
                }
                APP.showToast(R.string.cloud_book_delete_success);
                // Row removal is posted to the application handler with the position string
                // returned by the callback, instead of being done inline.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        remove(position);
                    }
                });
            }
        });
    }

    @Override
    protected void setAddBookShelfListener(CloudFragment.AddBookShelfListener addBookShelfListerner) {
        // Cancelling the progress dialog stops the running add task, if one has been started.
        APP.showProgressDialog(APP.getString(R.string.cloud_book_add_bookshelf), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object param) {
                if (addTask != null) {
                    addTask.onStop();
                }

            }
        }, null);
        // Each call replaces addTask with a new thread over the full data list, so a cancel stops
        // only the latest one.
        addTask = new AddAlbumsToShelfThread(addBookShelfListerner, data);
        addTask.start();
    }


    /**
     * Latest bulk add task, kept so the dialog's cancel can stop it.
     */
    private AddAlbumsToShelfThread addTask;

}
