/*
 * Lists books that have notes, each row showing the name, last update date, note count and a cover
 * loaded asynchronously. Rows are appended through add and adjusted through update, which copies
 * fresh counts onto the book with the same mUnique and drops a book once no notes remain. getView
 * reuses rows through NoteBookViewHolder, and bindHolder fills the holder, starts a cover load
 * when no usable cached bitmap exists, and forwards row clicks to the ItemClickListener. editMode,
 * switched by changeEdit, hides the count in rows bound after the switch.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.DrawableCover;

import java.util.ArrayList;

public class NoteBookAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<NoteBook> books;
    private boolean editMode;
    private ItemClickListener itemClickListener;

    public NoteBookAdapter(Context context)
    {
        this.context = context;
        editMode = false;
    }

    public void setIClickItem(ItemClickListener liClickItem)
    {
        this.itemClickListener = liClickItem;
    }

    /**
     * Appends at the current end, since getCount() equals the list size; a null argument only
     * makes sure the list exists. No redraw is triggered here.
     */
    public void add(ArrayList<NoteBook> books)
    {
        if (this.books == null)
            this.books = new ArrayList<NoteBook>();

        if (books != null)
            this.books.addAll(getCount(), books);
    }

    /**
     * Flips editMode and returns the new value; rows show the change only as they are next bound.
     */
    public boolean changeEdit()
    {
        editMode = editMode ? false : true;
        return editMode;
    }

    /**
     * Stops at the first book whose mUnique equals the given one; a null book or null id changes
     * nothing. When the new total is 0 or less the entry is removed, e.g. mTotalNoteNum 0 drops
     * the row. No redraw is triggered here.
     */
    public void update(NoteBook book)
    {
        int count = getCount();
        NoteBook old = null;
        for (int i = 0; i < count; i++)
        {
            old = (NoteBook) getItem(i);
            if (book == null || book.mUnique == null)
            {
                continue;
            }
            else if (book.mUnique.equals(old.mUnique))
            {
                old.mNotenums = book.mNotenums;
                old.mMarknums = book.mMarknums;
                old.mScaleNotenums = book.mScaleNotenums;

                old.mTotalNoteNum = book.mTotalNoteNum;

                if (old.mTotalNoteNum <= 0)
                {
                    removeBookAt(i);
                }
                break;
            }
        }
    }

    private void removeBookAt(int index)
    {
        if (this.books != null)
        {
            this.books.remove(index);
        }
    }

    /**
     * Clears each book's mEdit flag but leaves editMode as it is, then redraws.
     */
    public void refreshMode()
    {
        int count = getCount();
        for (int i = 0; i < count; i++)
        {
            NoteBook book = books.get(i);
            book.mEdit = false;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return books == null ? 0 : books.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Null only when no list exists yet; an out-of-range position throws from ArrayList.get.
        return books == null ? null : books.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup arg2)
    {
        final NoteBook book = (NoteBook) getItem(position);
        NoteBookViewHolder holder = null;
        // The placeholder cover and background are set only when a row is inflated; reused rows
        // keep their DrawableCover, which bindHolder then updates.
        if (view == null)
        {
            view = LayoutInflater.from(context).inflate(R.layout.cloud_note_book_item, null);
            holder = new NoteBookViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.cloudNoteName);
            holder.timeView = (TextView) view.findViewById(R.id.cloudNoteBookTime);
            holder.countView = (TextView) view.findViewById(R.id.cloudNoteBookNum);
            holder.coverView = (ImageView) view.findViewById(R.id.cloudNoteBookCover);
            holder.itemLayout = (RelativeLayout) view.findViewById(R.id.lineBg);
            // 占位图
            Bitmap placeHolder = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
            DrawableCover cover = new DrawableCover(context, null, placeHolder, null, -1);
            holder.coverView.setImageDrawable(cover);

            view.setBackgroundResource(R.drawable.bg_water_wave_rectangle);
        }
        else
        {
            holder = (NoteBookViewHolder) view.getTag();
        }

        // Set on every call; for reused rows it stores the same holder again.
        view.setTag(holder);
        bindHolder(holder, book);
        return view;
    }

    private void bindHolder(NoteBookViewHolder holder, final NoteBook book)
    {
		// Shows mNotenums plus mScaleNotenums, e.g. 3 and 2 give 5; mTotalNoteNum is not used for
		// this count.
		holder.countView.setText(String.valueOf(book.mNotenums + book.mScaleNotenums));
        holder.nameView.setText(PATH.getBookNameNoQuotation(book.mBookName));
        String time = (String) DateFormat.format("yyyy-MM-dd", book.mLastUpdateTime);
        holder.timeView.setText(time);
        holder.countView.setVisibility(editMode ? View.GONE : View.VISIBLE);

        String bookId = book.mUnique;
        
        // The cover cache key is built from the book name, so two books with the same name share
        // one cached cover.
        holder.coverPath = PATH.getCoverDir() + book.mBookName + ".jpg";
        
        Bitmap coverBitmap = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);
        Drawable drawableBitmap = holder.coverView.getDrawable();
        // Only a DrawableCover can be updated; any other drawable leaves the cover as it is.
        if (drawableBitmap != null && drawableBitmap instanceof DrawableCover)
        {
            final DrawableCover mDrawableCover = (DrawableCover) drawableBitmap;
            if (BitmapUtil.isRecycle(coverBitmap))
            {
                mDrawableCover.resetAnim(holder.coverView);
                String url = "";
                // A download URL is built only for a non-empty numeric id other than "0";
                // otherwise url stays empty.
                if(!StringUtil.isEmpty(bookId) && !bookId.equals("0") && StringUtil.isNumber(bookId))
                {
                	url = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookId);
                }
                VolleyLoader.getInstance().get(url, holder.coverPath, new ImageListener()
                {

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate)
                    {
                        if (!BitmapUtil.isRecycle(response.mBitmap))
                        {
                            // The holder may be rebound to another book before the response
                            // arrives; comparing the cache key with the holder's current coverPath
                            // drops such stale results.
                            if (response.mCacheKey.equals(holder.coverPath))
                            {
                                mDrawableCover.setCoverAnim(response.mBitmap, holder.coverView);
                                mDrawableCover.invalidateSelf();
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error)
                    {
                        // On failure the default cover replaces the placeholder, again only if the
                        // row still shows this book.
                        if (error != null && error.mCacheKey.equals(holder.coverPath))
                        {
                            Bitmap bm = VolleyLoader.getInstance().get(context, R.drawable.book_cover_default);
                            mDrawableCover.resetDefaultBitmap(bm);
                            mDrawableCover.invalidateSelf();
                        }
                    }
                });
            }
            else
            {
                mDrawableCover.setCover(coverBitmap);
                mDrawableCover.invalidateSelf();
            }
        }
        
        // A new listener on each bind captures this row's book, so reused rows report the book
        // they currently show.
        holder.itemLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (NoteBookAdapter.this.itemClickListener != null)
                {
                    NoteBookAdapter.this.itemClickListener.onClickItem(book);
                }
            }
        });
    }

    public static interface ItemClickListener
    {
        public void onClickItem(NoteBook book);
    }

    /**
     * coverPath is reassigned on each bind and read by the image callbacks to detect that a row
     * has been reused.
     */
    class NoteBookViewHolder
    {
        String coverPath;
        NoteBook book;
        TextView nameView;
        TextView timeView;
        TextView countView;
        ImageView coverView;
        RelativeLayout itemLayout;
    }
}
