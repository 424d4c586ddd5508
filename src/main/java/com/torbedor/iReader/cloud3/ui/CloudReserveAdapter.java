/*
 * Binds reservation entries into list rows and deletes the selected reservations on the server.
 * Each bind loads the cover through VolleyLoader into the row's DrawableCover, fetching the image
 * when the cached bitmap is not usable. Outside edit mode, rows flagged mIsShelf also show a buy
 * button or a listed label. In edit mode a row tap toggles selection; otherwise it opens the book
 * link through UrlRouter and sends a click event, and the buy button opens its own link the same
 * way. onDeleteConfirmed collects the selected ids, ISBNs and positions, runs a CloudBookDeleter
 * behind a cancellable progress dialog, and on success hands each selected item to the presenter.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.net.HttpConstants;
import app.cloud.sync.CloudBookDeleter;

public class CloudReserveAdapter extends CloudBaseAdapter<CloudReserveBean.ReserveBookItem> {

    /**
     * Holds the most recent delete request so the progress dialog's cancel callback can stop it.
     */
    private CloudBookDeleter deleteTask;
    /**
     * Supplies the hosting view for opening links and receives removed items; while it is null,
     * taps open nothing and no click events are sent.
     */
    private CloudPresenter presenter;

    public CloudReserveAdapter(Context ctx) {
        super(ctx);
    }

    public void setPresenter(CloudPresenter mPresenter) {
        presenter = mPresenter;
    }


    @Override
    protected void bindViewHolder(BookViewHolder holder, final CloudReserveBean.ReserveBookItem book) {
        // The status button style is reset on every bind, although the button is hidden further
        // down.
        holder.mStatusTextView.setBackgroundResource(R.drawable.shape_cloud_button_red_selector);
        holder.mStatusTextView.setTextColor(ThemeManager.getInstance().getColor(R.color.color_common_text_accent));

        holder.setAuthor(book.mAuthor, CloudPresenter.sSearchText);
        holder.setBookName(book.mName, CloudPresenter.sSearchText);

        // The row stores this cover's cache key so that a late image response for a recycled row
        // can be recognised.
        holder.mFilePath = FileDownloadConfig.getDownloadFullIconPathHashCode(book.mPicUrl);
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(holder.mFilePath);
        Drawable drawable = holder.mCoverImageView.getDrawable();
        // A cover is applied only when the image view already holds a DrawableCover; otherwise no
        // image is requested.
        if (drawable != null && drawable instanceof DrawableCover) {
            final DrawableCover mDrawableCover = (DrawableCover) drawable;
            // When BitmapUtil.isRecycle reports the cached bitmap unusable, the cover animation
            // restarts and the image is requested. The response is applied only if its bitmap is
            // usable and its cache key still matches the row's mFilePath.
            if (BitmapUtil.isRecycle(bitmap)) {
                mDrawableCover.resetAnim(holder.mCoverImageView);
                VolleyLoader.getInstance().get(book.mPicUrl, holder.mFilePath, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // The key check drops a response meant for an earlier item that was bound
                        // to this recycled row.
                        if (!BitmapUtil.isRecycle(response.mBitmap) && response.mCacheKey.equals(holder.mFilePath)) {
                            mDrawableCover.setCoverAnim(response.mBitmap, holder.mCoverImageView);
                            mDrawableCover.invalidateSelf();
                        }
                    }
                });
            } else {
                // A usable cached bitmap is set directly, without an animation or a request.
                mDrawableCover.setCover(bitmap);
                mDrawableCover.invalidateSelf();
            }
        }
        // The status button is hidden for every reservation row.
        holder.mStatusTextView.setVisibility(View.GONE);
        // Outside edit mode, a row flagged mIsShelf shows mDiscountBuy. It is an orange buy button
        // when both mBottom and mBuyUrl are non-empty, and a plain label otherwise.
        if (!mIsEdit && book.mIsShelf) { //已经上架
            holder.mDiscountBuy.setVisibility(View.VISIBLE);
            //有购买文案和购买链接时显示购买按钮
            if (!TextUtils.isEmpty(book.mBottom) && !TextUtils.isEmpty(book.mBuyUrl)) {
                holder.mDiscountBuy.setBackgroundResource(R.drawable.shape_cloud_button_orange_selector);
                holder.mDiscountBuy.setTextColor(0xFFFCFCFC);
                holder.mDiscountBuy.setText(book.mBottom);
                holder.mDiscountBuy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (presenter != null && presenter.getView() != null) {
                            UrlRouter.startActivityOrFragment(presenter.getView().getActivity(), book.mBuyUrl, null);
                            // The tapped book is recorded on the presenter's view as mClickBook.
                            presenter.getView().mClickBook = book;

                            // In the click event, cli_res_pos comes from the row's
                            // cloud_item_position tag and block_pos is fixed at "3".
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("page_type", "my_book");
                            map.put("page_name", "我的书籍");
                            map.put("page_key", "");
                            map.put("cli_res_type", "buy");
                            map.put("cli_res_name", book.mName);
                            map.put("cli_res_id", book.mId);
                            map.put("cli_res_pos", String.valueOf(v.getTag(R.id.cloud_item_position)));
                            map.put("block_type", "tab");
                            map.put("block_name", "预定");
                            map.put("block_id", "");
                            map.put("block_pos", "3");
                            BEvent.clickEvent(map, true, null);
                        }
                    }
                });
            } else {
                holder.mDiscountBuy.setBackgroundColor(Color.TRANSPARENT);
                holder.mDiscountBuy.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
                holder.mDiscountBuy.setText("已上架");
            }
        } else { // 编辑状态或未上架
            // Clearing the listener keeps a recycled row from keeping an earlier item's buy
            // action.
            holder.mDiscountBuy.setOnClickListener(null);
            holder.mDiscountBuy.setVisibility(View.GONE);
        }

        final CloudReserveBean.ReserveBookItem finalBook = book;
        if (mIsEdit) {
            // Edit mode shows the bare creation time and hides the arrow.
            holder.mUpdateTimeTextView.setText(finalBook.mCreateTime);
            holder.mCheckBox.setChecked(finalBook.mSelect);
            holder.mCheckBox.setVisibility(View.VISIBLE);
            holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickCheckBox(finalBook);
                }
            });
            holder.mArrowNext.setVisibility(View.INVISIBLE);
        } else {
            String tempStr = String.format("预订时间：" + finalBook.mCreateTime);
            // Screens narrower than 720 pixels show the bare creation time without the prefix
            // label.
            if (displayMetrics.widthPixels < 720) {
                tempStr = finalBook.mCreateTime;
            }
            holder.mUpdateTimeTextView.setText(tempStr);
            holder.mArrowNext.setVisibility(View.VISIBLE);
            holder.mCheckBox.setVisibility(View.INVISIBLE);
            // Unchecked in normal mode so that a recycled row shows no stale check.
            holder.mCheckBox.setChecked(false);

        }
        // One listener serves both modes and reads mIsEdit at tap time, not at bind time.
        holder.mParentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsEdit) {
                    clickCheckBox(finalBook);
                    // The checkbox is refreshed from mSelect after clickCheckBox, because the tap
                    // hit the row and not the box.
                    holder.mCheckBox.setChecked(finalBook.mSelect);
                } else {
                    if (mCheckListener != null) {
                        mCheckListener.onHideSoftKeyboard(v);
                    }
                    if (presenter != null && presenter.getView() != null) {
                        // 点击条目打开书籍链接
                        UrlRouter.startActivityOrFragment(presenter.getView().getActivity(), finalBook.mBookUrl, null);
                        //点击埋点
                        EventMapData data = new EventMapData();
                        data.page_type = "my_book";
                        data.page_name = "我的书籍";
                        data.page_key = "";
                        data.cli_res_type = "bk";
                        data.cli_res_name = finalBook.mName;
                        data.cli_res_id = finalBook.mId;
                        data.cli_res_pos = String.valueOf(v.getTag(R.id.cloud_item_position));
                        data.block_type = "tab";
                        data.block_name = "预定";
                        data.block_id = "";
                        data.block_pos = "3";
                        ArrayMap<String, String> ext = new ArrayMap<>();
                        // bk_type is "1" when the reservation is flagged mIsShelf and "0"
                        // otherwise.
                        ext.put("bk_type", finalBook.mIsShelf ? "1" : "0");
                        data.ext = ext;
                        Util.clickEvent(data);
                    }
                }
            }
        });
    }

    @Override
    protected void onDeleteConfirmed() {
        // With no network the delete is refused with a toast, and the selections are kept.
        if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
            APP.showToast(R.string.tip_net_error);
            return;
        }

        // ids, isbns and pos are parallel comma lists. Selected rows 1 and 3 with ids 7 and 9 give
        // ids "7,9" and pos "1,3", with the ISBNs listed in the same order.
        StringBuilder ids = new StringBuilder();
        StringBuilder isbns = new StringBuilder();
        StringBuilder pos = new StringBuilder();
        if (data != null && data.size() > 0) {
            int count = data.size();

            for (int i = 0; i < count; i++) {
                CloudReserveBean.ReserveBookItem item = data.get(i);
                if (item.mSelect) {
                    ids.append(String.valueOf(item.mId));
                    ids.append(",");
                    isbns.append(String.valueOf(item.mIsbn));
                    isbns.append(",");
                    pos.append(String.valueOf(i));
                    pos.append(",");
                }
            }

            // All three builders gain one comma per selected item, so they are trimmed together,
            // and only when something was selected.
            if (ids.length() > 0) {
                ids.deleteCharAt(ids.length() - 1);
                pos.deleteCharAt(pos.length() - 1);
                isbns.deleteCharAt(isbns.length() - 1);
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

            // The deleter gets the ids, ISBNs and positions as built above.
            deleteTask = new CloudBookDeleter(ids.toString(), isbns.toString(), pos.toString());
            deleteTask.tryDelete(new CloudBookDeleter.DeleteListener() {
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
                            // The follow-up work is posted to the application's handler so that it
                            // runs on that handler's thread.
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // This loop removes nothing from data itself; each selected
                                    // item is only handed to presenter.removeItemReserve.
                                    if (null != presenter) {
                                        for (int i = 0; i < data.size(); i++) {
                                            CloudReserveBean.ReserveBookItem item = data.get(i);
                                            if (item.mSelect) {
                                                presenter.removeItemReserve(item);
                                            }
                                        }
                                    }
                                    // Emptiness is judged from the size of data after the
                                    // presenter calls.
                                    if (mCheckListener != null) {
                                        mCheckListener.onRemoveDone(data.size() == 0);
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
