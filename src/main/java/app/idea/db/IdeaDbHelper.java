/*
 * Opens idea.db at version 3, under the given directory or by bare name when the path is empty. On
 * first creation it builds the ServerIdeaTable and ServerIdeaNumTable tables with their indexes.
 */
package app.idea.db;

import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.idea.bean.BaseDbOpenHelper;
import com.torbedor.iReader.tools.StringUtil;

public class IdeaDbHelper extends BaseDbOpenHelper {
    private static final int DB_VERSION = 3;
    public static final String DB_NAME = "idea.db";

    public IdeaDbHelper(String path) {
        super(IreaderApplication.getInstance(),  (StringUtil.isEmpty(path)? IdeaDbHelper.DB_NAME : path
                + IdeaDbHelper.DB_NAME), null, DB_VERSION);
    }

    /**
     * Empty, so raising DB_VERSION runs no schema migration.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ServerIdeaTable.getInstance().getTableSql());
        db.execSQL(ServerIdeaTable.getInstance().getIndexSql());

        db.execSQL(ServerIdeaNumTable.getInstance().getTableSql());
        db.execSQL(ServerIdeaNumTable.getInstance().getIndexSql());
    }
}
