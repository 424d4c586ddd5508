package com.torbedor.iReader.DB;

import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.idea.bean.BaseDbOpenHelper;
import com.torbedor.iReader.tools.StringUtil;

public class ChapterVoteDbHelper extends BaseDbOpenHelper {

    public ChapterVoteDbHelper(String path) {
        // An empty path gives "talrerio.db", resolved into the app's database directory. Otherwise
        // path is prefixed directly, so it must end with a separator.
        super(IreaderApplication.getInstance(), StringUtil.isEmpty(path) ? ChapterVoteDatabase.DATABASE_NAME : path + ChapterVoteDatabase.DATABASE_NAME, null, ChapterVoteDatabase.DATABASE_VER);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {


    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldver, int newver) {
        // A downgrade runs the same create statements as onCreate. An upgrade does nothing.
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL(ChapterVoteDatabase.getInstance().getSQLCreateVoteCount());
        db.execSQL(ChapterVoteDatabase.getInstance().getSQLCreateFailVote());
    }

}
