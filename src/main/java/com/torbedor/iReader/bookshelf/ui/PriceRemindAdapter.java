/*
 * Lists price-reminder books in a RecyclerView, one PriceRemindItem row per book. setList copies
 * the books into the adapter's own list. onBindViewHolder fills in the cover, name, current price
 * and reminder text, then wires two clicks. The button either buys or opens the book through
 * PriceRemindManager and logs the tap; the row opens book.url. Both clicks act only when the
 * presenter's view is attached, and quick repeated taps are dropped.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogger;
import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.bookshelf.ui.view.PriceRemindItem;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.ArrayList;
import java.util.List;

public class PriceRemindAdapter extends RecyclerView.Adapter<PriceRemindAdapter.PriceRemindViewHolder> {

    /**
     * Stays null until the first non-null setList; getItemCount then reports 0.
     */
    private List<PriceRemindBook> list;

    private Context context;
    private PriceRemindPresenter presenter;
    public PriceRemindAdapter(Context context, PriceRemindPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
    }

    @Override
    public PriceRemindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same view type, so each holder wraps a fresh PriceRemindItem.
        PriceRemindViewHolder holder = new PriceRemindViewHolder(createItemView());
        return holder;
    }

    @Override
    public void onBindViewHolder(PriceRemindAdapter.PriceRemindViewHolder holder, int position) {
        PriceRemindBook book = list.get(position);
        if (book != null) {
            // A book without a cover URL gets its cover cleared, so a recycled row doesn't show
            // the previous book's image.
            if (TextUtils.isEmpty(book.pic)) {
                holder.remindItem.mBookCoverView.setImageBitmap(null, false);
            } else {
                // The URL is stored as a tag so the async callback can check the holder still
                // shows this book. After recycling the tag changes and a late bitmap is dropped.
                holder.remindItem.mBookCoverView.setTag(book.pic);
                ZyImageLoader.getInstance().get(book.pic, new ZyImageLoaderListener() {
                    @Override
                    public void onResponse(Bitmap bitmap, String imgUrl, boolean immediately) {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (holder.remindItem.mBookCoverView.getTag() != null
                                    && holder.remindItem.mBookCoverView.getTag() instanceof String
                                    && TextUtils.equals((String) holder.remindItem.mBookCoverView.getTag(), imgUrl)) {
                                // The second argument is true only when the loader reports the
                                // bitmap did not arrive immediately.
                                holder.remindItem.mBookCoverView.setImageBitmap(bitmap, !immediately);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception error, String imgUrl, Drawable errorDrawable) {
                        holder.remindItem.mBookCoverView.setImageBitmap(null, false);
                    }
                }, 0, 0);
            }


            holder.remindItem.mBookName.setText(book.bookName);

            // The price is cut to an int for display, so 12.8 shows as 12. Zero or negative shows
            // the free-chapter text.
            holder.remindItem.mCurPrice.setText(book.price > 0 ?
                    context.getResources().getString(R.string.price_remind_cur_price, String.valueOf((int)book.price)) :
                    context.getResources().getString(R.string.chapter_free)) ;

            // A reminder price of zero or less shows the translucent gray "has reverse" text; a
            // positive one shows the reduce-price text in an opaque color.
            if(book.remindPrice <= 0) {
                holder.remindItem.mRemindPrice.setTextColor(0x59222222);
                holder.remindItem.mRemindPrice.setText(context.getResources().getString(R.string.price_remind_has_reverse));
            } else {
                holder.remindItem.mRemindPrice.setTextColor(0xFFEEBB45);
                holder.remindItem.mRemindPrice.setText(context.getResources().getString(R.string.price_remind_reduce_price, String.valueOf(book.remindPrice)));
            }

            // Free or owned books (isAsset) get the read label, pass readStr and log "read".
            // Others get the pay label, pass buyStr and log "buy". For example, price 0 picks
            // readStr.
            final boolean isFreeRead = book.price <= 0 || book.isAsset;
            holder.remindItem.mPayNow.setText(isFreeRead ? R.string.price_remind_readnow : R.string.price_remind_pay_now);
            holder.remindItem.mPayNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!PluginRely.inQuickClick()) {
                        // An empty read or buy string makes the tap do nothing.
                        if (book != null && !TextUtils.isEmpty(isFreeRead ? book.readStr : book.buyStr)) {
                            if (presenter != null && presenter.isViewAttached()) {
                                PriceRemindManager.getInstance().docommendBuy(presenter.getView().getActivity(), "" + book.bookId, isFreeRead ? book.readStr : book.buyStr);
                                BehaviorLogger.clickPriceRemindBuybtn(isFreeRead ? "read" : "buy", "" + book.bookId, book.bookName);
                            }
                        }
                    }
                }
            });

            holder.remindItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!PluginRely.inQuickClick()) {
                        // A row without a URL ignores taps.
                        if (book != null && !TextUtils.isEmpty(book.url)) {
                            if (presenter != null && presenter.isViewAttached()) {
                                PluginRely.startActivityOrFragment(presenter.getView().getActivity(), book.url, null);
                            }
                        }
                    }
                }
            });
        }
    }
    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows report type -1; onCreateViewHolder ignores viewType.
        return -1;
    }

    private PriceRemindItem createItemView() {
        PriceRemindItem itemView = new PriceRemindItem(context);
        // Rows take the full list width and size their height to content.
        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return itemView;
    }

    /**
     * The cast needs the view built by createItemView.
     */
    class PriceRemindViewHolder extends RecyclerView.ViewHolder {
        public PriceRemindItem remindItem;
        public PriceRemindViewHolder(View itemView) {
            super(itemView);
            remindItem = (PriceRemindItem) itemView;
        }
    }

    /**
     * A null value is ignored and the old contents stay. Otherwise the contents are replaced by a
     * copy, so later changes to the caller's list don't reach the adapter. The RecyclerView isn't
     * notified here; the caller has to do it.
     */
    public void setList(List<PriceRemindBook> value) {
        if (value != null) {
            if (list == null) {
                list = new ArrayList<>();
            }
            list.clear();
            list.addAll(value);
        }
    }

    /**
     * Returns the adapter's own list, or null before any setList.
     */
    public List<PriceRemindBook> getList() {
        return list;
    }
}
