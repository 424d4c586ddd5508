/*
 * Holds SQL for two SQLite triggers that fire after each row deleted from booklist and delete the
 * marklist rows whose markbookid, and the highlight rows whose bookid, equal the deleted row's id.
 * onCreateTrigger installs both on a given database.
 */
package com.torbedor.iReader.DB;

import android.database.sqlite.SQLiteDatabase;

public final class DbTriggers {
    private static DbTriggers instance;

    private static String markTriggerName = "BookMarkTrigger";
    private static String highlightTriggerName = "BookHightTrigger";
    private static String highlightExtTriggerName = "BookHightEXTTrigger";

    //删除书籍时删除对应的书签
    public static String CREATE_BOOK_DELETE_MARK_TRIGGER =
            "CREATE TRIGGER IF NOT EXISTS " + markTriggerName + " AFTER DELETE ON booklist FOR EACH ROW "
                    + " BEGIN "
                    + "DELETE FROM marklist WHERE markbookid= old.id ; "
                    + "END";

    //删除书籍时删除对应的高亮
    public static String CREATE_BOOK_DELETE_HIGHT_TRIGGER =
            "CREATE TRIGGER IF NOT EXISTS " + highlightTriggerName + " AFTER DELETE ON booklist FOR EACH ROW "
                    + " BEGIN "
                    + "DELETE FROM highlight WHERE bookid= old.id ; "
                    + "END";

    private DbTriggers() {
    }

    public static DbTriggers getInstance() {
        if (instance == null) {
            instance = new DbTriggers();
        }
        return instance;
    }

    /**
     * IF NOT EXISTS makes a repeat call harmless; ReaderDbHelper runs this after creating the
     * tables it names.
     */
    public void onCreateTrigger(SQLiteDatabase db) {

        db.execSQL(CREATE_BOOK_DELETE_HIGHT_TRIGGER);
        db.execSQL(CREATE_BOOK_DELETE_MARK_TRIGGER);
    }

    public void onUpgrade(SQLiteDatabase db) {

    }
}
