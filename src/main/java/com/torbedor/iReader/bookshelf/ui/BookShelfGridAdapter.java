/*
 * Feeds the main bookshelf grid from the ShelfSyncManager singleton, reading the bean for a
 * position on every call instead of keeping its own list. getView draws each cell as a
 * BookImageView, either one book cover or a folder previewing up to four covers, and sets its look
 * from the edit mode and selection held in BookShelfSelection. setSelected, isIndexSelected and
 * selectAll read and change that shared selection, treating a folder as the set of its books, and
 * call notifyDataSetChanged only when addItem or removeItem reports a change. One position can be
 * hidden through setInVisible.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.vellelor.xincao.midu.R;
import app.bookshelf.SelectAllListener;
import app.bookshelf.VisibilityHolder;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogger;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager.ShelfBean;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

import java.util.concurrent.CopyOnWriteArrayList;

public class BookShelfGridAdapter
        extends
        ShelfBaseAdapter
        implements
        IndexSelectable,
        SelectAllListener,
        VisibilityHolder
{
    /**
     * Position whose book cell getView forces INVISIBLE at the end of binding; it starts at
     * POSITION_INVISIBLE, which matches no position.
     */
    private int invisiblePosition = BookShelfConstants.POSITION_INVISIBLE;

    private Context context;

    private int defaultIndex = -1;



    /**
     * The context is kept to build cell views and to load covers in getView.
     */
    public BookShelfGridAdapter(Context c) {
        context = c;
    }

    /**
     * Binds one cell: a new BookImageView is built when convertView is null, otherwise the
     * recycled one is reset first. A missing bean or item leaves the cell INVISIBLE, so the grid
     * slot stays but shows nothing.
     */
    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        int index = position ;
        BookImageView imageHolder;
        if (convertView == null) {
            imageHolder = new BookImageView(context);
            // New cells span the column width and get a fixed height of 172dp, converted to
            // pixels.
            AbsListView.LayoutParams lp =new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Util.dipToPixel2(172)) ;
            imageHolder.setId(R.id.iv_item_view);
            imageHolder.setLayoutParams(lp);
        } else {
            imageHolder = (BookImageView) convertView;
            // A recycled cell still carries the covers and status of its previous position, so it
            // is cleared before binding.
            imageHolder.reset();
        }

        ShelfBean shelfItemBean = ShelfSyncManager.getInstance().getBean(index);
        ShelfItem item = shelfItemBean == null ? null : shelfItemBean.item;
        if (item == null) {
            imageHolder.setVisibility(View.INVISIBLE);
        } else {
            // A recycled cell may have been hidden for an earlier position, so it is made visible
            // again.
            if (imageHolder.getVisibility() == View.INVISIBLE) {
                imageHolder.setVisibility(View.VISIBLE);
            }
            // Starts empty; each case fills it only while it is still empty, which lets the plus
            // case's value survive the fall-through.
            String contentDesc = "";
            int shelfItemType = item.shelfItemType;
            BookHolder holder = null;
            // Id of the book that the recycled cell showed in slot 0, or -1 if none; it decides
            // below whether the cover animation is reset.
            int oldBookId=-1;
            imageHolder.setFolderBackground(R.drawable.bookshelf__folder_item_view__background);
            switch (shelfItemType) {
                // The plus cell sets its own description and resets its animation, then is drawn
                // by the book case below.
                case BookShelfConstants.TYPE_BOOK_PLUS:
                    contentDesc = "bookshelf_plus_cover";
                    imageHolder.resetAnimation();
                    // falls through to the book case
                case BookShelfConstants.TYPE_BOOK:
                    // For a plus cell contentDesc is already "bookshelf_plus_cover", so only a
                    // plain book gets "bookshelf_ebook_cover".
                    if ("".equals(contentDesc)) {
                        contentDesc = "bookshelf_ebook_cover";
                    }

                    // Read before clearChild, which would otherwise drop the previous book.
                    if(imageHolder.getChildHolderAt(0)!=null){
                        oldBookId=imageHolder.getChildHolderAt(0).mBookId;
                    }
                    imageHolder.clearChild();
                    imageHolder.setFolder(false);
                    holder = shelfItemBean.bookHolder;
                    if (holder != null) {
                        contentDesc += "/" + holder.mBookName;
                        // Rebinding the same book to this cell skips the reset; a different book,
                        // or a new cell with oldBookId -1, resets it.
                        if(holder.mBookId!= oldBookId){
                            imageHolder.resetAnimation();
                        }

                        BookSHUtil.setShelfRecommend(holder);
                        imageHolder.addChildHolder(holder);
                        // In either edit mode a cell shows Selected or Edit status; outside edit
                        // mode it shows Normal.
                        if (BookShelfSelection.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal
                                || BookShelfSelection.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
                            // Books of type 13 are hidden in edit mode and shown again in normal
                            // mode.
                            if (holder.mBookType == 13) {
                                imageHolder.setVisibility(View.INVISIBLE);
                            } else if (BookShelfSelection.getInstance().isContainItem(holder.mID)) {
                                // The selection is given the holder now bound to the view for this
                                // selected book.
                                BookShelfSelection.getInstance().updateLinkedHolder(holder);
                                imageHolder.setmImageStatus(BookImageView.ImageStatus.Selected);
                            } else {
                                imageHolder.setmImageStatus(BookImageView.ImageStatus.Edit);
                            }
                        } else {
                            imageHolder.setmImageStatus(BookImageView.ImageStatus.Normal);
                            if (holder.mBookType == 13) {
                                imageHolder.setVisibility(View.VISIBLE);
                            }
                        }

                        // For type 12, when the stored cover path equals the path PATH derives
                        // from the book file, an empty path is passed instead; the holder's own
                        // field is left unchanged here.
                        String coverPath = PATH.getBookCoverPath(holder.mBookPath);
                        if (holder.mBookType == 12 && coverPath.equals(holder.mCoverPath)) {
                            coverPath = "";
                        } else {
                            coverPath = holder.mCoverPath;
                        }
                        // A single book is drawn in cover slot 10, while folders use slots 0 to 3.
                        imageHolder.setCover(this.context, 10,
                                BitmapUtil.loadCover(holder.mBookType),
                                coverPath, holder.mIsUpdateCover, false, holder.mNewChapter,
                                holder.mIsPlayingVoice);
                    }
                    break;
                // No case falls into this one, so contentDesc is always empty on entry and the
                // folder description is always set.
                case BookShelfConstants.TYPE_FOLDER:
                    if ("".equals(contentDesc)) {
                        contentDesc = "bookshelf_folder_cover";
                    }
                    if(imageHolder.getChildHolderAt(0)!=null){
                        oldBookId=imageHolder.getChildHolderAt(0).mBookId;
                    }
                    imageHolder.clearChild();
                    imageHolder.setFolder(true);
                    imageHolder.setFolderName(item.shelfItemClass);
                    // Registers this adapter so the folder view can call selectAll with its folder
                    // name.
                    imageHolder.setOnFolderSelectAllListener(this);
                    
                    FolderNameDrawable mClassfyNameDrawable = new FolderNameDrawable();
                    mClassfyNameDrawable.setFoldlerName(item.shelfItemClass);
                    imageHolder.setmClassfyNameDrawable(mClassfyNameDrawable);
                    // Folder cells are shown only as Edit or Normal; their selection appears as
                    // the selected-book count set after the loop.
                    if (BookShelfSelection.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal
                            || BookShelfSelection.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
                        imageHolder.setmImageStatus(BookImageView.ImageStatus.Edit);
                    } else {
                        imageHolder.setmImageStatus(BookImageView.ImageStatus.Normal);
                    }

                    // Stays true unless one of the first four books is the one the recycled cell
                    // showed in slot 0.
                    boolean isNeedReset=true;
                    int selected_folder_count= 0;
                    CopyOnWriteArrayList<BookHolder> folderBooks = ShelfSyncManager.getInstance().getFolderBook(item.shelfItemClass);
                    // A null folder list is treated as empty, so the loop does not run.
                    int folderBookCount =folderBooks!=null?folderBooks.size():0;
                    // Every book is checked for selection, but only indexes 0 to 3 are drawn;
                    // after the loop holder is the last book read, or null.
                    for (int i = 0; i < folderBookCount; i++) {
                        holder = folderBooks.get(i);
                        if (holder == null) {
                            continue;
                        } else {
                            if (BookShelfSelection.getInstance().isContainItem(holder.mID)) {
                                if (holder != null) {
                                    BookShelfSelection.getInstance().updateLinkedHolder(holder);
                                }
                                selected_folder_count++;
                            }
                        }
                        if (holder == null) {
                            continue;
                        }
                        // only the first four books are drawn on the folder cover
                        if (i > 3) {
                            continue;
                        }

                        // Unlike the single-book case, this clears mCoverPath on the holder object
                        // taken from the folder list, so the cleared value stays on that holder.
                        String coverPath = PATH.getBookCoverPath(holder.mBookPath);
                        if (holder.mBookType == 12 && coverPath.equals(holder.mCoverPath)) {
                            holder.mCoverPath = "";
                        }
                        // E.g. the cell last showed book 7 in slot 0 and book 7 is among the first
                        // four now: the animation is kept.
                        if(oldBookId==holder.mBookId){
                            isNeedReset=false;
                        }
                        BookSHUtil.setShelfRecommend(holder);
                        imageHolder.addChildHolder(holder);
                        // The loop index is the cover slot, so the first four books fill slots 0
                        // to 3 in list order.
                        switch (i) {
                            case 0:
                                imageHolder.setCover(this.context, 0,
                                        BitmapUtil.loadCover(holder.mBookType),
                                        holder.mCoverPath,
                                        holder.mIsUpdateCover, false, holder.mNewChapter,holder.mIsPlayingVoice);
                                break;

                            case 1:
                                imageHolder
                                        .setCover(this.context, 1, BitmapUtil.loadCover(holder.mBookType),
                                                holder.mCoverPath,
                                                holder.mIsUpdateCover, false, holder.mNewChapter,holder.mIsPlayingVoice);
                                break;

                            case 2:
                                imageHolder
                                        .setCover(this.context, 2, BitmapUtil.loadCover(holder.mBookType),
                                                holder.mCoverPath,
                                                holder.mIsUpdateCover, false, holder.mNewChapter,holder.mIsPlayingVoice);
                                break;

                            case 3:
                                imageHolder
                                        .setCover(this.context, 3, BitmapUtil.loadCover(holder.mBookType),
                                                holder.mCoverPath,
                                                holder.mIsUpdateCover, false, holder.mNewChapter,holder.mIsPlayingVoice);
                                break;
                        }
                    }
                    if(isNeedReset){
                        imageHolder.resetAnimation();
                    }
                    // E.g. a folder of 5 books with 2 of them in the selection shows a count of 2.
                    imageHolder.setFolderSelectedBookCounts( selected_folder_count);

                    break;
            }
            Util.setContentDesc(imageHolder, contentDesc);
            // For a folder, holder is the last book the loop read, so the hide check depends on
            // that book; type 13 is left out so the visibility chosen by edit mode is not
            // overridden.
            if (holder != null && holder.mBookType != 13) {
                if (invisiblePosition == position) {
                    imageHolder.setVisibility(View.INVISIBLE);
                } else {
                    imageHolder.setVisibility(View.VISIBLE);
                }

            }
            // On that single platform version the first cell is invalidated again after binding.
            if (position == 0) {
                if (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 == Build.VERSION.SDK_INT) {
                    imageHolder.invalidate();
                }
            }

        }

        return imageHolder;
    }

    /**
     * Reports one cell when the manager holds nothing, so the grid is never empty; getView hides
     * that cell when no bean or item comes back for it.
     */
    @Override
    public int getCount() {
        int count = ShelfSyncManager.getInstance().getCount();
        return (count == 0 ? 1 : count);
    }

    /**
     * Cells are looked up by position in ShelfSyncManager, so no item object is returned.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Ids are positions, so they change when items move.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only stores the position; the cell is hidden at its next getView, and no change is notified
     * here.
     */
    @Override
    public void setInVisible(int index) {
        invisiblePosition = index;
    }

    @Override
    public int getInVisible() {

        return invisiblePosition;
    }

    /**
     * A null observer is ignored instead of being passed to the base class.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * For a folder the value is applied to each non-null book in it; for a book, to its holder.
     * One notifyDataSetChanged follows if any call reported a change, and an index with no bean
     * does nothing.
     */
    @Override
    public void setSelected(int index, boolean value) {
        ShelfBean shelfBean = ShelfSyncManager.getInstance().getBean(index);
        boolean isChange = false;

        if (null != shelfBean) {
            if (ShelfSyncManager.isShelfBeanFolder(shelfBean)) {
                CopyOnWriteArrayList<BookHolder> allBookInFolder = ShelfSyncManager.getInstance().getFolderBook(shelfBean.item.shelfItemClass);
                int allBookInFolderCount =allBookInFolder!=null?allBookInFolder.size():0;
                for (int i = 0; i < allBookInFolderCount; i++) {
                    BookHolder holder = allBookInFolder.get(i);
                    if (holder == null) {
                        continue;
                    }
                    boolean isChangeTemp = false;
                    if (value) {
                        isChangeTemp = BookShelfSelection.getInstance().addItem(holder);
                    } else {
                        isChangeTemp = BookShelfSelection.getInstance().removeItem(holder);
                    }
                    if (isChangeTemp) {
                        // Once one book changes, the flag stays true for the rest of the loop.
                        if (!isChange) {
                            isChange = true;
                        }
                    }
                }
            } else {
                if (value) {
                    isChange = BookShelfSelection.getInstance().addItem(shelfBean.bookHolder);
                } else {
                    isChange =  BookShelfSelection.getInstance().removeItem(shelfBean.bookHolder);
                }
            }
            if (isChange) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * A folder counts as selected only when every non-null book in it is selected; e.g. 3 of 4
     * selected gives false. An empty folder, or a null list, gives true.
     */
    @Override
    public boolean isIndexSelected(int index) {
        ShelfBean shelfBean = ShelfSyncManager.getInstance().getBean(index);
        if (null != shelfBean) {
            if (ShelfSyncManager.isShelfBeanFolder(shelfBean)) {
                CopyOnWriteArrayList<BookHolder> allBookInFolder = ShelfSyncManager.getInstance().getFolderBook(shelfBean.item.shelfItemClass);
                int allBookInFolderCount =allBookInFolder!=null?allBookInFolder.size():0;
                for (int i = 0; i < allBookInFolderCount; i++) {
                    BookHolder holder = allBookInFolder.get(i);
                    if (holder == null) {
                        continue;
                    }
                    if (!BookShelfSelection.getInstance().isContainItem(holder.mID)) {
                        return false;
                    }
                }
                return true;
            } else {
                if(shelfBean.bookHolder!=null) {
                    return BookShelfSelection.getInstance().isContainItem(shelfBean.bookHolder.mID) ;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }

    }

    /**
     * Only books, books in folders and folders can be selected; plus and temp cells and missing
     * items cannot.
     */
    @Override
    public boolean isIndexSelectable(int index) {
        ShelfBean shelfBean = ShelfSyncManager.getInstance().getBean(index);
        ShelfItem item = shelfBean == null ? null : shelfBean.item;
        if (null == item || (item.shelfItemType != BookShelfConstants.TYPE_BOOK
                && item.shelfItemType != BookShelfConstants.TYPE_BOOK_IN_FOLDER
                && item.shelfItemType != BookShelfConstants.TYPE_FOLDER)){
            return false;
        }
        return true;
    }

    /**
     * Includes the single placeholder cell getCount reports when the shelf is empty.
     */
    @Override
    public int getItemCount() {
        return getCount();
    }

    /**
     * Toggles a whole folder: if any non-null book in it is unselected, all are selected; if all
     * are already selected, all are removed. An empty name does nothing.
     */
    @Override
    public void selectAll(String name) {
        if (TextUtils.isEmpty(name))
            return;
        CopyOnWriteArrayList<BookHolder> allBookInFolder = ShelfSyncManager.getInstance().getFolderBook(name);
        int allBookInFolderCount =allBookInFolder!=null?allBookInFolder.size():0;
        // True means the second loop adds books; false means it removes them.
        boolean isSelectAll = false;
        for (int i = 0; i < allBookInFolderCount; i++) {
            BookHolder h = allBookInFolder.get(i);
            if(h == null)
                continue;
            if (!BookShelfSelection.getInstance().isContainItem(h.mID)) {
                isSelectAll = true;
                break;
            }
        }

        boolean isNeedNotifyDataChange = false;
        for (int i = 0; i < allBookInFolderCount; i++) {
            BookHolder h = allBookInFolder.get(i);
            if(h == null)
                continue;
            boolean isChange = false;
            if (isSelectAll) {
                isChange = BookShelfSelection.getInstance().addItem(h);
            } else {
                isChange =  BookShelfSelection.getInstance().removeItem(h);
            }
            if (isChange) {
                isNeedNotifyDataChange = true;
            }
        }
        // The "choose_file" event is logged only when selecting, and only if at least one book was
        // added.
        if (isNeedNotifyDataChange) {
            if (isSelectAll) {
                BehaviorLogger.clickBookshelfEvent("choose_file", "", "", "", "", "edit");
            }
            notifyDataSetChanged();
        }
    }
}
