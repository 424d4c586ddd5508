/*
 * Builds an in-memory snapshot of the bookshelf from the database, and writes a restored shelf
 * back. initShelfData reads the top level in shelfItemOrder and loads each folder's books through
 * getFolderBooks. It also collects voice-type books and counts store books, then swaps in all four
 * fields at the end. The getters return whatever the last initShelfData produced; before the first
 * call they hold empty collections and zero. insertCloudData gives consecutive orders from
 * ORDER_START and sends every book through saveBook, which reuses an existing booklist row or
 * inserts a new one.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager.ShelfBean;
import com.torbedor.iReader.bookshelf.ui.BookItemCursorWrapper;
import com.torbedor.iReader.bookshelf.ui.BookShelfConstants;
import com.torbedor.iReader.bookshelf.ui.ShelfItem;
import com.torbedor.iReader.bookshelf.ui.ShelfItemCursorWrapper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import shelfdata.ShelfDataSource;

/**
 * 书架数据：从数据库的 shelfitem 与 booklist 读出书架第一层（书与文件夹，按 shelfItemOrder）和每个文件夹里的书
 */
public class ShelfDataManager implements ShelfDataSource {

    /** Top-level shelf rows: books on the shelf (joined with their booklist row) and folders. */
    private static final String SQL_SHELF_TOP = "select b.*, b.id as _id, s.shelfItemId, s.shelfItemType, s.shelfItemClass,"
            + " s.shelfItemOrder, s.shelfItemOrderInFolder from shelfitem s left join booklist b on s.shelfItemId = b.id"
            + " where (s.shelfItemType = " + BookShelfConstants.TYPE_BOOK + " and b.id is not null and ifnull(b.shelfhide, 0) <> 1)"
            + " or s.shelfItemType = " + BookShelfConstants.TYPE_FOLDER + " order by s.shelfItemOrder";

    /**
     * These four fields hold the latest snapshot and are replaced together at the end of
     * initShelfData; the concurrent collections let other threads iterate an old snapshot while a
     * new one is built.
     */
    private CopyOnWriteArrayList<ShelfBean> shelfList = new CopyOnWriteArrayList<>();
    /**
     * Maps a folder name to that folder's books, in the order the folder query returns them.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<BookHolder>> folderBooks = new ConcurrentHashMap<>();
    private CopyOnWriteArrayList<BookHolder> voiceList = new CopyOnWriteArrayList<>();
    /**
     * Count of books with a positive store id, books inside folders included.
     */
    private int onlineBookNum;

    /** Reads the whole shelf from the database again. */
    public void initShelfData() {
        // The snapshot is built in local variables and published after the finally block, so even
        // when a query throws, the rows read up to that point replace the old snapshot.
        CopyOnWriteArrayList<ShelfBean> list = new CopyOnWriteArrayList<>();
        ConcurrentHashMap<String, CopyOnWriteArrayList<BookHolder>> folders = new ConcurrentHashMap<>();
        CopyOnWriteArrayList<BookHolder> voices = new CopyOnWriteArrayList<>();
        int online = 0;
        Cursor cursor = null;
        try {
            cursor = DBAdapter.getInstance().rawQuery(SQL_SHELF_TOP, null);
            // Both wrappers read the same cursor: one gives the shelf placement of row i, the
            // other gives that row's book columns.
            ShelfItemCursorWrapper itemReader = new ShelfItemCursorWrapper(cursor);
            BookItemCursorWrapper bookReader = new BookItemCursorWrapper(cursor);
            // A null cursor yields zero rows and leaves an empty shelf.
            int count = cursor == null ? 0 : cursor.getCount();
            for (int i = 0; i < count; i++) {
                ShelfItem item = itemReader.readItem(i);
                // Rows the wrapper can't turn into a shelf item are skipped.
                if (item == null) {
                    continue;
                }
                ShelfBean bean = new ShelfBean();
                bean.item = item;
                if (item.shelfItemType == BookShelfConstants.TYPE_FOLDER) {
                    // A folder row has no book columns of its own, so its books come from a
                    // separate query per folder and are counted toward the voice list and the
                    // store total.
                    CopyOnWriteArrayList<BookHolder> books = getFolderBooks(item.shelfItemClass);
                    folders.put(item.shelfItemClass, books);
                    for (BookHolder holder : books) {
                        online += countBook(holder, voices);
                    }
                } else {
                    List<BookHolder> holders = bookReader.readItemsData(i, 1);
                    // A book row with no readable book is left out of the list entirely, unlike a
                    // folder, which is kept even when empty.
                    if (holders.isEmpty()) {
                        continue;
                    }
                    BookHolder holder = holders.get(0);
                    // The top-level query selects b.*, so these extra columns are on the same row.
                    readOpenFields(holder, cursor);
                    // Class and top-level order are taken from the shelfitem columns of this row.
                    holder.mBookClass = item.shelfItemClass;
                    holder.mShelfOrder = item.shelfItemOrder;
                    bean.bookHolder = holder;
                    online += countBook(holder, voices);
                }
                list.add(bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }
        shelfList = list;
        folderBooks = folders;
        voiceList = voices;
        onlineBookNum = online;
    }

    /** What the book reader leaves out and opening a book needs: a comic's marker size and the resource type. */
    private static void readOpenFields(BookHolder holder, Cursor cursor) {
        // Reads the cursor's current row, so callers must position the cursor on the book's row
        // first.
        holder.mDownTotalSize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));
        holder.mResourceType = cursor.getInt(cursor.getColumnIndex("resource_type"));
    }

    /** Notes a voice book and returns 1 for a store book, 0 for a local file. */
    private static int countBook(BookHolder holder, CopyOnWriteArrayList<BookHolder> voices) {
        // Book types 26 and 27 are the ones collected into the voice list.
        if (holder.mBookType == 26 || holder.mBookType == 27) {
            voices.add(holder);
        }
        // A zero or negative mBookId counts as a local file and adds nothing to the total.
        return holder.mBookId > 0 ? 1 : 0;
    }

    public CopyOnWriteArrayList<ShelfBean> getShelfList() {
        return shelfList;
    }

    public ConcurrentHashMap<String, CopyOnWriteArrayList<BookHolder>> getFoldBooks() {
        return folderBooks;
    }

    public CopyOnWriteArrayList<BookHolder> getVoiceList() {
        return voiceList;
    }

    public int getOnlineBookNum() {
        return onlineBookNum;
    }

    /** The books of one folder, read from the database in folder order. */
    public CopyOnWriteArrayList<BookHolder> getFolderBooks(String name) {
        // A null or empty folder name returns an empty list without querying.
        CopyOnWriteArrayList<BookHolder> books = new CopyOnWriteArrayList<>();
        if (TextUtils.isEmpty(name)) {
            return books;
        }
        Cursor cursor = null;
        try {
            // Books with shelfhide = 1 are left out; the list keeps the order in which the query
            // returns rows.
            cursor = DBAdapter.getInstance().queryShelfItemBooks(name, "ifnull(b.shelfhide, 0) <> 1", null);
            BookItemCursorWrapper reader = new BookItemCursorWrapper(cursor);
            int inFolderColumn = cursor.getColumnIndex("shelfItemOrderInFolder");
            List<BookHolder> holders = reader.readItemsData(0, reader.getCursorCount());
            for (int i = 0; i < holders.size(); i++) {
                BookHolder holder = holders.get(i);
                holder.mBookClass = name;
                // Holders are matched to cursor rows by index; a holder whose row can't be reached
                // keeps its default folder order and open fields.
                if (cursor.moveToPosition(i)) {
                    holder.mFolderOrder = cursor.getInt(inFolderColumn);
                    readOpenFields(holder, cursor);
                }
                books.add(holder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }
        return books;
    }

    /**
     * Writes a restored shelf into the database in the given order: each book gets (or keeps) its
     * booklist row and its shelf place, each folder its row and its books in folder order.
     */
    public void insertCloudData(List<ShelfBean> data) {
        if (data == null) {
            return;
        }
        DBAdapter db = DBAdapter.getInstance();
        // order counts top-level entries, books and folders alike, and moves on only for entries
        // actually written. Example: a book, a skipped folder and then a book get ORDER_START and
        // ORDER_START + 1.
        int order = BookShelfConstants.ORDER_START;
        for (ShelfBean bean : data) {
            if (bean == null || bean.item == null) {
                continue;
            }
            if (bean.item.shelfItemType == BookShelfConstants.TYPE_FOLDER) {
                String name = bean.item.shelfItemClass;
                // A folder with no name or no book list is skipped entirely and takes no order.
                if (TextUtils.isEmpty(name) || bean.folderBooks == null) {
                    continue;
                }
                // An existing folder with the same name is reused and moved to the new order
                // instead of being added again.
                if (db.queryIfExisClassNameFolder(name)) {
                    db.updateShelfOrderByClass(name, order);
                } else {
                    db.insertShelfItemFolder(name, order);
                }
                // Books in a folder get their own counter from ORDER_START, which moves on only
                // for books saved with a positive id; -1 is passed as their top-level order.
                int inFolder = BookShelfConstants.ORDER_START;
                for (BookHolder holder : bean.folderBooks) {
                    long id = saveBook(holder, name);
                    if (id > 0) {
                        db.updateShelfItemAll(id, name, inFolder++, -1, BookShelfConstants.TYPE_BOOK_IN_FOLDER);
                    }
                }
            } else {
                long id = saveBook(bean.bookHolder, DBAdapter.CLASS_BOOKSHELF);
                if (id <= 0) {
                    continue;
                }
                // A top-level book takes the current order and -1 as its in-folder order, the
                // reverse of the folder case.
                db.updateShelfItemAll(id, DBAdapter.CLASS_BOOKSHELF, -1, order, BookShelfConstants.TYPE_BOOK);
            }
            // Reached only after a folder or book was written, so the orders stay consecutive.
            order++;
        }
    }

    /** The booklist id of the holder's book, adding the book when the database lacks it. */
    private static long saveBook(BookHolder holder, String className) {
        if (holder == null) {
            return -1;
        }
        DBAdapter db = DBAdapter.getInstance();
        long id;
        // An id is reused only when it is positive and its row still exists; otherwise a new row
        // is built from the holder's fields.
        if (holder.mID > 0 && db.queryBook(holder.mID) != null) {
            id = holder.mID;
        } else {
            BookItem item = new BookItem();
            item.mName = holder.mBookName;
            item.mFile = holder.mBookPath;
            item.mType = holder.mBookType;
            item.mBookID = holder.mBookId;
            item.mAuthor = holder.mAuthor;
            item.mCoverPath = holder.mCoverPath;
            item.mClass = className;
            // The result of insertUpdateBook becomes the id; a non-positive result means the book
            // gets no shelf place.
            id = db.insertUpdateBook(item, holder.mBookId);
        }
        if (id > 0) {
            // The class is set on both paths, so a reused row also moves into the requested folder
            // or onto the top level.
            db.updateBookClass(id, className);
        }
        return id;
    }
}
