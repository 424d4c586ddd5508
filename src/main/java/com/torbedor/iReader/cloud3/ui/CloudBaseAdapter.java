/*
 * Backs a list of cloud book items with reusable row views and a multi-select state. getView
 * inflates or reuses a row, caches its child views in a BookViewHolder under the tag_key tag, and
 * hands the holder to the subclass through bindViewHolder. The row and some child views are then
 * tagged with the item and its position so click handlers can find them again. mCheckedCount and
 * mCheckedBKCount are kept in step with each item's mSelect flag by the selection methods and
 * reported through CheckListener. Subclasses fill rows, react to status clicks and carry out
 * confirmed deletes through the empty hook methods.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cloud3.vo.CloudItem;
import com.torbedor.iReader.cloud3.vo.ICloudBookStatus;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class CloudBaseAdapter<T extends CloudItem> extends BaseAdapter
{
    /**
     * Year-month-day pattern; SimpleDateFormat keeps mutable state, so one instance should only be
     * used from the thread that binds rows.
     */
    @SuppressLint("SimpleDateFormat")
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    protected Date date = new Date();
    protected List<T> data;
    protected Context context;
    protected DisplayMetrics displayMetrics = new DisplayMetrics();
    
    /**
     * Set once in the constructor from 20 dp through Util.dipToPixel2.
     */
    private int itemPadding;
    /**
     * Counts items whose mSelect is true. removeItem and remove don't adjust it or
     * mCheckedBKCount, so call updateSelectedState after removing to recount.
     */
    public int mCheckedCount;
    public int mCheckedBKCount;//选中项书架中的书数
    public boolean mIsEdit;// 书架是否在编辑状态
    public CheckListener mCheckListener;// 选中change回调
    
    protected ICloudBookStatus bookStatus;
    public CloudPresenter presenter;
    private View.OnLongClickListener longClickListener;
    public boolean isStop;

    public CloudBaseAdapter(Context context)
    {
        super();
        this.context = context;
        itemPadding = Util.dipToPixel2(context, 20);
        APP.getMetrics(displayMetrics);
    }

    /**
     * Keeps the given list by reference, not a copy, so removeItem and remove also change the
     * caller's list. The raw List type skips generic checks, so elements that aren't T fail only
     * when read as T.
     */
    public void setData(List data)
    {
        this.data = data;
        notifyDataSetChanged();
    }

    public List<T> getData()
    {
        return this.data;
    }

    /**
     * 删除items中指定的item
     * 
     * @param item
     */
    public void removeItem(T item)
    {
        // Only a successful removal, matched by equals, fires onRemoveDone and a redraw;
        // onRemoveDone gets true when the list has just become empty.
        if (data != null && data.size() > 0)
        {
            if (data.remove(item))
            {
                if (mCheckListener != null)
                {
                    mCheckListener.onRemoveDone(data.size() == 0);
                }
                notifyDataSetChanged();
            }

        }
    }

    @Override
    public T getItem(int position)
    {
        // Returns null outside 0..getCount()-1 instead of throwing, e.g. for position 5 of a
        // 5-item list.
        if (position >= 0 && position < getCount())
        {
            return data.get(position);
        }
        else
        {
            return null;
        }
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getCount()
    {
        return data == null ? 0 : data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Reads the list directly, so position must be in range; bindItemView still accepts a null
        // element and then leaves the row unbound.
        final T cloudBook = data.get(position);
        return bindItemView(position, cloudBook, convertView);
    }
    /** 绑定item数据 */
    protected abstract void bindViewHolder(BookViewHolder holder, T cloudBook);

    protected View bindItemView(int position, final T cloudBook, View convertView)
    {
        BookViewHolder holder;
        // A new row has its views looked up once and the holder stored under tag_key, because the
        // plain tag is later overwritten with the item.
        if (convertView == null)
        {
            convertView = View.inflate(context, R.layout.cloud_store_item, null);
            holder = new BookViewHolder();
            holder.mParentView = convertView;
            holder.mAuthorTextView = (TextView) convertView.findViewById(R.id.cloudBookAuthor);
            holder.mBookNameTextView = (TextView) convertView.findViewById(R.id.cloudBookName);
            holder.mStatusTextView = (TextView) convertView.findViewById(R.id.cloudBookStatus);
            holder.mUpdateTimeTextView = (TextView) convertView.findViewById(R.id.cloudBookTime);
            holder.mCoverImageView = (ImageView) convertView.findViewById(R.id.cloudBookCover);
            holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.selectBox);

            holder.mTvBookShelf = convertView.findViewById(R.id.tvinclude);

            holder.mDiscountBuy = (TextView) convertView.findViewById(R.id.cloud_discount_buy);
            holder.mArrowNext = convertView.findViewById(R.id.cloud_arrow_next);

            holder.mCoverVoiceIcon = convertView.findViewById(R.id.cover_voice_icon);

            holder.mCloudBookTip = (TextView) convertView.findViewById(R.id.cloudBookTip);

            // 占位图
            Bitmap placeHolder = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
            // Each newly inflated row starts with the channel cover placeholder wrapped in a
            // DrawableCover; reused rows keep whatever drawable they had.
            DrawableCover cover = new DrawableCover(context, null, placeHolder, null, -1);
            holder.mCoverImageView.setImageDrawable(cover);

            convertView.setTag(R.id.tag_key, holder);
        }
        else
        {
            holder = (BookViewHolder) convertView.getTag(R.id.tag_key);
        }

        // A null element skips binding, background and tags, so a reused row keeps its previous
        // content.
        if (cloudBook != null)
        {
            bindViewHolder(holder, cloudBook);
            convertView.setBackgroundResource(R.drawable.bg_water_wave_rectangle);

            // 绑定数据(position)
            convertView.setTag(cloudBook);
            // Position tags on the row and on the cover, status and discount views let their click
            // handlers map a view back to its index, while mClickListener reads the item itself
            // from the plain tag set just above.
            convertView.setTag(R.id.cloud_item_position, position);
            holder.mCoverImageView.setTag(R.id.cloud_item_position, position);
            holder.mStatusTextView.setTag(R.id.cloud_item_position, position);
            holder.mDiscountBuy.setTag(R.id.cloud_item_position, position);
            // Long-press is set on every bind because rows are reused across edit-mode changes; in
            // edit mode it is removed.
            if (!this.mIsEdit)
            {
                convertView.setOnLongClickListener(longClickListener);
            }
            else
            {
                convertView.setOnLongClickListener(null);
            }
        }

        return convertView;
    }
    
    /**
     * Takes effect as each row is next bound, and only while mIsEdit is false.
     */
    public void setLongClickListener(View.OnLongClickListener listLabelCall)
    {
        this.longClickListener = listLabelCall;
    }

    /** 不定义此方法，不能响应 下载和下载删除操作 */
    public void onChangeStatus(TextView tView, T book)
    {
    }

    public void setICloudDownBook(ICloudBookStatus iCloudDownBook)
    {
        bookStatus = iCloudDownBook;
    }

    /**
     * Non-static, so each holder keeps a reference to its adapter; bindItemView fills the view
     * fields once per inflated row, and mFilePath is not set in this class.
     */
    public class BookViewHolder
    {
        public String mFilePath;
      
        public View mParentView;
        public TextView mBookNameTextView;
        public TextView mAuthorTextView;
        public TextView mUpdateTimeTextView;
        public ImageView mCoverImageView;
        public TextView mStatusTextView;
        public TextView mCloudBookTip;
        
        public TextView  mDiscountBuy;//	领取优惠
        public View 	 mArrowNext;// 箭头图标
        public View 	 mCoverVoiceIcon;//音频封面
        
        public CheckBox mCheckBox;
        public View mTvBookShelf;
        

        public void setAuthor(String author, String searchKey)
        {
            if (mAuthorTextView != null)
            {
                if (TextUtils.isEmpty(author))
                {
                    mAuthorTextView.setText("");
                }
                else
                {
                    if (TextUtils.isEmpty(searchKey))
                    {
                        mAuthorTextView.setText(author);
                    }
                    else
                    {
                        // searchKey only decides whether to highlight; the text actually replaced
                        // is the static CloudPresenter.sSearchText, each occurrence wrapped by the
                        // cloud_search_text format string and rendered as HTML.
                        String authorInfo = author.replace(CloudPresenter.sSearchText, String.format(APP.getString(R.string.cloud_search_text), CloudPresenter.sSearchText));
                        mAuthorTextView.setText(Html.fromHtml(authorInfo));
                    }
                }
            }
        }

        /**
         * 书籍名称
         */
        public void setBookName(String bookName, String searchKey)
        {
            if (mAuthorTextView != null)
            {
                if (TextUtils.isEmpty(bookName))
                {
                    mBookNameTextView.setText("");
                }
                else
                {
                    if (TextUtils.isEmpty(searchKey))
                    {
                        mBookNameTextView.setText(bookName);
                    }
                    else
                    {
                        // Same highlighting as setAuthor, and because the result goes through
                        // Html.fromHtml, markup characters in the name are interpreted as well.
                        String bookNameInfo = bookName.replace(CloudPresenter.sSearchText, String.format(APP.getString(R.string.cloud_search_text), CloudPresenter.sSearchText));
                        mBookNameTextView.setText(Html.fromHtml(bookNameInfo));
                    }
                }
            }
        }
    }

    /**
     * 处理item的点击事件
     */
    public View.OnClickListener mClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(final View v)
        {
            // The keyboard is hidden before the tag check, so clicks on views without an item
            // still close it.
            if (mCheckListener != null)
            {
                mCheckListener.onHideSoftKeyboard(v);
            }
            // The clicked view's tag must hold the item, and the view must be a TextView since it
            // is cast for onChangeStatus; bookStatus is told before the subclass hook runs.
            final T cloudBook = (T) v.getTag();
            if (cloudBook != null)
            {
            	if(bookStatus != null)
            	{
            		bookStatus.onEventChangeStatus(v);
            	}
            	CloudBaseAdapter.this.onChangeStatus((TextView)v,cloudBook);
            }
        }
    };

    /**
     * 点击checkbox
     * 
     * @param book
     */
    public void clickCheckBox(T book)
    {
        // Toggles the item and moves both counters one step in the same direction, the shelf
        // counter only for items with mIsInBookShelf: selecting a shelf book takes counts 2/1 to
        // 3/2. Rows are not redrawn here, only the count callback fires.
        book.mSelect = !book.mSelect;
        if (book.mSelect)
        {
            mCheckedCount++;
            mCheckedBKCount += book.mIsInBookShelf ? 1 : 0;
        }
        else
        {
            mCheckedCount--;
            mCheckedBKCount -= book.mIsInBookShelf ? 1 : 0;
        }
        // 修改选择数量信息
        notifyCheckCount();
    }

    /**
     * 选中全部
     */

    public void selectedAll()
    {
        // Counters are reset and rebuilt, so repeated calls still give the list size, e.g. 4 items
        // with 1 on the shelf give 4/1. With a null or empty list the listener still receives 0/0.
        mCheckedCount = 0;
        mCheckedBKCount = 0;
        if (data != null && data.size() > 0)
        {
            int size = data.size();
            for (int i = 0; i < size; i++)
            {
                T book = data.get(i);
                book.mSelect = true;
                mCheckedCount++;
                mCheckedBKCount += book.mIsInBookShelf ? 1 : 0;
            }

            notifyDataSetChanged();
        }
        // 修改选择数量信息
        notifyCheckCount();
    }

    /**
     * 修改选中状态
     */
    public void updateSelectedState()
    {
        // Recounts from each item's mSelect flag without changing the flags; use it after flags or
        // the list change outside clickCheckBox.
        mCheckedCount = 0;
        mCheckedBKCount = 0;
        if (data != null && data.size() > 0)
        {
            int size = data.size();
            for (int i = 0; i < size; i++)
            {
                T book = data.get(i);
                if (book.mSelect == true)
                {
                    mCheckedCount++;
                    mCheckedBKCount += book.mIsInBookShelf ? 1 : 0;
                }
            }

            notifyDataSetChanged();
        }

        // 修改选择数量信息
        notifyCheckCount();
    }

    /**
     * 清除所有选择状态
     */
    public void clearSelectedState()
    {
        // Both counters go to zero even without data, and every item's mSelect is cleared before
        // the redraw.
        mCheckedCount = 0;
        mCheckedBKCount = 0;
        if (data != null && data.size() > 0)
        {
            int size = data.size();
            for (int i = 0; i < size; i++)
            {
                T book = data.get(i);
                book.mSelect = false;
            }

            notifyDataSetChanged();
        }

        // 修改选择数量信息
        notifyCheckCount();
    }

    protected void notifyCheckCount()
    {
        if (mCheckListener != null)
        {
            mCheckListener.onCheckCountChange(mCheckedCount, mCheckedBKCount);
        }
    }

    /**
     * Empty hook; subclasses override it to take the listener.
     */
    protected void setAddBookShelfListener(CloudFragment.AddBookShelfListener addBookShelfListerner)
    {
    }

    public void setCheckListener(CheckListener checkedListener)
    {
        mCheckListener = checkedListener;
    }

    /**
     * 选择框回调
     */
    public interface CheckListener
    {
        /**
         * 选择框数量改变 动态显示选择数量
         * 
         * @param checkedCount
         */
        void onCheckCountChange(int checkedCount, int checkedBKCount);

        /**
         * 移除完成
         */
        void onRemoveDone(boolean removeAll);

        /**
         * 隐藏输入软键盘
         */
        void onHideSoftKeyboard(View v);
    }

    /**
     * 从书架中删除item
     * 
     * @param strings
     */
    public void remove(String strings)
    {
        // Takes indices as a comma-separated string such as "1,3" and removes from the last entry
        // backwards, index 3 then 1, so with ascending input earlier removals don't shift the
        // indices still to come.
        if (StringUtil.isEmptyNull(strings))
        {
            return;
        }

        String[] positions = strings.split(",");
        if (positions == null || positions.length <= 0 || data == null)
        {
            return;
        }

        // A non-numeric entry or out-of-range index throws; the catch logs it, removals already
        // done stay, onRemoveDone is skipped, and finally still redraws the list.
        try
        {
            for (int i = positions.length - 1; i >= 0; i--)
            {
                data.remove(Integer.parseInt(positions[i]));
            }

            if (mCheckListener != null)
            {
                mCheckListener.onRemoveDone(data.size() == 0);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            notifyDataSetChanged();
        }
    }

    /**
     * Shows the delete confirmation and logs a cldshel_bkDel event whose tg value records the
     * outcome.
     */
    protected void showRemoveDialog()
    {
        String title = APP.getString(R.string.remove_book);
        String body = APP.getString(R.string.file_delete);
        APP.showDialog(title, body, new IDefaultFooterListener()
        {
            @Override
            public void onEvent(int msg, Object obj)
            {
                if (msg == 1)
                {// 取消删除
                	ArrayMap<String,String> maps = new ArrayMap<String, String>();
                	maps.put("tg", String.valueOf(2));
                	BEvent.event("cldshel_bkDel", maps);
                   
                }
                else if (msg == 11)
                {// 确认删除
                   
                	// The delete runs first through the subclass hook, and the tg=1 event is
                	// logged after it.
                	onDeleteConfirmed();
                   
                	ArrayMap<String,String> maps = new ArrayMap<String, String>();
                	maps.put("tg", String.valueOf(1));
                	BEvent.event("cldshel_bkDel", maps);
                }
                else
				{
                	// Any result code other than 1 and 11 is logged the same way as a cancel, with
                	// tg=2.
                	ArrayMap<String,String> maps = new ArrayMap<String, String>();
                	maps.put("tg", String.valueOf(2));
                	BEvent.event("cldshel_bkDel", maps);
				}
            }
        }, null);
    }

    /**
     * Empty by default; a subclass overrides it to carry out the delete confirmed in
     * showRemoveDialog.
     */
    protected void onDeleteConfirmed()
    {
    }
}
