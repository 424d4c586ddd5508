/*
 * Feeds a grid of folder cells, each a BookImageFolderView previewing up to four book covers, from
 * a cursor of shelf items read through ShelfItemCursorWrapper. When showShelfFolder is true an
 * extra first cell lists the books without a category, and every later position is shifted down by
 * one before the cursor is read. Each getView queries the database for that folder's books and
 * closes that cursor before returning. The selection methods report no cell as selectable or
 * selected.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

public class FolderGridAdapter
        extends
        ShelfBaseAdapter
        implements
        IndexSelectable {

    private Context context;

    /**
     * Reads shelf items from the cursor given to the constructor by position.
     */
    private ShelfItemCursorWrapper shelfCursorReader;
    /**
     * When true, getCount and getView add a leading cell for uncategorized books.
     */
    private boolean showShelfFolder;

    /**
     * The cursor is wrapped once here; getView and getCount then read it through the wrapper.
     */
    public FolderGridAdapter(Context c, ViewGridMoveToFolder gridView, Cursor cursor,
                             boolean showShelfFolder) {
        this.context = c;
        this.shelfCursorReader = new ShelfItemCursorWrapper(c, cursor);
        this.showShelfFolder = showShelfFolder;
    }

    /**
     * Inflates a new cell or reuses convertView, and resets either one, then fills it from a fresh
     * database query; up to four books fill the cover slots.
     */
    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        BookImageFolderView imageHolder;

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageHolder = (BookImageFolderView) layoutInflater.inflate(
                    R.layout.bookshelf_grid_folder_item, null);
        } else {
            imageHolder = (BookImageFolderView) convertView;
        }
        imageHolder.reset();
        Cursor childCursor = null;
        // the first cell lists the books without a category
        if (showShelfFolder && position == 0) {
            childCursor = DBAdapter.getInstance().queryAllBookWithoutCategory();
            imageHolder.setFolderName(APP.getString(R.string.bksh_all_class));
            FolderNameDrawable mClassfyNameDrawable = new FolderNameDrawable();
            mClassfyNameDrawable.setFoldlerName(context.getResources().getString(R.string.bookshelf__general__without_category));
            imageHolder.setmClassfyNameDrawable(mClassfyNameDrawable);
        } else {
            // Skips the extra first cell: with showShelfFolder true, position 3 reads cursor row
            // 2.
            position = showShelfFolder ? position - 1 : position;
            ShelfItem item = shelfCursorReader.readItem(position);
            imageHolder.setFolderName(item.shelfItemClass);
            childCursor = DBAdapter.getInstance().queryShelfItemBooks(item.shelfItemClass, null, null);
            FolderNameDrawable mClassfyNameDrawable = new FolderNameDrawable();
            mClassfyNameDrawable.setFoldlerName(item.shelfItemClass);
            imageHolder.setmClassfyNameDrawable(mClassfyNameDrawable);

        }
        imageHolder.clearChild();
        imageHolder.setFolder(true);
        if(childCursor!=null){
            // Takes at most the first four rows; when rows run out, each remaining slot calls
            // postInvalidate, e.g. a folder with 2 books does so for slots 2 and 3.
            for (int i = 0; i < 4; i++) {
                if (!childCursor.moveToNext()) {
                    imageHolder.postInvalidate();
                    continue;
                }
                BookHolder holder = DBAdapter.getInstance().creatHolder(childCursor);
                // A row that gives no holder leaves its slot empty, and the next row fills the
                // next slot.
                if (holder == null) {
                    continue;
                }
                Cursor mCursor = null;
                // Type 5 books get their resource fields from the catalog row matching the holder
                // id; any exception is ignored and that cursor is closed in finally.
                if (holder.mBookType == 5) {
                    try {
                        mCursor = DBAdapter.getInstance().queryCatalogItemById(holder.mID);
                        if (mCursor.moveToFirst()) {
                            holder.mResourceType = mCursor.getInt(mCursor
                                    .getColumnIndex("resource_type"));

                            holder.mResourceName = mCursor.getString(mCursor
                                    .getColumnIndex("resource_name"));

                            holder.mResourceId = mCursor.getInt(mCursor.getColumnIndex("resource_id"));

                            holder.mResourceVersion = mCursor.getInt(mCursor
                                    .getColumnIndex("resource_version"));

                        }
                    } catch (Exception e) {
                    } finally {
                        Util.close(mCursor);
                    }

                }
                // Same rule as the main grid: a type 12 cover equal to the derived book cover path
                // is cleared on the holder.
                holder.mCoverPath = (holder.mBookType == 12 && PATH.getBookCoverPath(holder.mBookPath)
                        .equals(holder.mCoverPath)) ? ""
                        : holder.mCoverPath;
                BookSHUtil.setShelfRecommend(holder);
                imageHolder.addChildHolder(holder);
                switch (i) {

                    case 0:
                        imageHolder.setCover(this.context, 0,
                                BitmapUtil.loadCover(holder.mBookType),
                                holder.mCoverPath,
                                holder.mIsUpdateCover, false, holder.mNewChapter,holder.mIsPlayingVoice);
                        break;

                    case 1:
                        imageHolder.setCover(this.context, 1,
                                BitmapUtil.loadCover(holder.mBookType),
                                holder.mCoverPath,
                                holder.mIsUpdateCover, false, holder.mNewChapter,holder.mIsPlayingVoice);
                        break;

                    case 2:
                        imageHolder.setCover(this.context, 2,
                                BitmapUtil.loadCover(holder.mBookType),
                                holder.mCoverPath,
                                holder.mIsUpdateCover, false, holder.mNewChapter,holder.mIsPlayingVoice);
                        break;

                    case 3:
                        imageHolder.setCover(this.context, 3,
                                BitmapUtil.loadCover(holder.mBookType),
                                holder.mCoverPath,
                                holder.mIsUpdateCover, false, holder.mNewChapter,holder.mIsPlayingVoice);
                        break;
                }
            }
        }

        // The child cursor is opened anew on every getView, so it is closed before the view is
        // returned.
        if(childCursor!=null){
            childCursor.close();
        }

        return imageHolder;
    }

    /**
     * E.g. a cursor of 5 folders gives 6 cells when the uncategorized cell is shown, otherwise 5.
     */
    @Override
    public int getCount() {
        return showShelfFolder ? shelfCursorReader.getCursorCount() + 1
                : shelfCursorReader.getCursorCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Folder cells here cannot be selected, so nothing is stored.
     */
    @Override
    public void setSelected(int index, boolean value) {
    }

    @Override
    public boolean isIndexSelected(int index) {
        return false;
    }

    @Override
    public boolean isIndexSelectable(int index) {
        return false;
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

}
