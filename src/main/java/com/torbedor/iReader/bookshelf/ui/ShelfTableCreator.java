/*
 * Fills the shelfitem table from booklist so each visible book and each book class has a shelf
 * entry. initShelfItemTable guards the build with a SharedPreferences flag.
 * createShelfItemTableDatas first adds folder rows for classes that lack one, then writes a row
 * for each unshelved book, most recently read first. Shelf positions share one running counter
 * that continues after the current last order, while books inside folders are numbered per class.
 * ShelfSyncManager is told about the change after the work, even after a failed query.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.database.Cursor;

import java.util.HashMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.tools.Util;

/**
 * 书架表创建：为 booklist 里还没有书架项的书和它们所在的分类补建 shelfitem 数据
 */
public class ShelfTableCreator {

    /**
     * With checkCreated, the table is built only once per install (flag IS_CREAT_SHELFITEM);
     * otherwise it is built now.
     */
    public static void initShelfItemTable(boolean checkCreated) {
        // Only a checked call reads the flag; an unchecked call rebuilds every time, and either
        // way the flag ends up true.
        if (checkCreated && SPHelper.getInstance().getBoolean(BookShelfConstants.IS_CREAT_SHELFITEM, false)) {
            return;
        }
        new ShelfTableCreator().createShelfItemTableDatas();
        SPHelper.getInstance().setBoolean(BookShelfConstants.IS_CREAT_SHELFITEM, true);
    }

    /**
     * Every class the books use gets a folder row, and every visible book without a shelf row gets
     * one: on the shelf, or in its folder. The most recently read come first.
     */
    public void createShelfItemTableDatas() {
        DBAdapter db = DBAdapter.getInstance();
        // Continues after the highest existing order but never below ORDER_START, so new rows sort
        // after old ones.
        int order = db.queryLastOrder() + 1;
        if (order < BookShelfConstants.ORDER_START) {
            order = BookShelfConstants.ORDER_START;
        }
        for (String className : db.queryAllClassfy()) {
            // Classes that map to the shelf itself get no folder, and a class whose folder exists
            // is skipped, so repeated runs add no duplicate folders.
            if (!DBAdapter.isFolderTypeBookShelf(className) && !db.queryIfExisClassNameFolder(className)) {
                db.insertShelfItemFolder(className, order++);
            }
        }
        // Next in-folder position per class name, counted from ORDER_START again on each run.
        HashMap<String, Integer> folderOrders = new HashMap<>();
        Cursor cursor = null;
        try {
            // Visible books whose id is not used by any non-folder shelf row; newest read first,
            // so they take the lowest new orders.
            cursor = db.queryBooks("ifnull(shelfhide, 0) <> 1 and id not in (select shelfItemId from shelfitem where shelfItemType <> ?)",
                    "readlasttime desc", new String[]{String.valueOf(BookShelfConstants.TYPE_FOLDER)});
            int idColumn = cursor.getColumnIndex("_id");
            int classColumn = cursor.getColumnIndex("class");
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumn);
                String className = cursor.getString(classColumn);
                if (DBAdapter.isFolderTypeBookShelf(className)) {
                    // A shelf book takes the next shared order and folder order -1.
                    db.updateShelfItemAll(id, DBAdapter.CLASS_BOOKSHELF, -1, order++, BookShelfConstants.TYPE_BOOK);
                } else {
                    Integer inFolder = folderOrders.get(className);
                    if (inFolder == null) {
                        inFolder = BookShelfConstants.ORDER_START;
                    }
                    // Example: two unshelved books of class A get folder orders ORDER_START and
                    // ORDER_START + 1, newest first, each with shelf order -1.
                    folderOrders.put(className, inFolder + 1);
                    db.updateShelfItemAll(id, className, inFolder, -1, BookShelfConstants.TYPE_BOOK_IN_FOLDER);
                }
            }
        } catch (Exception e) {
            // A failed query or update is only logged; rows written before it stay and the loop
            // stops there.
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }
        ShelfSyncManager.getInstance().onDataChanged();
    }
}
