/*
 * Adapter for one folder's book grid: each position maps to the BookHolder at that index in the
 * list it was given. getView fills a recycled or newly inflated BookImageFolderView with that
 * book's cover, recommend mark and status. In the two edit modes the status comes from
 * isIndexSelected, which looks the book up in BookShelfSelection. One position can be hidden
 * through setInVisible, and getView then draws that cell invisible.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.tools.BitmapUtil;

import java.util.concurrent.CopyOnWriteArrayList;

import app.bookshelf.VisibilityHolder;

/**
 * 文件夹里的书：ViewGridFolder 的适配器，一格一本书，编辑模式下显示选中状态
 */
public class BookShelfAdapter extends ShelfSelectAdapter implements VisibilityHolder {

    private Context context;
    private CopyOnWriteArrayList<BookHolder> holders;
    /**
     * getView hides only the cell whose position equals this value.
     */
    private int invisiblePosition = BookShelfConstants.POSITION_INVISIBLE;

    public BookShelfAdapter(Context context, CopyOnWriteArrayList<BookHolder> holders) {
        this.context = context;
        this.holders = holders;
    }

    /** Shows another list of books, e.g. after the folder was read again. */
    public void changeCursor(CopyOnWriteArrayList<BookHolder> holders) {
        // The reference is stored as given, so later changes to that CopyOnWriteArrayList show up
        // on the next redraw.
        this.holders = holders;
        notifyDataSetChanged();
    }

    @Override
    protected BookHolder getHolder(int index) {
        // A null list or an out-of-range index gives null. getView draws that as an invisible
        // cell, and the selection methods treat it as not selectable.
        return holders == null || index < 0 || index >= holders.size() ? null : holders.get(index);
    }

    @Override
    public int getCount() {
        return holders == null ? 0 : holders.size();
    }

    @Override
    public Object getItem(int position) {
        return getHolder(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they don't follow a book when the list changes.
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        BookImageFolderView imageHolder;
        if (convertView == null) {
            imageHolder = (BookImageFolderView) LayoutInflater.from(context).inflate(R.layout.bookshelf_grid_folder_item, null);
        } else {
            imageHolder = (BookImageFolderView) convertView;
            // A recycled cell is reset and then cleared below, so nothing from the book it showed
            // before is carried into this one.
            imageHolder.reset();
        }
        imageHolder.clearChild();
        imageHolder.setFolder(false);
        BookHolder holder = getHolder(position);
        if (holder == null) {
            imageHolder.setVisibility(View.INVISIBLE);
            return imageHolder;
        }
        BookSHUtil.setShelfRecommend(holder);
        imageHolder.addChildHolder(holder);
        BookShelfFragment.ShelfMode mode = BookShelfSelection.getInstance().getShelfMode();
        // Only Edit_Normal and Eidt_Drag show Selected or Edit. Every other mode shows the plain
        // Normal cover.
        if (mode == BookShelfFragment.ShelfMode.Edit_Normal || mode == BookShelfFragment.ShelfMode.Eidt_Drag) {
            imageHolder.setmImageStatus(isIndexSelected(position) ? BookImageView.ImageStatus.Selected : BookImageView.ImageStatus.Edit);
        } else {
            imageHolder.setmImageStatus(BookImageView.ImageStatus.Normal);
        }
        imageHolder.setCover(context, BookImageView.mBookCenterPosition, BitmapUtil.loadCover(holder.mBookType),
                holder.mCoverPath, holder.mIsUpdateCover, false, holder.mNewChapter, holder.mIsPlayingVoice);
        // Visibility is set last because a recycled view may still be INVISIBLE from the
        // null-holder branch above.
        imageHolder.setVisibility(invisiblePosition == position ? View.INVISIBLE : View.VISIBLE);
        return imageHolder;
    }

    @Override
    public int getInVisible() {
        return invisiblePosition;
    }

    @Override
    public void setInVisible(int inVisible) {
        invisiblePosition = inVisible;
    }
}
